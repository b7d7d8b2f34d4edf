/*
 * Shows a tip screen whose toolbar back arrow closes it and whose single button passes a payment
 * QR link to the Alipay app. The click handler builds an intent-scheme URI and launches it. If
 * parsing or launching throws, it shows a toast and opens a web page in WebBrowserActivity
 * instead.
 */
package net.dallevan.mrpstore.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.dallevan.mrpstore.R;
import net.dallevan.web.WebBrowserActivity;

public class GiftActivity extends AppCompatActivity {
    public static final int REQUEST_NONE = 0;
    
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift);

		Toolbar toolbar = findViewById(R.id.gift_toolbar);
		toolbar.setTitle("打赏支持");
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		findViewById(R.id.gift_alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Set only after startActivity returns, so an exception from parsing or launching
                // leaves it false and triggers the fallback below; a missing app for the target
                // package is one such case.
                boolean alipay = false;
                try {
                    // The payment link is percent-encoded so its own slashes and colons stay
                    // inside the qrcode parameter rather than breaking the outer intent URI.
                    String url = "intent://platformapi/startapp?saId=10000007&qrcode=" + Uri.encode("https://qr.alipay.com/YOUR_PAYMENT_CODE")
                            + "#Intent;scheme=alipayqr;package=com.eg.android.AlipayGphone;end";
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    startActivity(intent);
                    alipay = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!alipay) {
                    Toast.makeText(GiftActivity.this, "未检测到支付宝，请尝试用其他手机扫码", Toast.LENGTH_LONG).show();
                    WebBrowserActivity.openUrl(GiftActivity.this, "https://shop.example/pay/", true);
                }
            }
        });
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id){
            // The toolbar reports this id for its up arrow because setDisplayHomeAsUpEnabled was
            // turned on in onCreate.
            case android.R.id.home:
                finish();
                return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
