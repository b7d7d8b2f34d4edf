/*
 * Runs an accept loop on a cached thread pool made by start(), and answers each accepted
 * connection on another thread of that pool. Each answer parses one request, strips the query,
 * decodes the path, sends one reply and closes the socket. stop() clears the flags, closes the
 * listening socket to end the blocked accept, and interrupts the pool.
 */
package app.server;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.http.HttpRequest;
import app.http.HttpResponse;

/**
 * The app's own web server on 127.0.0.1:port. "/local<absolute path>" answers with that file; any other path with
 * the asset under ServerPaths.webRoot ("/" = index.html), else the file under ServerPaths.localRoot, else 404.
 * started is true from start() until stop(); a screen that started a server for the in-app browser stops it with
 * shutdown() when it comes back to the front.
 */
public class LocalServer {
    public Context context;
    /**
     * volatile because stop() writes it on the caller's thread while the accept loop reads it on a
     * pool thread.
     */
    public volatile boolean running;
    public int port;
    public ExecutorService executor;
    public boolean started;
    /**
     * Assigned on the accept thread, so it can still be null when stop() runs; the null check
     * there covers that.
     */
    private ServerSocket serverSocket;

    public void start(Context context, int port) {
        this.context = context;
        this.running = true;
        this.port = port;
        // A new pool for each start(): the accept loop holds one thread for the server's lifetime
        // and each connection takes another.
        this.executor = Executors.newCachedThreadPool();
        this.started = true;
        executor.execute(new AcceptTask());
    }

    public void stop() {
        running = false;
        started = false;
        // Closing the listening socket makes the blocked accept() throw, ending the loop through
        // its catch; shutdownNow then interrupts connection threads still running.
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
        }
        if (executor != null)
            executor.shutdownNow();
    }

    /**
     * Does nothing beyond stop().
     */
    public void shutdown() {
        stop();
    }

    public final class AcceptTask implements Runnable {
        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
                while (running) {
                    Socket socket = serverSocket.accept();
                    // Each socket goes to its own pool task, so a slow client doesn't hold up the
                    // next accept.
                    executor.execute(() -> answer(socket));
                }
            } catch (Exception e) {
                // closed by stop()
            }
        }
    }

    private void answer(Socket socket) {
        try {
            HttpRequest request = new HttpRequest();
            request.handle(socket.getInputStream(), socket.getOutputStream());
            // With no path parsed, nothing is sent; the finally block still closes the socket.
            if (request.path == null)
                return;
            HttpResponse response = request.response;
            String path = request.path;
            if (path.indexOf('?') >= 0)
                path = path.substring(0, path.indexOf('?'));
            // "+" becomes "%2B" first so URLDecoder keeps it as a plus, not a space: "/a+b%20c"
            // decodes to "/a+b c".
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            if (path.equals("/"))
                path = "/index.html";
            // Chosen from the decoded path's extension before the source is known; the 404 branch
            // overwrites it.
            response.headers.map.put("Content-Type", contentType(path));
            response.headers.map.put("Connection", "close");

            File file = null;
            if (path.startsWith("/local/")) {
                // Keeps the slash after "/local": "/local/sdcard/x.mrp" becomes the absolute
                // "/sdcard/x.mrp". A bare "/local" doesn't match and goes to the assets.
                file = new File(path.substring("/local".length()));
            } else {
                // substring(1) drops the leading slash: webRoot "vmrp/" and "/index.html" give the
                // asset name "vmrp/index.html".
                byte[] asset = readAsset(ServerPaths.webRoot + path.substring(1));
                if (asset != null) {
                    response.sendBytes(asset);
                    return;
                }
                // Without localRoot, a path missing from the assets goes straight to 404.
                if (ServerPaths.localRoot != null)
                    file = new File(ServerPaths.localRoot, path);
            }
            // isFile() is false for folders and missing files alike, so both get 404.
            if (file != null && file.isFile()) {
                response.sendFile(file);
            } else {
                response.statusCode = HttpURLConnection.HTTP_NOT_FOUND;
                response.reasonPhrase = "Not Found";
                response.headers.map.put("Content-Type", "text/plain; charset=UTF-8");
                response.sendBytes(("Not Found: " + path).getBytes("UTF-8"));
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

    private byte[] readAsset(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int len; (len = in.read(buf)) > 0; )
                out.write(buf, 0, len);
            return out.toByteArray();
        } catch (IOException e) {
            // A missing asset throws from open(), and null tells answer() to try the file sources.
            return null;
        }
    }

    private static String contentType(String path) {
        // Lower-cased so ".PNG" and ".png" match alike; an unlisted extension is sent as
        // octet-stream.
        String name = path.toLowerCase();
        if (name.endsWith(".html") || name.endsWith(".htm"))
            return "text/html; charset=UTF-8";
        if (name.endsWith(".js"))
            return "application/javascript";
        if (name.endsWith(".css"))
            return "text/css";
        if (name.endsWith(".png"))
            return "image/png";
        if (name.endsWith(".wasm"))
            return "application/wasm";
        return "application/octet-stream";
    }
}
