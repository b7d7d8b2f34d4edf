/*
 * Writes an HTTP/1.1 response to an output stream: a status line, the header map and then a body
 * taken from a file or a byte array. Each send method writes the headers only on its first call,
 * guarded by headersSent, and derives Content-Length from the data it is given. Status code and
 * reason stay 200 OK unless changed before the first send.
 */
package app.http;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;

public final class HttpResponse {
    public OutputStream output;
    public HttpHeaders headers;
    /**
     * A contentLength of -1 leaves Content-Length out of the header block.
     */
    public int contentLength, statusCode;
    public String reasonPhrase;
    public boolean headersSent;

    public HttpResponse(OutputStream output) {
        contentLength = -1;
        statusCode = HttpURLConnection.HTTP_OK;
        reasonPhrase = "OK";
        headersSent = false;
        this.output = output;
        headers = new HttpHeaders("");
    }

    /**
     * Does not set headersSent; sendFile and sendBytes set it after calling this.
     */
    public final void writeHeaders() throws IOException {
        StringBuffer buffer = new StringBuffer();
        if (contentLength != -1)
            headers.map.put("Content-Length", String.valueOf(contentLength));
        // A Content-Type set by the caller before sending is kept; otherwise HTML in UTF-8 is
        // assumed.
        if (headers.map.get("Content-Type") == null)
            headers.map.put("Content-Type", "text/html; charset=UTF-8");
        buffer.append("HTTP/1.1 ").append(statusCode).append(" ").append(reasonPhrase).append("\r\n");
        for (Map.Entry<String, String> entry : headers.map.entrySet())
            buffer.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");

        // 每个头部为：（键）+": "+（值）+\r\n（换行）
        // 最后再输出一个\r\n，与上一行的\r\n构成空行
        // （即"\r\n\r\n"）表示头部结束
        buffer.append("\r\n");
        output.write(buffer.toString().getBytes(Charset.forName("UTF-8")));
        System.out.println("buffer:" + buffer.toString());
    }

    public final void sendFile(File file) throws IOException {
        if (!headersSent) {
            contentLength = (int) file.length();
            // Marks the body as a download named after the file.
            headers.map.put("Content-Disposition", "attachment; filename=" + file.getName());
            writeHeaders();
            headersSent = true;
        }
        long sum = 0, size = file.length();
        FileInputStream fis = null;
        byte[] buf = new byte[1024 * 100];
        try {
            fis = new FileInputStream(file);
            BufferedInputStream inputStream = new BufferedInputStream(fis);
            // An empty file closes output instead of sending a body. The file stream is closed in
            // every case.
            if (size > 0) {
                // Reads up to 100 KiB per call and stops once size bytes are sent or read returns
                // no data.
                for (int len; sum < size && (len = inputStream.read(buf)) > 0; ) {
                    output.write(buf, 0, len);      // 发送数据
                    sum += len;                     // 累加以检查 sum 是否超出总大小
                }
                inputStream.close();
            } else
                output.close();
        } catch (FileNotFoundException e) {
            // A missing file is only logged, after the headers have already been written; other
            // I/O errors are logged and rethrown.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fis != null)
                fis.close();
        }
    }

    public final void sendBytes(byte[] bytes) throws IOException {
        if (!headersSent) {
            // Only the first call's length goes into Content-Length; later calls write raw bytes
            // with no headers.
            contentLength = bytes.length;
            writeHeaders();
            headersSent = true;
        }
        output.write(bytes);
    }
}
