/*
 * Gives page scripts access to device info, app settings, files under the emulator's fs folder,
 * sound, vibration and a small TCP socket API, through methods marked @JavascriptInterface.
 * Settings are read from the private "data" preference store. A socket goes through these steps:
 * mrc_socket reserves an id, mrc_connect blocks on a connector thread and then starts a
 * SocketReader that fills a locked buffer, mrc_recv_len and mrc_recv drain that buffer, mrc_send
 * writes through a writer thread it waits on, and mrc_closeSocket frees the id. The sockets and
 * sounds maps are plain HashMaps that every bridge call shares.
 */
package app.jsbridge;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.bytes.GrowableByteBuffer;
import net.dallevan.mrpstore.LauncherShortCutsActivity;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;
import net.dallevan.vmrp.XlVmrpActivity;
import app.files.FileUtils;

public final class MrpJsBridge {
    public Context context;
    /**
     * Keyed by the id handed out by mrc_socket; a key mapped to null is reserved but not yet
     * connected.
     */
    public HashMap<Integer, SocketReader> sockets;
    /**
     * Keyed by the caller's sound id; playSound keeps one MediaPlayer per id.
     */
    public HashMap<Integer, MediaPlayer> sounds;

    // Appends the paths of all files below dir, relative to base, one per line
    public static void listFilesRecursive(File dir, StringBuffer ret, File base) {
        File[] listFile = dir.listFiles();
        if (null == listFile)
            return;
        for (File f : listFile) {
            if (f.isFile()) {
                // Strips the base path plus one separator, so with base /x/fs the file
                // /x/fs/a/b.mrp is listed as "a/b.mrp".
                ret.append(f.getAbsolutePath().substring(base.getAbsolutePath().length() + 1));
                ret.append("\n");
            } else if (f.isDirectory()) {
                listFilesRecursive(f, ret, base);
            }
        }
    }

