package app.http2;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity with the toast helpers they share.
 */
public class SignatureCheckActivity extends AppCompatActivity {

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
