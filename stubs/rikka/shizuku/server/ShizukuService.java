/*
 * Stand-in for the Shizuku service: the privileged server process that the Shizuku manager app
 * (moe.shizuku.privileged.api) runs on a device as adb shell, which these machines lack. The real
 * client API (dev.rikka.shizuku:api, rikka.shizuku.Shizuku) is served and used as is; this class is
 * only the server side it talks to, in this process.
 *
 * Start:  ShizukuService service = ShizukuService.start(context);  ...  service.stop();
 *         (./start and StartApp: -Dshizuku=true)
 * start() hands the API this binder through Shizuku.onBinderReceived, as the manager app does through
 * ShizukuProvider; the API attaches (attachApplication) and its binder-received listeners fire.
 * requestPermission grants, as if the user tapped "allow". addUserService creates the named user
 * service class (the app's own ShellServiceImpl) in this process and hands its binder to the
 * connection, so its commands run on this machine. stop() plays the server's death: the API's
 * death recipient runs and its binder-dead listeners fire. Not started: the API has no binder, and
 * the screens take their "Shizuku not running" branches.
 */
package rikka.shizuku.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

public class ShizukuService extends IShizukuService.Stub {
    /** adb shell's uid, which the manager app's server runs as when started over adb. */
    public static final int SHELL_UID = 2000;

    private final List<DeathRecipient> deathRecipients = new ArrayList<>();
    private final Map<String, IBinder> userServices = new HashMap<>();
    private IShizukuApplication application;
    private boolean granted;

    public static ShizukuService start(Context context) {
        ShizukuService service = new ShizukuService();
        Shizuku.onBinderReceived(service, context.getPackageName());
        return service;
    }

    public void stop() {
        userServices.clear();
        for (DeathRecipient recipient : new ArrayList<>(deathRecipients)) {
            recipient.binderDied();
        }
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        deathRecipients.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return deathRecipients.remove(recipient);
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        reply.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, getSELinuxContext());
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        application.bindApplication(reply);
    }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        granted = true;
        Bundle reply = new Bundle();
        reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
        application.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    /**
     * One instance per class and process name, made on the first bind. The real server starts it in
     * a new process; here it lives in this one, so removing it never sends the user service its
     * destroy transaction (that calls System.exit).
     */
    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle args) throws RemoteException {
        ComponentName component = args.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
        String key = component.getClassName() + ":" + args.getString(ShizukuApiConstants.USER_SERVICE_ARG_PROCESS_NAME);
        IBinder binder = userServices.get(key);
        if (binder == null) {
            try {
                binder = (IBinder) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return -1;
            }
            userServices.put(key, binder);
        }
        connection.connected(binder);
        return 0;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle args) {
        ComponentName component = args.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
        userServices.remove(component.getClassName() + ":" + args.getString(ShizukuApiConstants.USER_SERVICE_ARG_PROCESS_NAME));
        return 0;
    }

    @Override
    public int getVersion() {
        return ShizukuApiConstants.SERVER_VERSION;
    }

    @Override
    public int getUid() {
        return SHELL_UID;
    }

    @Override
    public String getSELinuxContext() {
        return "u:r:shell:s0";
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    // What the app never calls: remote processes, system properties, the manager's own calls.
    @Override
    public int checkPermission(String permission) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void exit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPackageChanged(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isHidden(int uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
        throw new UnsupportedOperationException();
    }
}
