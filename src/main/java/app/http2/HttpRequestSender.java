package app.http2;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class HttpRequestSender {
    public static final OkHttpClient client = new OkHttpClient();

    // GET url; the callback runs on an OkHttp thread.
    public static void sendRequest(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
