/*
 * Lets the user pick files from external storage and serves them to other devices through a
 * ShareServer that starts in onCreate and stops in onDestroy. Each added file goes into
 * sharedFiles. Each addition also refreshes the RecyclerView and rebuilds the server's
 * name-to-file map from the whole list. The address text joins a local IPv4 address with the port
 * the server bound. The QR dialog encodes a URL for scanning and offers a copy button.
 * onActivityResult copies a listed file into a document the user chose, finding the file by
 * request code minus 100.
 */
package net.dallevan.mrpstore.toolbox.tools.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import app.http2.SignatureCheckActivity;
import app.share.CopyLinkClickListener;
import app.share.ShareFileItemClickListener;
import app.share.ShareMenuClickListener;

import net.dallevan.mrpstore.R;

/**
 * "共享大师": files picked from storage are served over HTTP (ShareServer) at "http://&lt;ip&gt;:&lt;port&gt;/&lt;name&gt;";
 * a tap on the address picks another local address, a tap on a file opens its popup (FileMenuClickListener).
 */
public class ShareFileActivity extends SignatureCheckActivity {
    /**
     * Files being served, in the order added. The adapter is built from this list, registerRoutes
     * maps it by name, and onActivityResult indexes it by position.
     */
    public final ArrayList<File> sharedFiles = new ArrayList<>();
    public TextView ipText;
    public FileListAdapter fileAdapter;
    public ArrayAdapter<String> pickerAdapter;
    public View emptyLayout;
    public RecyclerView fileRecycler;
    /**
     * Rows pickerAdapter shows for currentDir; showFilePicker sets both together.
     */
    public String[] fileEntries;
    public File currentDir;
    /**
     * Index into the address list of the address shown. It is still 0 when onCreate first fills
     * ipText, so that text uses the first address.
     */
    public int ipIndex;
    /**
     * Its routes map is replaced whole by registerRoutes, never edited in place.
     */
    public ShareServer httpServer;

    /**
     * Passes the adapter's item clicks back to this activity through the stored reference.
     */
    public static final class FileClickHandler implements FileListAdapter.FileItemClickListener {
        public ShareFileActivity activity;

        public FileClickHandler(ShareFileActivity activity) {
            this.activity = activity;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_file);
        ipText = findViewById(R.id.share_ip_text);
        emptyLayout = findViewById(R.id.share_empty_layout);
        fileRecycler = findViewById(R.id.share_file_recycler);
        // The adapter gets its click listener before it is attached to the RecyclerView, so no row
        // is ever bound without one.
        fileAdapter = new FileListAdapter(sharedFiles);
        fileAdapter.clickListener = new FileClickHandler(this);
        fileRecycler.setLayoutManager(new LinearLayoutManager(this));
        fileRecycler.setAdapter(fileAdapter);
        // The port is known only after start() returns, so the address text is built after this
        // call, never before.
        httpServer = new ShareServer(this);
        try {
            httpServer.start();
        } catch (IOException e) {
            // A failed start is reported by toast only. The screen stays open, and picking still
            // fills the list.
            showToast("服务启动失败：" + e.getMessage());
        }
        // Loopback addresses sort last, so index 0 is a network address whenever the device has
        // one. With no IPv4 address at all, ipText keeps its layout text.
        ArrayList<String> ips = localIpAddresses();
        if (!ips.isEmpty())
            ipText.setText("http://" + ips.get(ipIndex) + ":" + httpServer.port);
        // The menu listener gets the same address list that ipIndex indexes.
        ipText.setOnClickListener(new ShareMenuClickListener(this, ips));
        findViewById(R.id.share_add_button).setOnClickListener(v -> showFilePicker());
    }

    @Override
    protected void onDestroy() {
        // Closing the socket ends the accept loop, and shutdownNow interrupts any transfers still
        // running.
        httpServer.stop();
        super.onDestroy();
    }

