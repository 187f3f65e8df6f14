package kr.pe.meinside.cctvdropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import kr.pe.meinside.cctvdropbox.etc.DropboxClientFactory;
import kr.pe.meinside.cctvdropbox.etc.FileUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordedListActivityTest {
    @Rule
    public TestSupport.DropboxRule dropboxRule = new TestSupport.DropboxRule();


    @Before
    public void setUp() throws Exception {
        DropboxClientFactory.init("stored-token");
    }

    @Test
    public void listsImagesWithThumbnailsAndOpensPickedOne() throws Exception {
        dropboxRule.standIn.file("/garage").mkdirs();
        for (String name : new String[]{"100.png", "200.png"}) {
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", dropboxRule.standIn.file("/garage/" + name));
        }

        // as on a device, the public Downloads folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtil.FILES_DIRPATH).getParentFile().getParentFile().toPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordedListActivity.class)
                .putExtra(InitActivity.KEY_FOLDER_NAME, "garage");
        // setup() takes the activity through create, start and resume, which is where the listing
        // starts.
        RecordedListActivity activity = Robolectric.buildActivity(RecordedListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_files);
        // With PAGE_SIZE 2, both files come on the first list_folder page with has_more false.
        // waitFor gives up silently after its rounds, so the assertions below report the failure.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        assertEquals(2, list.getChildCount());
        assertEquals("100.png", ((TextView) list.getChildAt(0).findViewById(R.id.text_file_name)).getText().toString());
        assertEquals("200.png", ((TextView) list.getChildAt(1).findViewById(R.id.text_file_name)).getText().toString());
        ImageView thumbnail = list.getChildAt(1).findViewById(R.id.image_thumbnail);
        TestSupport.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // The picked file is fetched off the main thread, so the intent only appears after the
        // looper has run its result.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals(RecordedListActivity.FILE_PROVIDER_AUTHORITY, view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Comparing with the stored file shows the shared URI serves exactly the downloaded bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(dropboxRule.standIn.file("/garage/200.png").toPath()), in.readAllBytes());
        }
    }
}
