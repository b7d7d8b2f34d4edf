package net.dallevan.mrpstore.toolbox.tools.vxp;

import android.os.Bundle;
import android.widget.TextView;

import app.http2.SignatureCheckActivity;

/**
 * "MRE签名": the toolbox starts this screen, but its work (what it signs, with which key or format) is not in this
 * code. It shows its title only.
 */
public class VxpSignActivity extends SignatureCheckActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("MRE签名");
        textView.setPadding(40, 40, 40, 40);
        setContentView(textView);
    }
}
