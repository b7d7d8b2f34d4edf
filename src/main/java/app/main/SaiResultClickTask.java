/*
 * Reveals the holder's button and makes its click open SaiResDownloadActivity. The app label goes
 * in as "AppName" and the json text given at construction as "JsonData". Each run replaces the
 * button's previous click listener.
 */
package app.main;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import net.dallevan.mrpstore.Activity.SaiResDownloadActivity;

public final class SaiResultClickTask implements Runnable {
    public final SaiResDownCallback holder;
    public final String json;

    public SaiResultClickTask(SaiResDownCallback holder, String json) {
        this.holder = holder;
        this.json = json;
    }

    @Override
    public final void run() {
        this.holder.button.setVisibility(View.VISIBLE);
        this.holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The holder's context and data are read at click time, not when the task ran.
                Context context = SaiResultClickTask.this.holder.context;
                String name = SaiResultClickTask.this.holder.data.getLabel();
                String jsonData = SaiResultClickTask.this.json;
                Intent intent = (new Intent(context, SaiResDownloadActivity.class)).putExtra("AppName", name).putExtra("JsonData", jsonData);
                context.startActivity(intent);
            }
        });
    }
}