    // The local IPv4 addresses, loopback last.
    static ArrayList<String> localIpAddresses() {
        ArrayList<String> ips = new ArrayList<>();
        ArrayList<String> loopback = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress address : Collections.list(ni.getInetAddresses()))
                    if (address instanceof Inet4Address)
                        (address.isLoopbackAddress() ? loopback : ips).add(address.getHostAddress());
        } catch (SocketException e) {
            // After an error, the addresses gathered so far are still returned, with loopback
            // appended last.
            e.printStackTrace();
        }
        ips.addAll(loopback);
        return ips;
    }

    // The folder-walking picker; ShareFileItemClickListener moves through folders and adds the chosen file.
    void showFilePicker() {
        // Each opening starts again at the storage root, not at the folder visited last.
        currentDir = Environment.getExternalStorageDirectory();
        fileEntries = listFileEntries(currentDir);
        pickerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, fileEntries);
        ListView listView = new ListView(this);
        listView.setAdapter(pickerAdapter);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(currentDir.getName()).setView(listView).show();
        // The listener is attached after show() because it needs the dialog that show() returns,
        // so it can close it.
        listView.setOnItemClickListener(new ShareFileItemClickListener(this, dialog, listView));
    }

    // "🔙.." (when there is a parent), then "📁" + each folder, then "📄" + each file; both markers are two chars.
    public static String[] listFileEntries(File dir) {
        ArrayList<String> entries = new ArrayList<>();
        // The root folder has no parent, so it gets no back row.
        if (dir.getParentFile() != null)
            entries.add("\ud83d\udd19..");
        // listFiles returns null for an unreadable folder. The list then holds only the back row,
        // if there is one.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            // Two passes over one sorted array put folders ahead of files, and each group keeps
            // name order. Example: b.txt, a/, c/ gives back row, folder a, folder c, file b.txt.
            for (File file : files)
                if (file.isDirectory())
                    entries.add("\ud83d\udcc1" + file.getName());
            for (File file : files)
                if (!file.isDirectory())
                    entries.add("\ud83d\udcc4" + file.getName());
        }
        return entries.toArray(new String[0]);
    }

    public void addSharedFile(File file) {
        // Adding the same file twice lists it twice. Two files with the same name in different
        // folders share one route, and the one added later wins.
        sharedFiles.add(file);
        fileAdapter.notifyDataSetChanged();
        // Once any file is added, the empty placeholder stays hidden; nothing here shows it again.
        emptyLayout.setVisibility(View.GONE);
        fileRecycler.setVisibility(View.VISIBLE);
        registerRoutes();
    }

    // The server serves exactly the files in the list, by name.
    public void registerRoutes() {
        // The map is built completely before the single assignment. A request thread reading the
        // volatile field therefore sees either the old map or the new one, never one half filled.
        HashMap<String, File> routes = new HashMap<>();
        for (File file : sharedFiles)
            routes.put(file.getName(), file);
        httpServer.routes = routes;
    }

    public static void showQrDialog(ShareFileActivity activity, String url) {
        ImageView image = new ImageView(activity);
        try {
            // The writer scales the code up to at least 512 by 512 pixels. The UTF-8 hint lets
            // file names outside ASCII be encoded.
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 512, 512,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int width = matrix.getWidth(), height = matrix.getHeight();
            int[] pixels = new int[width * height];
            // Row-major fill: cell (x, y) goes to index y*width+x. With width 512, cell (3, 2)
            // lands at 1027.
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            image.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            // If encoding fails, the dialog still opens, with an empty image.
            e.printStackTrace();
        }
        new AlertDialog.Builder(activity)
                .setTitle(url)
                .setView(image)
                .setPositiveButton("复制链接", new CopyLinkClickListener(activity, url))
                .setNegativeButton("关闭", null)
                .show();
    }

    // "保存到文件" (FileMenuItemListener) asks for a document with request code position + 100: copy that file there.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes under 100 belong to other requests. A cancelled pick, or a pick with no Uri,
        // changes nothing.
        if (requestCode < 100 || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        // Request code 102 selects the third listed file. The list must still hold that position
        // when the result arrives.
        File file = sharedFiles.get(requestCode - 100);
        try (InputStream in = new FileInputStream(file); OutputStream out = getContentResolver().openOutputStream(data.getData())) {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of file.
            for (int len; (len = in.read(buf)) > 0; )
                out.write(buf, 0, len);
            showToast("已保存");
        } catch (IOException e) {
            showToast("保存失败：" + e.getMessage());
        }
    }
}
