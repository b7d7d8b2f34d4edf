/*
 * Unpacks an MRP archive chosen by the user into a folder named after the archive, inside a chosen
 * output directory, and writes its config there as config.json. The select button starts a
 * document picker on the host activity; the unpack button checks both text fields, then walks the
 * archive's file table. For each entry it either gunzips the bytes or writes them raw. Any entry
 * that throws sets a flag that turns the final toast into a failure message.
 */
package net.dallevan.MrpEdit;

import app.utils.ActivityUtils;

import app.text.EditTextUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import mrp.MrpFileUtils;
import mrp.MrpReader;

import app.http2.DeviceUtils;
import app.main.MrpUtils;

import json.ConfigJsonWriter;

import net.dallevan.mrpstore.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MrpUnpackFragment extends Fragment {

    /**
     * Requests ACTION_OPEN_DOCUMENT from API 24 on and ACTION_GET_CONTENT below that, for any MIME
     * type but only openable items. The picker is started on the host activity, so its result goes
     * to the activity, not to this fragment.
     */
    public static Intent createFilePickerIntent() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }
    /**
     * Set in onAttach only when the context is an Activity; showToast and the keyboard hiding both
     * rely on it.
     */
    public Activity activity;
    /**
     * Both text fields are kept here so each button can pass them to hideKeyboard before it acts.
     */
    public ArrayList<TextInputEditText> inputFields = new ArrayList<>();
    public TextInputEditText mrpPathEdit;
    public final void showToast(String str) {
        Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
    }

    public interface OnFileSelectedListener {
    }

    /**
     * A separator is added to the directory's canonical path so that a sibling with a longer name
     * is not taken as inside. For example, dir /x/out gives prefix /x/out/, which /x/outside/f
     * does not start with, while /x/out/a/f does.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    public OnFileSelectedListener listener;

    /**
     * Attaching to a context that does not implement OnFileSelectedListener throws, so the
     * fragment cannot be used without such a host.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        if (context instanceof OnFileSelectedListener) {
            listener = (OnFileSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFileSelectedListener");
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mrp_edit_unpack, container, false);

        // 查找输出目录输入框
        TextInputEditText outputDirEdit = view.findViewById(R.id.edit_outputdir);
        mrpPathEdit = view.findViewById(R.id.edit_mrp_path);
        inputFields.add(outputDirEdit);
        inputFields.add(mrpPathEdit);

        // The defaults are the work directory's parent for the archive path and work directory
        // plus /out for the output folder.
        mrpPathEdit.setText(MrpUtils.getWorkDir().getParent());
        outputDirEdit.setText(MrpUtils.getWorkDir().getPath()+ File.separator+"out");

        // 选择mrp文件
        Button findFile = view.findViewById(R.id.edit_fileSelect);
        findFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏软键盘
                ActivityUtils.hideKeyboard(activity,inputFields);
                Intent intent = createFilePickerIntent();
                // If no app can handle the picker intent, the click does nothing and shows no
                // message.
                if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                    // 启动一个新的活动来选择文件
                    requireActivity().startActivityForResult(intent, 101010);
                }
            }
        });

        // 选择点击解包
        Button btnUnpack = view.findViewById(R.id.btn_unpack);
        btnUnpack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏软键盘
                ActivityUtils.hideKeyboard(activity,inputFields);
                String path =EditTextUtil.getText(mrpPathEdit);
                String outDir = EditTextUtil.getText(outputDirEdit) ;
                // Checks run in order (empty fields, then a missing file, then the MRP type
                // check), and each one stops with its own toast.
                if(path.isEmpty() || outDir.isEmpty()) {
                    showToast("请选择MRP文件和输出目录");
                    return;
                }
                File mrpFile = new File(path);
                if(!mrpFile.exists()) {
                    showToast("MRP文件不存在");
                    return;
                }
                if(! DeviceUtils.isMrpgFile(mrpFile)){
                       showToast("选择的文件不是MRP文件");
                    return;
                }
                File out= new File(outDir);
                // Entries go into a subfolder named after the archive, e.g. out/game.mrp/ for
                // game.mrp.
                File output = new File(out,mrpFile.getName());
                output.mkdirs();
                String outStr = output.getPath();
                // The trailing separator lets config.json be appended by plain string
                // concatenation.
                if(!outStr.endsWith(File.separator)) {
                    outStr = outStr + File.separator;
                }
                MrpReader mrpReader = new MrpReader(mrpFile);
                File base=new File(outStr);
                MrpFileUtils.MrpConfig header = mrpReader.header;
                byte[] fileData = mrpReader.data;
                // Each table entry holds a 4-byte name length m, the name, then 4-byte start and
                // size fields and one more 4-byte field. With the pointer at 240 and m = 9, the
                // name starts at 244, start is read at 253, size at 257, and the next entry begins
                // at 265.
                int currentPointer = header.offset;
                int tableEnd=header.size+8;
                boolean failed = false;
                while (currentPointer < tableEnd) {
                    int m = MrpReader.readInt(fileData, currentPointer);
                    int p = currentPointer + 4;
                    String name = MrpReader.readString(fileData, p);
                    System.out.println("filename:"+name);
                    p = m + p;
                    int start = MrpReader.readInt(fileData, p);
                    int size = MrpReader.readInt(fileData, p + 4);
                    // The pointer moves on before the try block, so an entry that is skipped or
                    // fails does not stall the loop; the third 4-byte field is never read.
                    currentPointer = p + 4 + 4 + 4;
                    try {
                        File target = new File(base, name);
                        // An entry whose name resolves outside the output folder, for example
                        // through .., is skipped and not written.
                        if (!isInsideDir(base, target)) {
                            continue;
                        }
                        target.getParentFile().mkdirs();
                        byte[] data = new byte[size];
                        // A start or size that reaches past the archive bytes throws
                        // IndexOutOfBoundsException, and a negative size throws
                        // NegativeArraySizeException. Both are caught below, so the entry is
                        // marked failed and the loop goes on.
                        System.arraycopy(fileData, start, data, 0, size);

                                // Gzipped entry data is decompressed straight to the target path;
                                // other data is written byte for byte.
                                if (MrpReader.isGzipped(data)) {
                                    System.out.println("gz解压缩 "+name);
                                    MrpReader.decompressTo(data,target.getAbsolutePath());
                                } else {
                                    System.out.println("解包 "+name);
                                    FileOutputStream fos = new FileOutputStream(target);
                                    fos.write(data);
                                    fos.close();
                                }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        failed = true;
                    } catch (IOException | IndexOutOfBoundsException | NegativeArraySizeException e) {
                        e.printStackTrace();
                        failed = true;
                    }

                }
                // The config comes from a separate load of the same file. An entry that failed
                // turns the success toast into a failure one.
                MrpReader loader=new MrpReader(mrpFile.getPath());
                MrpFileUtils.MrpConfig config=  loader.load();
               DeviceUtils.writeTextFile(outStr + "config.json", ConfigJsonWriter.toJson(config));

                showToast(failed ? "Mrp解包失败：部分文件未写出" : "Mrp解包成功");
            }
        });

        return view;
    }
}
