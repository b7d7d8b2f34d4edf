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

import app.files.FileCleaner;
import app.http2.HttpRequestSender;
import app.http2.SignatureCheckActivity;
import net.dallevan.mrpstore.Activity.DownActivity;
import net.dallevan.mrpstore.JsonData;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;

public final class AppDetailDialog {
    @SuppressLint("SetTextI18n")
    public static void showAppDialog(SignatureCheckActivity activity, JsonData appData,int position) {
        Class<? extends SignatureCheckActivity> c=activity.getClass();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("data", Activity.MODE_PRIVATE);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog, null);

        ImageView iconImageView = dialogView.findViewById(R.id.dialog_icon);
        MrpUtils.loadImage(activity,iconImageView, appData.getIcon());

        TextView idTextView = dialogView.findViewById(R.id.dialog_id);
        idTextView.append(String.valueOf(appData.getId()));

        TextView vendorTextView = dialogView.findViewById(R.id.dialog_vendor);
        vendorTextView.append(appData.getVendor());

        TextView detailTextView = dialogView.findViewById(R.id.dialog_detail);
        detailTextView.append(appData.getDetail());

        TextView nameTextView = dialogView.findViewById(R.id.dialog_name);
        nameTextView.append(appData.getName());

        TextView scrTextView = dialogView.findViewById(R.id.dialog_scr);
        scrTextView.append(appData.getScr());

        ProgressBar down=dialogView.findViewById(R.id.dialog_down);
        Button button1 = dialogView.findViewById(R.id.dialog_button_add_short_cut);
        Button button = dialogView.findViewById(R.id.dialog_button);
        String version="v" + appData.getVersion()+"（" + appData.getSize() + "）";
        if(button.getText().toString().contains("下载"))button.append(version);
        else button.setText("运行："+version);
        File dirf=new File(Environment.getExternalStorageDirectory(),MrpUtils.storageDir+appData.getScr()+File.separator+appData.getDown().substring(appData.getDown().lastIndexOf("/")+1));
        File l=new File(dirf.getParentFile(),appData.getLabel()+"_v"+appData.getVersion()+".mrp");
        if(dirf.exists()||l.exists()){
            button.setText("运行："+version);
        }
        File downf=new File(Environment.getExternalStorageDirectory(), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q?MrpUtils.downloadDir:MrpUtils.storageDir+appData.getScr())+File.separator+appData.getDown().substring(appData.getDown().lastIndexOf("/")+1));
        button.setOnLongClickListener(new RunFileLongClickListener(button, dirf,l, activity, appData));
        button.setOnClickListener(new DownloadButtonClickListener(activity, button, down, appData, sharedPreferences, downf, version, dirf,l,button1));
        TextView titleTextView = dialogView.findViewById(R.id.dialog_title);
        titleTextView.setText(appData.getLabel());

        if(c == MainActivity.class){
            HorizontalScrollView horizontalScrollView=dialogView.findViewById(R.id.dialog_scroll_view);
            LinearLayout linearLayout = dialogView.findViewById(R.id.dialog_linear);
            int appId = appData.getId();
            HttpRequestSender.sendRequest(MrpUtils.getConfigValue("sai_api_host","http://localhost") + "/mrp/api.php?action=screenshot&appid=" + appId,new ScreenshotsCallback(activity,horizontalScrollView,linearLayout));
        }

            if(c == MainActivity.class){
                Button button2=dialogView.findViewById(R.id.dialog_button_sai_res_down);
                String name= FileCleaner.cleanName(appData.getName());
                String scr= appData.getScr();
                HttpRequestSender.sendRequest(MrpUtils.getConfigValue("sai_api_host","http://localhost") + "/sai/mrpres/get.php?scrsize="+scr+"&name="+name,new SaiResDownCallback(activity,button2,appData));
            }

        if(c == MainActivity.class){
            TextView textView=dialogView.findViewById(R.id.dialog_download_count);
            try {
                int appId = appData.getId();
                HttpRequestSender.sendRequest(MrpUtils.getConfigValue("sai_api_host","http://localhost") + "/mrp/dsm.php?dallevan=get_down&appid=" + appId,new NumberResponseCallback(activity,textView));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Button button_res_down=dialogView.findViewById(R.id.dialog_button_res_down);
        ProgressBar down_res_down=dialogView.findViewById(R.id.dialog_down_res_down);

        TextView resinfo=dialogView.findViewById(R.id.dialog_res_info);

        if(appData.getResSize().length()!=0){
            button_res_down.append("("+appData.getResSize()+")");
            button_res_down.setVisibility(View.VISIBLE);
        }

        if(appData.getResInfo().length()!=0){
            resinfo.setText(appData.getResInfo());
            resinfo.setVisibility(View.VISIBLE);
        }

        if(appData.getResLen()!=0)down_res_down.setMax((int) appData.getResLen());

        button_res_down.setOnClickListener(new DownloadClickListener(activity, sharedPreferences, down_res_down, appData));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (dirf.exists()||l.exists()) {
                button1.setVisibility(View.VISIBLE);
            }
            button1.setOnClickListener(new ShortcutClickListener(dirf,l, activity, appData, iconImageView));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        Button closebutton = dialogView.findViewById(R.id.dialog_button_close);
        closebutton.setOnClickListener(new DismissClickListener(dialog));
        Button button2 = dialogView.findViewById(R.id.dialog_button_share);
        button2.setVisibility(View.VISIBLE);
        button2.setOnClickListener(new ShareClickListener(dirf,l, activity, appData));
        if(c == MainActivity.class) button2.setOnLongClickListener(new WebLinkLongClickListener(activity,dirf));
        if (c == MainActivity.class){
            if(!MainActivity.hasStoragePermission(activity)){
                Button button3 = dialogView.findViewById(R.id.dialog_button_other);
                button3.setVisibility(View.VISIBLE);
                button3.setText("在线页面");
                button3.setOnClickListener(new WebLinkClickListener(activity, dirf));
            }
        }else if(c == DownActivity.class){
            Button button3 = dialogView.findViewById(R.id.dialog_button_other);
            button3.setVisibility(View.VISIBLE);
            button3.setText("删除记录");
            button3.setOnClickListener(new LocalBroadcastClickListener(dialog,activity,position));
        }
        dialog.show();
    }
}
