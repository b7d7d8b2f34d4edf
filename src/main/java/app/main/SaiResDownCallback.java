/*
 * Reads the whole reply body of an OkHttp request as text. When fastjson parses it as an array
 * with at least one element, it posts a SaiResultClickTask to the activity's UI thread, passing
 * this callback and that same text. A failed request, an empty array or an unreadable body does
 * nothing visible.
 */
package app.main;

import android.widget.Button;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import app.http2.SignatureCheckActivity;
import net.dallevan.mrpstore.JsonData;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer of the SAI resource lookup: a non-empty JSON array of {name,size,url} reveals the
 * resource-download button; anything else leaves it hidden.
 */
public final class SaiResDownCallback implements Callback {
    public final SignatureCheckActivity context;
    public final Button button;
    public final JsonData data;

    public SaiResDownCallback(SignatureCheckActivity context, Button button, JsonData data) {
        this.context = context;
        this.button = button;
        this.data = data;
    }

    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            String body = response.body().string();
            // Any exception here, including one from a body fastjson can't read as an array, is
            // only printed, so the button keeps its state.
            if (JSON.parseArray(body).size() > 0) {
                // onResponse runs on an OkHttp worker thread, so work on views has to go through
                // runOnUiThread.
                context.runOnUiThread(new SaiResultClickTask(this, body));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
