/*
 * Shows the text of crash.log from the app's external files folder, with a restart button wired to
 * ActionClickListener with argument 0.
 */
package net.dallevan.mrpstore.Activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import app.http2.SignatureCheckActivity;
import listeners.ActionClickListener;
import net.dallevan.mrpstore.R;

public class CrashActivity extends SignatureCheckActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);

        TextView crashText = findViewById(R.id.crash_text);
        Button restartButton = findViewById(R.id.restart_button);

        // 读取崩溃日志
        String crashLog = null;
        try {
            File logFile = new File(getExternalFilesDir(null), "crash.log");
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            StringBuilder log = new StringBuilder();
            String line;
            // Each line is re-terminated with a newline, so the shown text ends with one even if
            // the file did not.
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
            crashLog = log.toString();
        } catch (IOException e) {
            // 读取失败时显示默认提示
        }
        // A missing file throws FileNotFoundException, an IOException, so crashLog stays null and
        // the fallback text is shown.
        crashText.setText(crashLog != null ? crashLog : "No crash log found");

        // 重启应用按钮
        restartButton.setOnClickListener(new ActionClickListener(this, 0));
    }
}
