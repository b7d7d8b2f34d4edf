package net.dallevan.mrpstore;

import java.security.Permission;

/**
 * The Application of every Robolectric test and run (Robolectric takes "Test" + the manifest's application class when
 * it exists): MyApplication itself, plus a guard that turns System.exit from app code (CrashHandler, the default
 * uncaught-exception handler from MyApplication on; LocalTbsCoreActivity.restartApp) into a SecurityException, so
 * tests and runs reach those paths without ending the test JVM. Surefire's own exits still go through.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkPermission(Permission perm, Object context) {
                }

                @Override
                public void checkExit(int status) {
                    for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                        if (frame.getClassName().startsWith("org.apache.maven.surefire.")) {
                            return;
                        }
                    }
                    throw new SecurityException("System.exit(" + status + ") under test");
                }
            });
        }
    }
}