    // Tells whether f is base itself or lies below it once both paths are resolved
    private static boolean isWithinDir(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        // The trailing separator keeps a sibling such as /x/fsx from passing as a child of /x/fs,
        // and canonical paths resolve ".." before the check.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * Writes data[0..length) once on its own thread; bytesSent stays 0 unless the whole write
     * returns, so a caller that joins sees either 0 or length.
     */
    public final class SocketWriter extends Thread {
        public byte[] data;
        public int length;
        public int bytesSent = 0;
        public Socket socket;
        public SocketWriter(Socket s, byte[] data, int length){
            this.length = length;
            this.data = data;
            this.socket = s;
        }
        @Override
        public void run(){
            OutputStream out = null;
            if(socket != null){
                try {
                    out = this.socket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    out.write(this.data, 0, this.length);
                    bytesSent = length;
                } catch (IOException e) {
                    e.printStackTrace();
                    socket = null;
                }
            }
        }
    }

    @JavascriptInterface
    public boolean getSharedPreferencesBoolean(String name, boolean def) {
        // Reads from the private "data" store and returns def when the key is absent; the isX
        // settings below all go through it.
        return this.context.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean(name, def);
    }


    /**
     * Closes the reader's socket from a separate thread; an IOException is only logged.
     */
    final class SocketCloser implements Runnable {
        private SocketReader reader;
        public SocketCloser(SocketReader r){
            reader = r;
        }
        public void run() {
            try {
                if(reader.socket != null)
                    reader.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Pulls bytes from one socket into buffer until end of stream or error; mrc_recv takes them
     * out under the same lock.
     */
    public final class SocketReader extends Thread {
        /**
         * 0 while the connection is open, -1 after end of stream, a read failure or a null socket.
         */
        public int state = 0;
        /**
         * Count of buffered bytes not yet taken by mrc_recv; both sides change it only while
         * holding lock.
         */
        public int available = 0;
        public ReentrantLock lock = new ReentrantLock();
        public Socket socket;
        public GrowableByteBuffer buffer;
        public boolean running;

        public SocketReader(Socket socket){
            state = 0;
            this.socket = socket;
            buffer = new GrowableByteBuffer();
            running = true;
        }

        @Override
        public final void run() {
            InputStream in = null;
            this.state = 0;
            if(this.socket == null){
                // A failed connect leaves socket null, so the reader reports -1 at once.
                this.state = -1;
                return;
            }
            try {
                in = this.socket.getInputStream();
                this.state = 0;
                while(this.running) {
                    // Blocks until a byte arrives, the stream ends, the 60 s read timeout fires or
                    // the socket is closed.
                    int readByte = in.read();
                    if (readByte == -1) {
                        this.running = false;
                        break;
                    }

                    // Holding the lock keeps buffer and available consistent with a concurrent
                    // mrc_recv.
                    this.lock.lock();
                    buffer.write((byte)(readByte & 0xff));
                    ++this.available;
                    this.lock.unlock();
                }
                if(!this.running){
                    this.socket.close();
                    this.state = -1;
                }
            } catch (IOException e) {
                // Reached on read timeout or when SocketCloser closes the socket under a blocked
                // read; both end with state -1.
                e.printStackTrace();
                try {
                    this.socket.close();
                } catch (IOException ignored) {
                }
                this.socket = null;
                this.state = -1;
            }
        }
    }

    /**
     * Opens the connection on its own thread; socket stays null on failure, and the caller reads
     * it after join.
     */
    public final class SocketConnector extends Thread {
        public Socket socket;
        public String ip;
        public int port;

        public SocketConnector(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        public final void run() {
            try {
                socket = new Socket(this.ip, this.port);
                socket.setKeepAlive(true);
                // A read that sees no data for 60000 ms throws, which ends the SocketReader.
                socket.setSoTimeout(60000);
                socket.setTcpNoDelay(false);
            } catch (IOException e) {
                e.printStackTrace();
                this.socket = null;
                return;
            }
        }
	}

    /**
     * Looks up host on its own thread; resolvedAddress stays null if the name is unknown or has no
     * IPv4 address.
     */
    public final class HostResolver extends Thread {
        public String resolvedAddress;
        public String host;

        public HostResolver(String host) {
            this.host = host;
        }

        @Override
        public final void run() {
            InetAddress inetAddress = null;
            try {
                // Takes the first IPv4 address and skips IPv6 ones.
                for (InetAddress address : InetAddress.getAllByName(this.host)) {
                    if (address instanceof Inet4Address) {
                        inetAddress = address;
                        break;
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            if (inetAddress != null) {
                this.resolvedAddress = inetAddress.getHostAddress();
            }
        }
	}

    public MrpJsBridge(Context context) {
        this.context = context;
        this.sounds = new HashMap<Integer, MediaPlayer>();
        this.sockets = new HashMap<Integer, SocketReader>();
    }

    @JavascriptInterface
    public void addHomeShortcut() {
        Log.i("js_app", "addHomeShortcut: ");
        LauncherShortCutsActivity.createShortcutForClass(context, "vmrp安卓版",
            BitmapFactory.decodeResource(context.getResources(), R.drawable.vmrp_icon),
            XlVmrpActivity.class);
    }

    @JavascriptInterface
    public void exitMrp() {
        // When the preference is unset, the default comes from the bundled boolean resource.
        if (getSharedPreferencesBoolean("xl_vmrp_mrp_exit", context.getResources().getBoolean(R.bool.default_mrp_exit_emu)) == true) {
            Log.i("js_app", "exitMrp");
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("LocalActionVmrp"));
        }
    }

    @JavascriptInterface
    public void exitXlVmrp() {
        Log.i("js_app", "exitXlVmrp: finish activity");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("LocalActionVmrp"));
    }

    @JavascriptInterface
    public int getAndroidVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public String getBgColor() {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        int xl_vmrp_bg_color = sp.getInt("xl_vmrp_bg_color", 1579032);
        // Formats the stored int as six hex digits, so the default 1579032 becomes "#181818".
        return String.format("#%06X", xl_vmrp_bg_color);
    }

    @JavascriptInterface
    public String getCpuAbi() {
        return android.os.Build.CPU_ABI;
    }

    @JavascriptInterface
    @TargetApi(android.os.Build.VERSION_CODES.FROYO)
    public String getFileList(String subPath) {
        File mrpDir = new File(XlVmrpActivity.vmrpLocalDir, "fs");
        File listDir = new File(mrpDir, subPath);
        try {
            // Rejects a subPath that escapes fs, e.g. "../x", by returning an empty list.
            if (!isWithinDir(mrpDir, listDir))
                return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        listDir.listFiles();

        StringBuffer ret = new StringBuffer();
        // Passing listDir as base makes every line relative to the requested folder.
        listFilesRecursive(listDir, ret, listDir);
        return ret.toString();
    }

    @JavascriptInterface
    public String getModel() {
	    return android.os.Build.MODEL;
	}

    @JavascriptInterface
    public String getScreenResolution() {
        return FileUtils.getScreenSize(context);
    }

    @JavascriptInterface
    public int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // own package not found: report 0
        }
        return versionCode;
    }

    @JavascriptInterface
    public String getVersionName() {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // own package not found: report null
        }
        return versionName;
    }

    @JavascriptInterface
    public void importFile() {
        Log.i("js_app", "importFile: ");
        Activity parentActivity = MainActivity.getActivity(context);
        if(parentActivity != null)
            parentActivity.runOnUiThread(() -> XlVmrpActivity.openMrpPicker(parentActivity));
        else
            js_toast("context is null");
    }

    @JavascriptInterface
    public boolean isAntiAlias() {
        return !getSharedPreferencesBoolean("xl_vmrp_display_image_sharp", true);
    }

    @JavascriptInterface
    public boolean isSoftKeyboardHidden() {
        return !getSharedPreferencesBoolean("xl_vmrp_show_keyboard", true);
    }

    @JavascriptInterface
    public boolean isUseLocalAudio() {
        return getSharedPreferencesBoolean("xl_vmrp_is_use_local_audio", true);
    }

    @JavascriptInterface
    public void js_showMenu() {
        Log.i("js_app", "showMenu: ");
        Activity parentActivity = MainActivity.getActivity(context);
        if(parentActivity != null)
            parentActivity.runOnUiThread(() -> XlVmrpActivity.showOptionsDialog(parentActivity));
        else
            js_toast("context is null");
    }

    @JavascriptInterface
    public void js_toast(String msg) {
        // Posts to the main looper so a toast can be shown from any calling thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
    }

    @JavascriptInterface
    public int mrc_closeNetwork() {
        return 0;
    }

    @JavascriptInterface
    public int mrc_closeSocket(int fd) {
        SocketReader r = sockets.get(fd);
        if(r != null) {
            // Clearing running alone would not wake a blocked read; closing the socket makes that
            // read throw and end the reader.
            r.running = false;
            new Thread(new SocketCloser(r)).start();
        }
        // Removing the key frees the id for mrc_socket even when it was only reserved.
        sockets.remove(fd);
        return 0;
    }

    @JavascriptInterface
    public int mrc_connect(int fd, int ip, int port, int flag) {
        String ipString;
        ipString = (ip >> 24 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 8
                & 0xff)
                + "." + (ip & 0xff);
        // connections to the 10.0.0.172:80 proxy go to a fixed server instead
        if(ipString.equals("10.0.0.172") && port == 80){
            int domain = mrc_getHostByName_block("proxy-host.example");
            ipString = (domain >> 24 & 0xff) + "." + (domain >> 16 & 0xff) + "." + (domain >> 8
                & 0xff) + "." + (domain & 0xff);
        }
        SocketConnector connector = new SocketConnector(ipString, port);
        Log.i("js_app", "mrc_connect: " + ipString + ":" + port);
        connector.start();
        try {
            // The calling thread waits here until the connect finishes or fails.
            connector.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A reader is registered even after a failed connect; its run then sets state -1, which
        // mrc_getSocketState reports.
        SocketReader r = new SocketReader(connector.socket);
        sockets.put(fd, r);
        r.start();
        return 2;
    }

    @JavascriptInterface
    public int mrc_getHostByName_block(String host) {
        HostResolver resolver = new HostResolver(host);
        resolver.start();
        try {
            resolver.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i("app", "mrc_getHostByName_block: " + host + " " + resolver.resolvedAddress);
        if(resolver.resolvedAddress != null) {
            String[] ipArray = resolver.resolvedAddress.split("\\.");
            int ret = Integer.parseInt(ipArray[0]) & 0xff;
            ret <<= 8;
            ret |= Integer.parseInt(ipArray[1]) & 0xff;
            ret <<= 8;
            ret |= Integer.parseInt(ipArray[2]) & 0xff;
            ret <<= 8;
            ret |= Integer.parseInt(ipArray[3]);

            Log.i("js_app", "ipToInt: " + ipArray  + " " + ret);
            return ret;
        }
        return -1;
    }

    @JavascriptInterface
    public int mrc_getSocketState(int mr_socket) {
        SocketReader reader = sockets.get(mr_socket);
        // -1 covers both an unknown id and one that is reserved but not connected.
        if (reader == null)
            return -1;

        Log.i("js_app", "mrc_getSocketState: " + reader.state);
        return reader.state;

    }

    @JavascriptInterface
    public int mrc_initNetwork(String profileName) {
        return 0;
    }

    @JavascriptInterface
    public String mrc_recv(int fd, int length) {
        SocketReader reader = sockets.get(fd);
        byte[] retData;
        if (reader == null)
            return null;

        reader.lock.lock();
        GrowableByteBuffer buffer =  reader.buffer;
        // With 10 bytes buffered and length 4, four bytes are returned and six kept; with 3
        // buffered, all 3 are returned.
        if(buffer.count > length){
            byte[] b = buffer.toByteArray();
            retData = new byte[length];
            System.arraycopy(b, 0, retData, 0, length);

            // shift buffer
            if (length <= buffer.count) {
                // Moves the bytes after the first length to the front of a fresh array of the same
                // capacity and lowers count by length.
                b = new byte[buffer.buffer.length];
                System.arraycopy(buffer.buffer, length, b, 0, buffer.buffer.length - length);
                buffer.buffer = b;
                buffer.count -= length;
            }

        }else if(buffer.count > 0) {
            retData = buffer.toByteArray();
            buffer.count = 0;
        }else{
            retData = new byte[0];
        }
        // Keeps available equal to the bytes still buffered, for mrc_recv_len.
        reader.available -= retData.length;
        reader.lock.unlock();

        String recvData;
        try {
            // Binary data is returned to the script as one line of Base64.
            recvData = new String(Base64.encode(retData, Base64.NO_WRAP), "UTF-8");
            Log.i("js_app", "mrc_recv: " + recvData);
            return recvData;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public int mrc_recv_len(int fd) {
        SocketReader reader = sockets.get(fd);
        if(reader == null)
            return -1;
        Log.i("js_app", "mrc_recv_len: " + (reader.state == -1 && reader.available == 0 ? -1 : reader.available));
        // Reports -1 only once the reader has stopped and its buffer is empty, so bytes received
        // before a close can still be read.
        return reader.state == -1 && reader.available == 0 ? -1 : reader.available;
    }

    @JavascriptInterface
    public int mrc_socket(int domain, int type) {
        int retCode = -1;
        // Hands out the lowest free id from 0 to 99 and reserves it with a null entry; returns -1
        // when all 100 are taken.
        for(int i = 0; i < 100; i++){
            if(!sockets.containsKey(i)) {
                retCode = i;
                sockets.put(i, null);
                break;
            }
        }
        return retCode;
    }

    @JavascriptInterface
    public int mrc_send(int fd, String text, int length) {
        // The script sends Base64; length bytes of the decoded data are written.
        byte[] buffer = android.util.Base64.decode(text, Base64.DEFAULT);
        SocketReader reader = sockets.get(fd);
        if (reader == null)
            return -1;
        // A connect that failed leaves socket null, so nothing is sent and 0 is returned.
        if(reader.socket == null)
            return 0;

        try {
            Log.i("js_app", "mrc_send: " + reader.socket.getInetAddress() + " " + new String(buffer, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SocketWriter writer = new SocketWriter(reader.socket, buffer, length);
        writer.start();
        try {
            writer.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // After join, this is length on success and 0 if the write failed.
        return writer.bytesSent;
    }

    @JavascriptInterface
    public void playSound(int id, String data, int type, int isPlayOnce) {
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            MediaPlayer mp = new MediaPlayer();
            // The decoded bytes go to a temporary file whose descriptor is passed to the player.
            File file = File.createTempFile("badao", ".mp3");
            file.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.close();
            FileInputStream fis = new FileInputStream(file);

            mp.setDataSource(fis.getFD());
            fis.close();
            mp.prepare();
            // The player loops when isPlayOnce is nonzero.
            mp.setLooping(isPlayOnce != 0);
            mp.start();
            // A sound already playing under the same id is replaced and its player released.
            MediaPlayer old = sounds.put(id, mp);
            if (old != null)
                old.release();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    @TargetApi(android.os.Build.VERSION_CODES.FROYO)
    public boolean saveFileToMythroad(String fileName, String data) {
        byte[] datas = android.util.Base64.decode(data, Base64.DEFAULT);
        File file = new File(XlVmrpActivity.vmrpLocalDir, "fs/mythroad");
        file.mkdirs();
        Throwable th;
        try {
            File target = new File(file, fileName);
            // Refuses names that resolve outside fs/mythroad, such as "../a".
            if (file == null || !isWithinDir(file, target))
                return false;
            try (FileOutputStream fout = new FileOutputStream(target)) {
                fout.write(datas);
            }
            return true;
        } catch (FileNotFoundException ex) {
            th = ex;
        } catch (IOException ex) {
            th = ex;
        }

        th.printStackTrace();
        return false;
    }

    @JavascriptInterface
    public void setShake(int dur) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        Boolean xl_vmrp_shake_set = sp.getBoolean("xl_vmrp_shake_set", true);
        if (xl_vmrp_shake_set == true) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // dur is passed straight to the vibrator in milliseconds, and only while the shake
            // preference is on (default true).
            v.vibrate(dur);
        }
    }

    @JavascriptInterface
    public void stopAllSound() {
        for (MediaPlayer mp : sounds.values()) {
            if (mp != null) {
                mp.stop();
                mp.release();
            }
        }
        // Clearing the map after releasing each player keeps released players from being reused.
        sounds.clear();
    }

    @JavascriptInterface
    public void stopSound(int id) {
        // Removing first means a second stop on the same id does nothing.
        MediaPlayer mp = sounds.remove(id);
        if (mp != null) {
            mp.stop();
            mp.release();
        }
    }
}
