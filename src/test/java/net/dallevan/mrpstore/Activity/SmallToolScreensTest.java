/*
 * Robolectric tests that build three small tool screens through their real lifecycle and check
 * only what a user or the system would see. They look at text in views, toasts, the activities
 * each screen starts and the permissions it asks for. The key-test screen gets one key event and
 * one close-system-dialogs broadcast. The gift screen is clicked twice, before and after
 * unresolvable starts are made to throw. The dial-code permission screen's dialog buttons are
 * pressed one by one, ending with its cancel button.
 */
package net.dallevan.mrpstore.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import net.dallevan.mrpstore.R;
import net.dallevan.web.WebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The toolbox's key test, gift and dial-code permission screens. */
@RunWith(RobolectricTestRunner.class)
public class SmallToolScreensTest {

    /**
     * Runs whatever is queued on the main looper; broadcasts and dialog dismissals are posted
     * there rather than run inline, so assertions after them need this call first.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keyTestShowsTheKeyNameAndCode() {
        KeyBoardTestActivity activity = Robolectric.buildActivity(KeyBoardTestActivity.class).setup().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        // The platform's name without its KEYCODE_ prefix ("5" on a device; Robolectric's table gives "12").
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_5).replace("KEYCODE_", ""),
                ((TextView) activity.findViewById(R.id.keyName)).getText().toString());
        // The code view shows the numeric key code, and KEYCODE_5 is 12.
        assertEquals("12", ((TextView) activity.findViewById(R.id.keyCode)).getText().toString());

        // The home key is seen only through the close-system-dialogs broadcast.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // The receiver registered by the activity only gets the broadcast once the main looper is
        // drained.
        idle();
        assertEquals(String.valueOf(KeyEvent.KEYCODE_HOME), ((TextView) activity.findViewById(R.id.keyCode)).getText().toString());
        assertEquals("Home键按下", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void giftOpensThePaymentAppElseTheShopPage() {
        GiftActivity activity = Robolectric.buildActivity(GiftActivity.class).setup().get();
        activity.findViewById(R.id.gift_alipay).performClick();
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so the
        // second click below is checked against its own start only.
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.eg.android.AlipayGphone", pay.getPackage());
        assertEquals("alipayqr", pay.getScheme());

        // Without the payment app the start throws; the shop page opens in the in-app browser.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, startActivity throws when no installed activity resolves the
        // intent, and here nothing claims the payment package, so the second click takes the
        // fallback path.
        activity.findViewById(R.id.gift_alipay).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), shop.getComponent().getClassName());
        // The shop address travels in the "URL" extra of an explicit intent to the in-app browser.
        assertEquals("https://shop.example/pay/", shop.getStringExtra("URL"));
        assertEquals("未检测到支付宝，请尝试用其他手机扫码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receiverPermissionButtonsOpenTheirSettingsAndCancelCloses() {
        ReceiverPermissionActivity activity = Robolectric.buildActivity(ReceiverPermissionActivity.class).setup().get();
        // The activity shows its dialog during setup, so the latest dialog is the permission
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A package: URI for this app's own package, the data every app-details settings intent
        // below is expected to carry.
        Uri app = Uri.fromParts("package", activity.getPackageName(), null);

        // No vendor auto-start screen is known: the app details page is the fallback.
        dialog.findViewById(R.id.dialog_receiver_button_boot).performClick();
        assertEquals("兼容方案", ShadowToast.getTextOfLatestToast());
        Intent boot = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, boot.getAction());
        assertEquals(app, boot.getData());

        dialog.findViewById(R.id.dialog_receiver_button_open_display).performClick();
        // The display-over-apps button also lands on this app's details page.
        assertEquals(app, shadowOf(activity).getNextStartedActivity().getData());

        dialog.findViewById(R.id.dialog_receiver_button_system_alert_window).performClick();
        // The floating-window button opens the system overlay-permission screen instead.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        dialog.findViewById(R.id.dialog_receiver_button_call).performClick();
        // Robolectric records the runtime permission request without granting it, so only the
        // requested names can be checked.
        assertArrayEquals(new String[]{"android.permission.PROCESS_OUTGOING_CALLS"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // button2 is the dialog's negative button; the activity finishes only after the posted
        // dismissal runs, hence the idle before the check.
        dialog.findViewById(android.R.id.button2).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
