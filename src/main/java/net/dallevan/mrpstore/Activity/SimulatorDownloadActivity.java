/*
 * Lists downloadable emulators. onCreate reads the cached update JSON through EmulatorLauncher and
 * builds one card for each entry of its "simulator" array, holding the name, a hidden percentage
 * label and a hidden horizontal progress bar. Tapping a card hands the entry and those two views
 * to SimulatorDownloadClickListener. Missing or invalid JSON, or JSON without the array, shows a
 * toast and leaves the list empty. The up arrow closes the screen.
 */
package net.dallevan.mrpstore.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import app.emulator.EmulatorLauncher;
import app.files.FileUtils;
import app.http2.SignatureCheckActivity;

import listeners.SimulatorDownloadClickListener;

import net.dallevan.mrpstore.MyApplication;
import net.dallevan.mrpstore.R;

public class SimulatorDownloadActivity extends SignatureCheckActivity {

    /**
     * The private "data" preferences are opened from the application context in onCreate, so this
     * field is null until then.
     */
    public SharedPreferences dataPrefs;

    /**
     * This holder receives one card per simulator entry, in array order.
     */
    public LinearLayout cardContainer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simulator_download);

        Toolbar toolbar = findViewById(R.id.simulator_down_toolbar);
        toolbar.setTitle("模拟器下载");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        dataPrefs = MyApplication.context.getSharedPreferences("data", MODE_PRIVATE);

        cardContainer = findViewById(R.id.simulator_down_linear);

        // A null result and malformed text get the same toast and early return, leaving the
        // container empty with no retry. Reopening the screen reads the data again.
        String simulatorJson = EmulatorLauncher.readUpdateJson(this);
        if (simulatorJson == null) {
            showToast("数据准备中\n请稍候重试");
            return;
        }
        if (!FileUtils.isValidJson(simulatorJson)) {
            showToast("数据准备中\n请稍候重试");
            return;
        }

        JSONObject root = JSON.parseObject(simulatorJson);
        // Valid JSON without a "simulator" array gives null here and takes the same early-return
        // path.
        JSONArray simulators = root.getJSONArray("simulator");
        if (simulators == null) {
            showToast("数据准备中\n请稍候重试");
            return;
        }

        for (int i = 0; i < simulators.size(); i++) {
            JSONObject obj = simulators.getJSONObject(i);

            //定义CardView
            CardView cardView = new CardView(this, null);
            cardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cardView.setUseCompatPadding(true);
            cardView.setContentPadding(10, 10, 10, 10);
            //定义LinearLayout
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(10, 15, 10, 15);
            //定义RelativeLayout
            RelativeLayout relativeLayout = new RelativeLayout(this);
            relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            //定义simulatorName
            String simulatorName = obj.getString("name");
            TextView simulatorNameText = new TextView(this);
            simulatorNameText.setText(simulatorName);
            simulatorNameText.setTextSize(18);
            // The name colour follows the night-mode flag read when the card is built: white when
            // uiMode has UI_MODE_NIGHT_YES, black otherwise.
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                simulatorNameText.setTextColor(Color.WHITE);
            } else {
                simulatorNameText.setTextColor(Color.BLACK);
            }
            RelativeLayout.LayoutParams simulatorNameTextLay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            simulatorNameTextLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relativeLayout.addView(simulatorNameText, simulatorNameTextLay);
            //定义simulatorInfoText
            TextView simulatorInfoText = new TextView(this);
            // The label starts at "0.00%" and GONE, so it takes no space until something makes it
            // visible.
            simulatorInfoText.setText("0.00%");
            simulatorInfoText.setTextSize(12);
            simulatorInfoText.setVisibility(View.GONE);
            RelativeLayout.LayoutParams simulatorInfoTextLay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            simulatorInfoTextLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            simulatorInfoTextLay.addRule(RelativeLayout.ALIGN_BASELINE, simulatorNameText.getId());
            relativeLayout.addView(simulatorInfoText, simulatorInfoTextLay);
            //定义ProgressBar
            ProgressBar simulatorProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            simulatorProgressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            simulatorProgressBar.setVisibility(View.GONE);
            //View添加
            linearLayout.addView(relativeLayout);
            linearLayout.addView(simulatorProgressBar);
            cardView.addView(linearLayout);
            // Each card gets its own listener holding that entry's JSON object and name plus the
            // card's own bar and label. This lets the listener reach the views of exactly the card
            // that was tapped.
            cardView.setOnClickListener(new SimulatorDownloadClickListener(this, obj, simulatorName, simulatorProgressBar, simulatorInfoText));
            cardContainer.addView(cardView);
        }
    }

    public static final int DEFAULT_CODE = 0;

    /**
     * This method only delegates to the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only the home button finishes the activity; every other item is consumed by returning true
     * without any action.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            return true;
        }
        this.finish();
        return true;
    }
}
