/*
 * Parses an HTTP request header read one byte at a time from a socket stream, then exposes the
 * method, path, parsed headers and Content-Length. handle builds an HttpResponse on the output
 * stream, fills buffer until it sees the blank line, copies the bytes before it into rawHeader and
 * hands that text to HttpHeaders. Because reading stops right after the blank line, any body stays
 * unread in input for later code.
 */
package app.http;

import app.bytes.GrowableByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class HttpRequest {
    /**
     * Copied from headers at the end of handle; they stay null if the stream ends or fails before
     * the header is complete.
     */
    public String method, path;
    public HttpHeaders headers;
    public InputStream input;
    public HttpResponse response;
    /**
     * -1 means no Content-Length header was found; otherwise it holds the value parsed by atoi.
     */
    public int contentLength;
    public GrowableByteBuffer buffer;
    /**
     * If this is set before handle runs, the loop stops after one byte and that text is parsed
     * instead of the bytes read.
     */
    public String rawHeader;

    public HttpRequest() {
        contentLength = -1;
        buffer = new GrowableByteBuffer();
    }

    // 从socket逐字节读取请求头到缓存里来手动解析
    // 先读一个字节
    // 再把这个字节塞进可变容量内存里
    // 再对已读入的内容判断，如果检测到末尾的空行，就停止读入
    // 最后得到的可变内存就是http头了
    public final void handle(InputStream input, OutputStream output) {
        this.input = input;
        response = new HttpResponse(output);
        try {
            while (true) {
                int readByte;
                if ((readByte = input.read()) < 0) // 读到流末尾
                    return;
                buffer.write((byte) readByte);
                if (rawHeader != null)
                    break;
                // 两个\n之间不超过2个字节（即空行），说明头部已经读完
                boolean headerEnd = false;
                for (int i = 0, lastLf = 0; i < buffer.count; i++) {
                    if (buffer.buffer[i] == 10) {    // 10 is \n
                        // Two newlines at most 2 bytes apart mean a blank line: "\r\n\r\n" puts
                        // them 2 apart, "\n\n" 1 apart. The whole buffer is rescanned after each
                        // new byte.
                        if (i - lastLf <= 2) {
                            headerEnd = true;
                            break;
                        }
                        lastLf = i;
                    }
                }
                if (headerEnd)
                    break;
            }

            if (rawHeader == null) {
                // 头部取到空行前的那个\n为止
                int headerLength = 0;
                for (int i = 0, lastLf = 0; i < buffer.count; i++) {
                    if (buffer.buffer[i] == 10) {
                        // Keeps the position of the newline before the blank line. For "GET /
                        // HTTP/1.1\r\nHost: a\r\n\r\n" the newlines are at 15, 24 and 26, so
                        // headerLength is 24 and rawHeader ends with the \r of the Host line.
                        if (i - lastLf <= 2)
                            headerLength = lastLf;
                        lastLf = i;
                    }
                }
                try {
                    byte[] bytes = new byte[headerLength];
                    System.arraycopy(buffer.buffer, 0, bytes, 0, headerLength);
                    rawHeader = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            headers = new HttpHeaders(rawHeader);
            String contentLengthValue;

            // The key is looked up in lower case; without it contentLength stays -1.
            if ((contentLengthValue = headers.map.get("content-length".toLowerCase())) != null) {
                contentLength = atoi(contentLengthValue);
                System.out.println("content_length = " + contentLength);
            }
            method = headers.method;
            path = headers.path;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 检查str中的数字，如果是则得到数字
    // 如果有负号，则转为负数
    // 空格是无效的，直接忽略，从下一个字符开始检查
    // 第一个出现的不是数字、负号或空格的字符，结束检查
    // 后面可以"-1a"，a不在范围内，检查到此结束，返回-1
    // 后面可以"-ab"，a、b都不在范围内，检查到此结束，返回-0
    // 后面可以" -1a"，空格无效，返回-1
    // 后面可以"- 1a"，空格无效，会被读到a，检查到此结束，返回-1
    // 后面可以"- ab"，空格无效，a不在范围内，检查到此结束，返回-0
    private int atoi(String str) {
        boolean isNegative = false;
        int ret = 0;

        scan:
        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i)) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // ret is an int, so digits past 2147483647 wrap around silently.
                    ret *= 10;
                    ret += (str.charAt(i) - '0');
                    break;
                case '-':
                    // A minus sign anywhere in the string makes the result negative, so "1-2"
                    // gives -12.
                    isNegative = true;
                    break;
                // 空格忽略
                case ' ':
                    break;
                // 其他不在范围内的字符结束检查
                default:
                    break scan;
            }
        }

        if (isNegative)
            ret = -ret;

        return ret;
    }
}
