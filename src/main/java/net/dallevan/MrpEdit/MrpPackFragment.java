package net.dallevan.MrpEdit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.ArrayList;

import app.files.FileUtils;
import app.http2.DeviceUtils;
import app.main.MrpUtils;
import app.text.EditTextUtil;
import model.FileEntry;
import mrp.MrpFileUtils;

import net.dallevan.mrpstore.R;

/**
 * The "Mrp打包" page: a list of chosen files, the header fields (prefilled from an unpacked MRP's
 * config.json on request) and the output file; packing writes the list into an MRP.
 */
public class MrpPackFragment extends Fragment {

    public interface OnFileSelectedListener {
    }

    public static class FileRemoveHandler implements FileListAdapter.FileRemoveListener {
        public MrpPackFragment fragment;

        public FileRemoveHandler(MrpPackFragment fragment) {
            this.fragment = fragment;
        }
    }

    public ArrayList<FileEntry> fileList = new ArrayList<>();
    public FileListAdapter fileAdapter = new FileListAdapter(fileList);
    public MrpFileUtils.MrpConfig config = new MrpFileUtils.MrpConfig();
    public View view;
    public TextInputEditText outputEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mrp_edit_pack, container, false);
        fileAdapter.listener = new FileRemoveHandler(this);
        RecyclerView list = view.findViewById(R.id.pack_file_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(fileAdapter);
        outputEdit = view.findViewById(R.id.edit_pack_output);
        outputEdit.setText(MrpUtils.getWorkDir().getPath() + File.separator + "out" + File.separator + "new.mrp");

        view.findViewById(R.id.btn_pack_add_file).setOnClickListener(v -> {
            Intent intent = MrpUnpackFragment.createFilePickerIntent();
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            pick(intent, 10103810);
        });
        view.findViewById(R.id.btn_pack_add_dir).setOnClickListener(v -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1010381450));
        view.findViewById(R.id.btn_pack_config).setOnClickListener(v -> pick(MrpUnpackFragment.createFilePickerIntent(), 1010442));
        view.findViewById(R.id.btn_pack).setOnClickListener(v -> pack());
        return view;
    }

    // Started on the host activity (which routes the result back here), only if an app handles it.
    private void pick(Intent intent, int requestCode) {
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            requireActivity().startActivityForResult(intent, requestCode);
        }
    }

    /** 1010442: a config.json fills the header fields; any other code adds the file to the list. */
    public void handlePickResult(Uri uri, int requestCode) {
        File file = FileUtils.getFileFromUri(requireActivity(), uri);
        if (file == null) {
            MrpInfoFragment.toast(view, "文件获取失败");
        } else if (requestCode == 1010442) {
            try {
                config = JSON.parseObject(DeviceUtils.readTextFile(file.getPath()), MrpFileUtils.MrpConfig.class);
                MrpInfoFragment.showConfig(view, config);
            } catch (RuntimeException e) {
                config = new MrpFileUtils.MrpConfig();
                MrpInfoFragment.toast(view, "config.json读取失败");
            }
        } else {
            fileList.add(new FileEntry(file));
            fileAdapter.notifyDataSetChanged();
        }
    }

    private void pack() {
        if (fileList.isEmpty()) {
            MrpInfoFragment.toast(view, "请添加文件");
            return;
        }
        if (!MrpInfoFragment.readConfig(view, config)) {
            return;
        }
        config.outputPath = EditTextUtil.getText(outputEdit);
        ArrayList<String> paths = new ArrayList<>();
        for (FileEntry entry : fileList) {
            paths.add(entry.file.getPath());
        }
        MrpFileUtils utils = new MrpFileUtils();
        utils.compress = true;
        MrpInfoFragment.toast(view, utils.pack(config, paths) ? "Mrp打包成功" : "Mrp打包失败");
    }
}
