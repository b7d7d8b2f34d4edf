package net.dallevan.MrpEdit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.files.FileUtils;
import app.http2.DeviceUtils;
import app.text.EditTextUtil;
import mrp.MrpFileUtils;
import mrp.MrpReader;

import net.dallevan.mrpstore.R;

/**
 * The "Mrp信息编辑" page: shows an MRP's header fields and writes the edited ones back into the file.
 */
public class MrpInfoFragment extends Fragment {

    public interface OnFileSelectedListener {
    }

    public View view;
    public TextInputEditText mrpPathEdit;

    /** Asks where to save a copy of file (named like it); the chosen Uri comes back with requestCode. */
    public static void startCreateDocument(Activity activity, File file, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, file.getName());
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mrp_edit_info, container, false);
        mrpPathEdit = view.findViewById(R.id.edit_info_mrp_path);
        view.findViewById(R.id.btn_info_select).setOnClickListener(v -> {
            Intent intent = MrpUnpackFragment.createFilePickerIntent();
            if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                requireActivity().startActivityForResult(intent, 1010538102);
            }
        });
        view.findViewById(R.id.btn_info_save).setOnClickListener(v -> save());
        return view;
    }

    /** A picked MRP: its path and header fields fill the page. */
    public void onFileResult(Uri uri, int requestCode) {
        File file = FileUtils.getFileFromUri(requireActivity(), uri);
        if (file == null || !DeviceUtils.isMrpgFile(file)) {
            toast(view, "选择的文件不是MRP文件");
            return;
        }
        mrpPathEdit.setText(file.getPath());
        showConfig(view, new MrpReader(file).load());
    }

    private void save() {
        File file = new File(EditTextUtil.getText(mrpPathEdit));
        if (!DeviceUtils.isMrpgFile(file)) {
            toast(view, "选择的文件不是MRP文件");
            return;
        }
        MrpReader reader = new MrpReader(file);
        if (!readConfig(view, reader.header)) {
            return;
        }
        MrpFileUtils.writeHeader(reader.data, reader.header);
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(reader.data);
            out.close();
            toast(view, "Mrp信息已保存");
        } catch (IOException e) {
            e.printStackTrace();
            toast(view, "保存失败");
        }
    }

    /** Fills the header fields (layout mrp_info_fields) inside v from c. */
    static void showConfig(View v, MrpFileUtils.MrpConfig c) {
        ((EditText) v.findViewById(R.id.edit_info_display_name)).setText(c.displayName);
        ((EditText) v.findViewById(R.id.edit_info_file_name)).setText(c.fileName);
        ((EditText) v.findViewById(R.id.edit_info_vendor)).setText(c.appAuthor);
        ((EditText) v.findViewById(R.id.edit_info_description)).setText(c.description);
        ((EditText) v.findViewById(R.id.edit_info_auth)).setText(c.auth);
        ((EditText) v.findViewById(R.id.edit_info_appid)).setText(String.valueOf(c.appId));
        ((EditText) v.findViewById(R.id.edit_info_version)).setText(String.valueOf(c.version));
        ((EditText) v.findViewById(R.id.edit_info_width)).setText(String.valueOf(c.screenWidth));
        ((EditText) v.findViewById(R.id.edit_info_height)).setText(String.valueOf(c.screenHeight));
    }

    /** Reads the header fields inside v into c; false (with a message) when a number field isn't one. */
    static boolean readConfig(View v, MrpFileUtils.MrpConfig c) {
        try {
            c.appId = Integer.parseInt(text(v, R.id.edit_info_appid));
            c.version = Integer.parseInt(text(v, R.id.edit_info_version));
            c.screenWidth = Integer.parseInt(text(v, R.id.edit_info_width));
            c.screenHeight = Integer.parseInt(text(v, R.id.edit_info_height));
        } catch (NumberFormatException e) {
            toast(v, "AppId、版本、屏幕宽高须为数字");
            return false;
        }
        c.displayName = text(v, R.id.edit_info_display_name);
        c.fileName = text(v, R.id.edit_info_file_name);
        c.appAuthor = text(v, R.id.edit_info_vendor);
        c.description = text(v, R.id.edit_info_description);
        c.auth = text(v, R.id.edit_info_auth);
        return true;
    }

    private static String text(View v, int id) {
        return EditTextUtil.getText(v.findViewById(id));
    }

    static void toast(View v, String msg) {
        Toast.makeText(v.getContext(), msg, Toast.LENGTH_LONG).show();
    }
}
