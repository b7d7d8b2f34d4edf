/*
 * Builds and shows the detail dialog for one app entry. It fills the inflated layout from the
 * JsonData fields and works out the app's files on external storage. It then wires each button to
 * a listener object that receives those files, views and the entry. Whether the app counts as
 * downloaded is decided once here, from whether the staging or the renamed target file exists;
 * that choice sets the download button's text and the shortcut button's visibility. With
 * MainActivity as host, three asynchronous requests to the configured API host fill in
 * screenshots, a resource button and a download count; with DownActivity, an extra button removes
 * the record at the given position.
 */
package app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import app.files.FileUtils;
import app.http2.HttpRequestSender;
import app.http2.SignatureCheckActivity;
import net.dallevan.mrpstore.Activity.DownActivity;
import net.dallevan.mrpstore.JsonData;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;

public final class AppDetailDialog {
    @SuppressLint("SetTextI18n")
    public static void showAppDialog(SignatureCheckActivity activity, JsonData appData,int position) {
        // The runtime class is compared by identity below, so a subclass of MainActivity or
        // DownActivity gets none of the host-specific parts.
        Class<? extends SignatureCheckActivity> activityClass=activity.getClass();
        // The private "data" preferences are handed to both download listeners, which share this
        // store.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("data", Activity.MODE_PRIVATE);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog, null);

        ImageView iconImageView = dialogView.findViewById(R.id.dialog_icon);
        MrpUtils.loadImage(activity,iconImageView, appData.getIcon());

        TextView idTextView = dialogView.findViewById(R.id.dialog_id);
        // append keeps whatever label text the layout already holds and adds the value after it,
        // so a label "ID:" with id 42 reads "ID:42"; the fields below work the same way.
        idTextView.append(String.valueOf(appData.getId()));

        TextView vendorTextView = dialogView.findViewById(R.id.dialog_vendor);
        vendorTextView.append(appData.getVendor());

        TextView detailTextView = dialogView.findViewById(R.id.dialog_detail);
        detailTextView.append(appData.getDetail());

        TextView nameTextView = dialogView.findViewById(R.id.dialog_name);
        nameTextView.append(appData.getName());

        TextView scrTextView = dialogView.findViewById(R.id.dialog_scr);
        scrTextView.append(appData.getScr());

        ProgressBar progressBar=dialogView.findViewById(R.id.dialog_down);
        Button shortcutButton = dialogView.findViewById(R.id.dialog_button_add_short_cut);
        Button downloadButton = dialogView.findViewById(R.id.dialog_button);
        // Worked example: version "1.2" and size "300K" give "v1.2（300K）", with full-width
        // parentheses.
        String version="v" + appData.getVersion()+"（" + appData.getSize() + "）";
        // If the layout's button text contains "下载" (download), the version is appended to it;
        // otherwise the text is replaced with "运行：" (run) plus the version.
        if(downloadButton.getText().toString().contains("下载"))downloadButton.append(version);
        else downloadButton.setText("运行："+version);
        // The staging file sits under the external storage root, in storageDir plus the
        // screen-size folder, named after the last path segment of the download URL;
        // ".../files/game.mrp" with scr "240x320" gives <root>/<storageDir>240x320/game.mrp. A URL
        // with no slash keeps its whole text, because lastIndexOf returns -1 and +1 makes it 0.
        File stagingFile=new File(Environment.getExternalStorageDirectory(),MrpUtils.storageDir+appData.getScr()+File.separator+appData.getDown().substring(appData.getDown().lastIndexOf("/")+1));
        // The target file is the renamed copy in the same folder, label plus "_v" plus version,
        // such as "Chess_v1.2.mrp"; either file existing counts as downloaded.
        File targetFile=new File(stagingFile.getParentFile(),appData.getLabel()+"_v"+appData.getVersion()+".mrp");
        if(stagingFile.exists()||targetFile.exists()){
            downloadButton.setText("运行："+version);
        }
        // The in-progress download goes to downloadDir on Android 10 (Q) and later and to the
        // screen-size folder before that; the file name is always the URL's last segment.
        File partFile=new File(Environment.getExternalStorageDirectory(), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q?MrpUtils.downloadDir:MrpUtils.storageDir+appData.getScr())+File.separator+appData.getDown().substring(appData.getDown().lastIndexOf("/")+1));
        downloadButton.setOnLongClickListener(new RunFileLongClickListener(downloadButton, stagingFile,targetFile, activity, appData));
        downloadButton.setOnClickListener(new DownloadButtonClickListener(activity, downloadButton, progressBar, appData, sharedPreferences, partFile, version, stagingFile,targetFile,shortcutButton));
        TextView titleTextView = dialogView.findViewById(R.id.dialog_title);
        titleTextView.setText(appData.getLabel());

