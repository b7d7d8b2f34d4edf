/*
 * Robolectric test of MrpIconActivity converting an AppId into an icon file name and back, using
 * the text field and the two buttons.
 */
package net.dallevan.mrpstore.Activity;

import static org.junit.Assert.assertEquals;

import net.dallevan.mrpstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MrpIconActivityTest {
    @Test
    public void appIdAndIconNameConvertBothWays() {
        MrpIconActivity activity = Robolectric.buildActivity(MrpIconActivity.class).setup().get();
        activity.inputEditText.setText("12345");
        activity.findViewById(R.id.btn_mrp_icon_by_app_id).performClick();
        assertEquals("C1P.png", activity.tv_name.getText().toString());

        // Name lookup ignores the leading folder and letter case: icons/c1p.PNG gives AppId 12345
        // and the name normalised to C1P.png.
        activity.inputEditText.setText("icons/c1p.PNG");
        activity.findViewById(R.id.btn_mrp_icon_by_name).performClick();
        assertEquals("12345", activity.tv_appid.getText().toString());
        assertEquals("C1P.png", activity.tv_name.getText().toString());

        // Above the int range: no AppId, so the load and save buttons ask for one.
        activity.inputEditText.setText("ZZZZZZZ");
        activity.findViewById(R.id.btn_mrp_icon_by_name).performClick();
        // The AppId field is cleared rather than left at 12345 from the previous lookup.
        assertEquals("", activity.tv_appid.getText().toString());
    }
}
