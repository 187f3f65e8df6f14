/*
 * Robolectric tests that drive InitActivity's buttons against the folder tree kept by
 * dropboxRule.standIn. They cover signing in and out, listing folders for record and album,
 * creating and deleting folders, and a failed listing. Each test marks the EULA agreed first so no
 * EULA dialog covers the screen, and most begin signed in by storing a token before launch.
 * Dropbox work runs off the main thread, so tests poll with TestSupport.waitFor for the dialog or
 * toast that ends each job instead of asserting right after a click.
 */
package kr.pe.meinside.cctvdropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.AuthActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import kr.pe.meinside.cctvdropbox.etc.DropboxClientFactory;
import kr.pe.meinside.cctvdropbox.etc.Settings;

@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {
    @Rule
    public TestSupport.DropboxRule dropboxRule = new TestSupport.DropboxRule();

    /**
     * Reads and writes the same stored values as the activity, so values saved here are seen at
     * launch and the activity's own writes can be asserted.
     */
    private final Settings settings = new Settings(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        settings.setEulaAgreed();
    }

    /**
     * Stores a token and makes each named folder at the root before launching. The activity
     * therefore starts signed in, and its folder dialogs list exactly these folders.
     */
    private InitActivity signedIn(String... folders) {
        settings.saveAuthToken("stored-token");
        for (String folder : folders) {
            dropboxRule.standIn.file("/" + folder).mkdirs();
        }
        return InitActivityTest.launch();
    }

    /** Taps the button and waits for the folder list that follows it. */
    private AlertDialog folderDialogAfterTapping(InitActivity activity, int button) {
        activity.findViewById(button).performClick();
        // While the list loads, the latest dialog is the progress dialog. Waiting for a shown
        // dialog that is not a ProgressDialog skips past it to the folder list.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Dropbox's side of the returning sign-in flow, for account 12345. */
    private static void returnFromSignIn(String token) {
        // Setting AuthActivity.result makes the next tap find a finished sign-in. The first test
        // expects the secret extra back as the stored token and the uid extra as the account name.
        AuthActivity.result = new Intent()
                .putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token)
                .putExtra(AuthActivity.EXTRA_UID, "12345");
    }

    private void waitForToast(String text) {
        // Polls until the latest toast shows exactly this text; the assert then reports a mismatch
        // if the wait returns without it.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInStartsDropboxFlowThenStoresTokenOnNextTap() {
        // No token is stored, so the first tap must start AuthActivity instead of listing folders,
        // and the deauthorize button stays hidden.
        InitActivity activity = InitActivityTest.launch();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_deauth).getVisibility());
        activity.findViewById(R.id.btn_show_album).performClick();
        Intent flow = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), flow.getComponent().getClassName());

        returnFromSignIn("new-token");
        // The second tap finds the sign-in result, stores token and account, and goes on to list
        // folders.
        folderDialogAfterTapping(activity, R.id.btn_show_album);
        assertEquals("new-token", settings.getAuthToken());
        assertEquals("12345", settings.getAccountName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_deauth).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.separator_deauth).getVisibility());
    }

    @Test
    public void signInAgainAfterDeauthorizeTakesTheNewToken() {
        dropboxRule.standIn.file("/door").mkdirs();
        InitActivity activity = InitActivityTest.launch();
        // Goes through sign in, list and deauthorize twice with different tokens. This checks that
        // the second sign-in stores and uses the newer token rather than the revoked one.
        for (String token : new String[]{"new-token", "newer-token"}) {
            activity.findViewById(R.id.btn_show_album).performClick();
            assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            returnFromSignIn(token);
            AlertDialog folders = folderDialogAfterTapping(activity, R.id.btn_show_album);
            assertArrayEquals(new CharSequence[]{"door"}, shadowOf(folders).getItems());
            folders.dismiss();
            assertEquals(token, settings.getAuthToken());

            activity.findViewById(R.id.btn_deauth).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idles the main looper so work posted by the confirm click runs before the button's
            // visibility is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, activity.findViewById(R.id.btn_deauth).getVisibility());
        }
    }

    @Test
    public void deauthorizeRevokesTokenAndClearsCredentials() throws Exception {
        // Saved up front so the test can see deauthorize clear it.
        settings.saveAccountName("12345");
        InitActivity activity = signedIn();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_deauth).getVisibility());
        activity.findViewById(R.id.btn_deauth).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForToast(activity.getString(R.string.str_deauthorized));
        assertNull(settings.getAuthToken());
        assertNull(settings.getAccountName());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_deauth).getVisibility());
        try {
            // After revoking, a call through the current client must fail with
            // InvalidAccessTokenException; any success falls through to the AssertionError.
            DropboxClientFactory.getClient().files().listFolder("");
            throw new AssertionError("the revoked token was taken");
        } catch (InvalidAccessTokenException expected) {
        }
    }

    @Test
    public void recordListsEveryPageOfFoldersAndOpensRecordScreen() throws Exception {
        // Granted and mounted up front so the record tap reaches the folder list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        InitActivity activity = signedIn("garage", "door", "yard");
        // A file at the root, which the folder list must leave out.
        dropboxRule.standIn.file("/notes.txt").createNewFile();

        AlertDialog folders = folderDialogAfterTapping(activity, R.id.btn_record);
        // The create-folder entry comes first, then the folders in the order door, garage, yard,
        // although they were made as garage, door, yard.
        assertArrayEquals(new CharSequence[]{activity.getString(R.string.str_create_new_folder), "door", "garage", "yard"},
                shadowOf(folders).getItems());
        // Item 2 is garage, because item 0 is the create-folder entry.
        shadowOf(folders).clickOnItem(2);
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("garage", record.getStringExtra(InitActivity.KEY_FOLDER_NAME));
    }

    @Test
    public void createFolderMakesItOnDropboxAndToasts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        InitActivity activity = signedIn();
        // Runs twice. The first creation of porch succeeds, the second fails because porch then
        // already exists, and each round waits for its own toast.
        for (String expected : new String[]{activity.getString(R.string.str_folder_creation_succeeded), activity.getString(R.string.str_folder_creation_failed)}) {
            shadowOf(folderDialogAfterTapping(activity, R.id.btn_record)).clickOnItem(0);
            Dialog newFolder = ShadowDialog.getLatestDialog();
            newFolder.findViewById(R.id.btn_create_new_folder).performClick();
            // Tapping create with an empty title leaves the dialog open.
            assertTrue(newFolder.isShowing());

            ((EditText) newFolder.findViewById(R.id.text_new_folder_title)).setText(" porch ");
            newFolder.findViewById(R.id.btn_create_new_folder).performClick();
            waitForToast(expected);
            assertTrue(dropboxRule.standIn.file("/porch").isDirectory());
            // Clears the toast so the second round waits for its own message rather than matching
            // the first.
            ShadowToast.reset();
        }
    }

    @Test
    public void deleteAlbumRemovesPickedFolderAfterConfirm() {
        InitActivity activity = signedIn("door", "garage");
        // Item 1 is garage, because the delete list has no create entry; door must survive.
        shadowOf(folderDialogAfterTapping(activity, R.id.btn_delete_album)).clickOnItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(activity.getString(R.string.str_folder_deletion_succeeded));
        assertFalse(dropboxRule.standIn.file("/garage").exists());
        assertTrue(dropboxRule.standIn.file("/door").exists());
    }

    @Test
    public void showAlbumOpensAlbumScreenForPickedFolder() {
        InitActivity activity = signedIn("door", "garage");
        // Item 1 is garage; the album screen must get that name as its folder extra.
        shadowOf(folderDialogAfterTapping(activity, R.id.btn_show_album)).clickOnItem(1);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordedListActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("garage", album.getStringExtra(InitActivity.KEY_FOLDER_NAME));
    }

    @Test
    public void failedListingToasts() {
        InitActivity activity = signedIn();
        // With the standIn stopped, the listing call fails, and that must end in the list-failed
        // toast.
        dropboxRule.standIn.stop();
        activity.findViewById(R.id.btn_show_album).performClick();
        waitForToast(activity.getString(R.string.str_folder_list_failed));
    }
}