        if(activityClass == MainActivity.class){
            HorizontalScrollView horizontalScrollView=dialogView.findViewById(R.id.dialog_scroll_view);
            LinearLayout linearLayout = dialogView.findViewById(R.id.dialog_linear);
            int appId = appData.getId();
            // The screenshot request runs asynchronously, and ScreenshotsCallback fills the scroll
            // view after the dialog may already be showing.
            HttpRequestSender.sendRequest(MrpUtils.getConfigValue("sai_api_host","http://localhost") + "/mrp/api.php?action=screenshot&appid=" + appId,new ScreenshotsCallback(activity,horizontalScrollView,linearLayout));
        }

            if(activityClass == MainActivity.class){
                Button saiResButton=dialogView.findViewById(R.id.dialog_button_sai_res_down);
                // The app name is passed through FileUtils.cleanName before going into the query
                // string; scr is inserted as it is.
                String name= FileUtils.cleanName(appData.getName());
                String scr= appData.getScr();
                HttpRequestSender.sendRequest(MrpUtils.getConfigValue("sai_api_host","http://localhost") + "/sai/mrpres/get.php?scrsize="+scr+"&name="+name,new SaiResDownCallback(activity,saiResButton,appData));
            }

        if(activityClass == MainActivity.class){
            TextView textView=dialogView.findViewById(R.id.dialog_download_count);
            // The try block wraps only the request setup. On failure the trace is printed and the
            // dialog is still built and shown.
            try {
                int appId = appData.getId();
                HttpRequestSender.sendRequest(MrpUtils.getConfigValue("sai_api_host","http://localhost") + "/mrp/dsm.php?dallevan=get_down&appid=" + appId,new NumberResponseCallback(activity,textView));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Button resDownloadButton=dialogView.findViewById(R.id.dialog_button_res_down);
        ProgressBar resProgressBar=dialogView.findViewById(R.id.dialog_down_res_down);

        TextView resInfoView=dialogView.findViewById(R.id.dialog_res_info);

        // The resource button keeps its layout visibility unless a size string is present; the
        // size is then appended in parentheses.
        if(appData.getResSize().length()!=0){
            resDownloadButton.append("("+appData.getResSize()+")");
            resDownloadButton.setVisibility(View.VISIBLE);
        }

        if(appData.getResInfo().length()!=0){
            resInfoView.setText(appData.getResInfo());
            resInfoView.setVisibility(View.VISIBLE);
        }

        // The progress maximum is set only for a non-zero resource length, and the long is
        // narrowed to int for ProgressBar.
        if(appData.getResLen()!=0)resProgressBar.setMax((int) appData.getResLen());

        resDownloadButton.setOnClickListener(new DownloadClickListener(activity, sharedPreferences, resProgressBar, appData));
        // Shortcut support is limited to Android 7.0 (N) and later; on older versions the button
        // keeps its layout state and gets no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (stagingFile.exists()||targetFile.exists()) {
                shortcutButton.setVisibility(View.VISIBLE);
            }
            shortcutButton.setOnClickListener(new ShortcutClickListener(stagingFile,targetFile, activity, appData, iconImageView));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        // The dialog is created before the close and delete buttons are wired, because their
        // listeners need the dialog instance to dismiss it.
        AlertDialog dialog = builder.create();
        Button closeButton = dialogView.findViewById(R.id.dialog_button_close);
        closeButton.setOnClickListener(new DismissClickListener(dialog));
        Button shareButton = dialogView.findViewById(R.id.dialog_button_share);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new ShareClickListener(stagingFile,targetFile, activity, appData));
        // Long-pressing share opens the web link, and only from MainActivity.
        if(activityClass == MainActivity.class) shareButton.setOnLongClickListener(new WebLinkLongClickListener(activity,stagingFile));
        if (activityClass == MainActivity.class){
            // Without storage permission, MainActivity offers an "在线页面" (online page) button in
            // place of local file actions.
            if(!MainActivity.hasStoragePermission(activity)){
                Button otherButton = dialogView.findViewById(R.id.dialog_button_other);
                otherButton.setVisibility(View.VISIBLE);
                otherButton.setText("在线页面");
                otherButton.setOnClickListener(new WebLinkClickListener(activity, stagingFile));
            }
        }else if(activityClass == DownActivity.class){
            // From DownActivity, the same slot becomes "删除记录" (delete record), which receives the
            // dialog and the list position; position is read only in this branch.
            Button otherButton = dialogView.findViewById(R.id.dialog_button_other);
            otherButton.setVisibility(View.VISIBLE);
            otherButton.setText("删除记录");
            otherButton.setOnClickListener(new LocalBroadcastClickListener(dialog,activity,position));
        }
        dialog.show();
    }
}
