/*
 * Downloads a list of resource files for one app, given by the intent extras "AppName" and
 * "JsonData". onCreate first checks storage access: all-files access on Android 11 and later,
 * WRITE_EXTERNAL_STORAGE below that. If access is held, downloadAll runs at once; otherwise it
 * runs after the grant arrives in onActivityResult or onRequestPermissionsResult. downloadAll
 * parses the JSON array, and addDownloadCard adds one card per element. Each card downloads the
 * element's "url" to its "name" under the Mythroad directory and shows the progress and status.
 */
package net.dallevan.mrpstore.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.downloader.DownloadManager2;
import app.http2.SignatureCheckActivity;
import app.main.MrpUtils;
import callback.DownloadListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;

import net.dallevan.mrpstore.R;

/**
 * 资源下载页面
 */
public class SaiResDownloadActivity extends SignatureCheckActivity {

    /**
     * Raw JSON array text from the intent, parsed only in downloadAll; each element is read for
     * "name", "size" and "url".
     */
    public String jsonData;
    public LinearLayout resultLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appName = getIntent().getStringExtra("AppName");
        jsonData = getIntent().getStringExtra("JsonData");
        setContentView(R.layout.activity_sai_res_download);
        resultLayout = findViewById(R.id.sai_res_down_linear);
        Toolbar toolbar = findViewById(R.id.sai_res_down_toolbar);
        toolbar.setTitle(appName+"\t\t资源下载");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        MrpUtils.logDebug("SaiResDownloadActivity", "appName=" + appName);
        MrpUtils.logDebug("SaiResDownloadActivity", "jsonData=" + jsonData);
        boolean permOk = false;
        // From Android 11 the all-files access check takes the place of WRITE_EXTERNAL_STORAGE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            permOk = Environment.isExternalStorageManager();
        } else {
            permOk = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        }
        if (permOk) {
            downloadAll();
        } else {
            // Both paths use request code 10000, and the result handlers below do not check the
            // code.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                ActivityCompat.requestPermissions(SaiResDownloadActivity.this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, 10000);
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                // The settings screen returns through onActivityResult, which checks the access
                // again instead of relying on the result code.
                startActivityForResult(intent, 10000);
                showMessage("请授予必要权限");
            }
        }
    }

    /**
     * Builds a card with a name and size label, a percent label and a horizontal progress bar,
     * then starts the download and appends the card to resultLayout. When the target path falls
     * outside the base directory, the card gets a failure label and is appended without a
     * download.
     */
    @SuppressLint("SetTextI18n")
    public void addDownloadCard(final JSONObject item) {
        CardView cardView = new CardView(this, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardView.setLayoutParams(layoutParams);
        cardView.setUseCompatPadding(true);
        cardView.setContentPadding(10, 10, 10, 10);
        LinearLayout linearLayout = new LinearLayout(SaiResDownloadActivity.this);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(10,10,10,10);

        RelativeLayout relativeLayout = new RelativeLayout(SaiResDownloadActivity.this);
        ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(rowParams);
        String fileName = item.getString("name");
        // The label uses only the last path segment. For example, "a/b/game.mrp" shows as
        // "game.mrp", while the full name still decides the target path below.
        if (fileName != null && !fileName.isEmpty()) {
            if (fileName.lastIndexOf(File.separator) != -1) {
                fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
            }
        } else {
            // An empty or missing name leaves fileName null, which string concatenation prints as
            // "null" in the label.
            fileName = null;
        }
        final String fileNameCopy = fileName;
        fileName += "\t\t\t" + item.getString("size");
        TextView nameView = new TextView(SaiResDownloadActivity.this);
        nameView.setText(fileName);
        nameView.setTextSize(12);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayout.addView(nameView, nameParams);

        final TextView percentView = new TextView(SaiResDownloadActivity.this);
        percentView.setText("0.00%");
        percentView.setTextSize(12);
        RelativeLayout.LayoutParams percentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        percentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        percentParams.addRule(RelativeLayout.ALIGN_BASELINE, nameView.getId());
        relativeLayout.addView(percentView, percentParams);

        final ProgressBar progressBar = new ProgressBar(SaiResDownloadActivity.this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(relativeLayout);
        linearLayout.addView(progressBar);
        cardView.addView(linearLayout);

        File baseDir = new File(String.valueOf(MrpUtils.getMythroadDir()));
        // resFile keeps the full relative name, so subfolders in "name" become subfolders under
        // baseDir.
        File resFile = new File(baseDir,item.getString("name"));
        // A name that resolves outside baseDir, such as "../x.mrp", gets a failure label and no
        // download.
        if(!isInsideDir(baseDir, resFile)){
            nameView.setText(""+fileNameCopy + "\t\t\t" + item.getString("size") + "\t\t\t下载失败");
            resultLayout.addView(cardView);
            return;
        }
        // Missing parent folders are created for names that contain subfolders.
        if(!resFile.getParentFile().exists()){
            resFile.getParentFile().mkdirs();
        }
        // Any existing file is deleted so that the download always writes a fresh copy.
        if(resFile.exists()){
            resFile.delete();
        }
        final DownloadManager2 downloadManager = DownloadManager2.getInstance(SaiResDownloadActivity.this);
        downloadManager.download(item.getString("url"), resFile.getAbsolutePath(),
                new DownloadListener() {
                    @Override
                    @SuppressLint("DefaultLocale")
                    public void onProgress(long receivedSize, long totalSize) {
                        progressBar.setMax((int) (totalSize));
                        progressBar.setProgress((int) receivedSize);
                        // Example: 512 of 2048 bytes gives 25.00%. With a totalSize of 0 the float
                        // division yields NaN or Infinity, which is printed as text.
                        float progress = ((float) receivedSize / totalSize) * 100;
                        percentView.setText(String.format("%.2f", progress) + "%");
                    }

                    @Override
                    public void onComplete(File file) {
                        nameView.setText(""+fileNameCopy + "\t\t\t" + item.getString("size") + "\t\t\t下载完成");
                        // Removing and re-adding the card moves it to the end of the list once it
                        // finishes.
                        resultLayout.removeView(cardView);
                        resultLayout.addView(cardView);
                    }

                    @Override
                    public void onError(String errorTxt) {
                        nameView.setText(""+fileNameCopy + "\t\t\t" + item.getString("size") + "\t\t\t下载失败："+errorTxt);
                    }

                    @Override
                    public void onCancel() {
                        nameView.setText(""+fileNameCopy + "\t\t\t" + item.getString("size") + "\t\t\t下载取消");
                    }

                    @Override
                    public void onPause() {
                        nameView.setText(""+fileNameCopy + "\t\t\t" + item.getString("size") + "\t\t\t下载暂停");
                    }
                });
        // The card is appended right after the download is requested, so cards appear in JSON
        // order.
        resultLayout.addView(cardView);
    }


    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. The
     * separator suffix keeps a sibling such as "/sd/mythroad2/x" from matching "/sd/mythroad". The
     * directory itself does not count as inside, and an IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request code and result code, since access is checked directly. The call
        // needs API 30, which matches the only startActivityForResult call above.
        if (Environment.isExternalStorageManager()) {
            downloadAll();
        } else {
            showMessage("缺少必要权限");
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        // true is returned for every item, so no menu item reaches the superclass.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. An empty array means the request was interrupted and
        // counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadAll();
        } else {
            showMessage("缺少必要权限");
        }
    }

    public void downloadAll() {
        // Any exception, such as malformed or missing JSON, stops the loop. Cards added before it
        // stay and keep downloading.
        try {
            JSONArray items = JSON.parseArray(jsonData);
            for(int i=0;i<items.size();i++){
                addDownloadCard(items.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
