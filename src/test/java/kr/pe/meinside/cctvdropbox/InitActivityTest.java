package kr.pe.meinside.cctvdropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.Spinner;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kr.pe.meinside.cctvdropbox.etc.Settings;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
    private final Settings settings = new Settings(RuntimeEnvironment.getApplication());

    private InitActivity launch() {
        return Robolectric.buildActivity(InitActivity.class).setup().get();
    }

    @Test
    public void firstLaunchShowsTitleAndEulaUntilAgreed() {
        InitActivity activity = launch();
        assertEquals("CCTV Box - v1.0", activity.getTitle().toString());

        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        eula.findViewById(R.id.eula_agree).performClick();
        assertFalse(eula.isShowing());
        assertTrue(settings.getEulaAgreedOrNot());

        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
