/*
 * Minimal HTTP server for the share screen. start binds any free port and runs an accept loop on a
 * cached thread pool, giving each connection its own task. answer reads one request and decodes
 * its path into a name. It then stores a POST body, returns the upload page, sends a routed file,
 * or replies 404, and closes the socket afterwards. Uploads land in the app's external files
 * folder and are added to the activity's list on the UI thread. stop closes the socket and
 * interrupts the pool.
 */
package net.dallevan.mrpstore.toolbox.tools.share;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.http.HttpRequest;
import app.http.HttpResponse;

/**
 * The share screen's HTTP server, on every interface of a free port so other devices on the LAN reach it.
 * "GET /&lt;name&gt;" answers with the shared file of that name (routes, rebuilt by ShareFileActivity.registerRoutes);
 * "GET /" with a page to upload a file; "POST /&lt;name&gt;" stores the body as shareFolderUpload/&lt;name&gt; and adds
 * it to the screen's list.
 */
public final class ShareServer {
    /**
     * The page posts the chosen file to the encoded path of its name with the raw bytes as body,
     * which is what the POST branch of answer reads.
     */
    private static final String UPLOAD_PAGE = "<html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
            + "<input type=\"file\" onchange=\"fetch('/' + encodeURIComponent(this.files[0].name), {method: 'POST', body: this.files[0]})"
            + ".then(function () { document.body.append('OK'); })\"></body></html>";
    public final ShareFileActivity activity;
    public int port;
    /**
     * Volatile because request threads read it while the UI thread replaces it.
     */
    public volatile Map<String, File> routes = new HashMap<>();
    private ServerSocket serverSocket;
    private ExecutorService executor;

    public ShareServer(ShareFileActivity activity) {
        this.activity = activity;
    }

    public void start() throws IOException {
        // Port 0 lets the system choose a free port, and getLocalPort then reports the real
        // number.
        serverSocket = new ServerSocket(0);
        port = serverSocket.getLocalPort();
        executor = Executors.newCachedThreadPool();
        executor.execute(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    // One task per connection, so a long download does not hold up accepting the
                    // next client.
                    executor.execute(() -> answer(socket));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    public void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
        }
        if (executor != null)
            executor.shutdownNow();
    }

    private void answer(Socket socket) {
        try {
            HttpRequest request = new HttpRequest();
            request.handle(socket.getInputStream(), socket.getOutputStream());
            if (request.path == null)
                return;
            HttpResponse response = request.response;
            String path = request.path;
            // The query string is dropped: "/a.txt?x=1" becomes "/a.txt".
            if (path.indexOf('?') >= 0)
                path = path.substring(0, path.indexOf('?'));
            response.headers.map.put("Connection", "close");
            String name;
            try {
                // "+" is escaped first so that URLDecoder keeps it as a plus sign instead of a
                // space. Example: "/a+b%20c.txt" gives "a+b c.txt".
                name = URLDecoder.decode(path.substring(1).replace("+", "%2B"), "UTF-8");
            } catch (IllegalArgumentException e) {
                // A bad escape such as "%zz".
                response.statusCode = 400;
                response.reasonPhrase = "Bad Request";
                response.sendBytes(("Bad Request: " + path).getBytes("UTF-8"));
                return;
            }
            File file = routes.get(name);
            // A POST without a name or a length falls through to the branches below.
            if ("POST".equals(request.method) && name.length() > 0 && request.contentLength >= 0) {
                // getName keeps only the last path segment, so "dir/x.bin" is saved as x.bin in
                // the upload folder. A later upload with the same name replaces the earlier file.
                File upload = new File(activity.getExternalFilesDir("shareFolderUpload"), new File(name).getName());
                receive(request.input, request.contentLength, upload);
                // The list and the views change only on the UI thread.
                activity.runOnUiThread(() -> activity.addSharedFile(upload));
                response.sendBytes("OK".getBytes("UTF-8"));
            } else if (name.length() == 0) {
                response.sendBytes(UPLOAD_PAGE.getBytes("UTF-8"));
            } else if (file != null && file.isFile()) {
                response.headers.map.put("Content-Type", "application/octet-stream");
                response.sendFile(file);
            } else {
                response.statusCode = 404;
                response.reasonPhrase = "Not Found";
                response.sendBytes(("Not Found: " + name).getBytes("UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void receive(InputStream input, int length, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            // Never asks for more than what remains of the declared length, and stops early if the
            // stream ends. Example: length 10000 reads 8192 bytes, then 1808.
            for (int len; length > 0 && (len = input.read(buf, 0, Math.min(buf.length, length))) > 0; length -= len)
                out.write(buf, 0, len);
        }
    }
}
