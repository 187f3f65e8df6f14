/*
 * Robolectric tests of the parts of InitActivity that need no Dropbox. They cover the EULA on
 * first launch, the privacy policy dialog, the interval spinner and option boxes kept across
 * launches, deleting local images, permission-denied toasts and the banner ad. Each launch builds
 * a fresh activity through its whole start-up. Settings reads the same stored values the activity
 * saves, so a second launch shows whether they were restored. All tests except the EULA ones mark
 * the EULA agreed first so its dialog does not appear.
 */
package kr.pe.meinside.cctvdropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.pe.meinside.cctvdropbox.etc.FileUtil;
import kr.pe.meinside.cctvdropbox.etc.Settings;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
    private final Settings settings = new Settings(RuntimeEnvironment.getApplication());

    static InitActivity launch() {
        // setup() drives the activity through create, start and resume until it is visible. The
        // method is package-visible so DropboxJobsTest launches the same way.
        return Robolectric.buildActivity(InitActivity.class).setup().get();
    }

    @Test
    public void firstLaunchShowsTitleAndEulaUntilAgreed() {
        InitActivity activity = launch();
        assertEquals("CCTV Box - v1.0", activity.getTitle().toString());

        // On a first launch the EULA dialog is the latest one shown.
        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        eula.findViewById(R.id.eula_agree).performClick();
        assertFalse(eula.isShowing());
        assertTrue(settings.getEulaAgreedOrNot());

        // Reset so the check below sees only dialogs from the second launch; seeing none means the
        // agreement was kept.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void disagreeingToEulaFinishes() {
        InitActivity activity = launch();
        // Disagreeing must close the activity and leave the agreement unsaved.
        ShadowDialog.getLatestDialog().findViewById(R.id.eula_disagree).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(settings.getEulaAgreedOrNot());
    }

    @Test
    public void privacyPolicyOpensFromMenuAndCloses() {
        settings.setEulaAgreed();
        InitActivity activity = launch();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_privacy_policy));
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        policy.findViewById(R.id.privacy_policy_done).performClick();
        assertFalse(policy.isShowing());
    }

    @Test
    public void recordIntervalIsSavedAndRestored() {
        settings.setEulaAgreed();
        Spinner spinner = launch().findViewById(R.id.spinner_shot_time_interval);
        // With no saved choice, the spinner starts at position 1, whose entry is 10.
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("10", spinner.getSelectedItem().toString());
        spinner.setSelection(3);
        // The choice is stored after the selection rather than at once, so the test waits for
        // index 3. The seconds stored must then equal the number the entry shows.
        TestSupport.waitFor(() -> settings.getUploadGapIndex() == 3);
        assertEquals(Integer.parseInt(spinner.getSelectedItem().toString()), settings.getUploadGapSeconds());

        Spinner again = launch().findViewById(R.id.spinner_shot_time_interval);
        assertEquals(3, again.getSelectedItemPosition());
    }

    @Test
    public void optionsAreSavedAndRestoredAndHideImagesKeepsNoMedia() {
        settings.setEulaAgreed();
        // A front camera is reported so the front-camera box is enabled and can be checked.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        new File(FileUtil.FILES_DIRPATH).mkdirs();
        File noMedia = new File(FileUtil.FILES_DIRPATH, ".nomedia");
        // Every box starts unchecked, and one click each checks it.
        int[] ids = {R.id.check_keep_screen_on, R.id.check_keep_wifi_awake, R.id.check_use_front_camera,
                R.id.check_force_rotate_camera, R.id.check_force_rotate_image, R.id.check_hide_images};
        InitActivity activity = launch();
        for (int id : ids) {
            assertFalse(((CheckBox) activity.findViewById(id)).isChecked());
            activity.findViewById(id).performClick();
        }
        // Checking hide images creates .nomedia in the local folder; unchecking it later removes
        // the file and the setting.
        assertTrue(noMedia.exists());

        InitActivity again = launch();
        for (int id : ids) {
            assertTrue(((CheckBox) again.findViewById(id)).isChecked());
        }
        again.findViewById(R.id.check_hide_images).performClick();
        assertFalse(noMedia.exists());
        assertFalse(settings.getHideImages());
    }

    @Test
    public void frontCameraOptionIsDisabledWithoutFrontCamera() {
        settings.setEulaAgreed();
        // Even with the setting saved as true, a device without a front camera must show the box
        // disabled and unchecked.
        settings.saveUseFrontCamera(true);
        CheckBox check = launch().findViewById(R.id.check_use_front_camera);
        assertFalse(check.isEnabled());
        assertFalse(check.isChecked());
    }

    @Test
    public void deleteLocalFilesRemovesOnlyImagesAfterConfirm() throws Exception {
        settings.setEulaAgreed();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(FileUtil.FILES_DIRPATH);
        dir.mkdirs();
        // Two images, one with an upper-case extension, and a text file. Only the images must go,
        // so extensions are matched without regard to case.
        String[] names = {"1.png", "2.JPG", "note.txt"};
        for (String name : names) {
            new File(dir, name).createNewFile();
        }

        InitActivity activity = launch();
        activity.findViewById(R.id.btn_delete_local_files).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog's title names the folder that will be emptied.
        assertTrue(shadowOf(confirm).getTitle().toString().contains(FileUtil.FILES_DIRPATH));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String deleted = activity.getString(R.string.str_deleted_local_files);
        TestSupport.waitFor(() -> deleted.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(deleted, ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, names[0]).exists());
        assertFalse(new File(dir, names[1]).exists());
        assertTrue(new File(dir, names[2]).exists());
    }

    @Test
    public void deniedPermissionsToastTheirMessages() {
        settings.setEulaAgreed();
        InitActivity activity = launch();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // Calls the result callback directly with a denial, without a real request, once for each
        // request code.
        activity.onRequestPermissionsResult(InitActivity.PERMISSION_REQUEST_CODE_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, denied);
        assertEquals(activity.getString(R.string.toast_storage_permission_needed), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(InitActivity.PERMISSION_REQUEST_CODE_CAMERA, new String[]{Manifest.permission.CAMERA}, denied);
        assertEquals(activity.getString(R.string.toast_camera_permission_needed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannerGetsListenerAndLoads() {
        settings.setEulaAgreed();
        AdView ad = launch().findViewById(R.id.ad);
        // By the end of launch the banner has a listener and has started loading.
        assertNotNull(ad.getAdListener());
        assertTrue(ad.isLoading());
    }
}
