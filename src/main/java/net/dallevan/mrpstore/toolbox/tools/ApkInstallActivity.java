/*
 * Exposes the installer library's InstallActivity under this app's package, adding nothing.
 */
package net.dallevan.mrpstore.toolbox.tools;

import app.installer.InstallActivity;

public class ApkInstallActivity extends InstallActivity {
}
