/*
 * Robolectric tests of RecordActivity with native graphics, so the saved frames are real PNGs that
 * ImageIO can read back. record() starts the activity for folder garage and, when asked, calls the
 * RecorderView's surface callbacks by hand. It then reads the camera field of CameraSurfaceView by
 * reflection. Frames are fed as NV21 bytes through the shadow camera's preview callback once the
 * first record delay has passed. Each test checks what lands in /garage under dropboxRule.standIn,
 * reading colours with isRed. Cameras are added per test with addCamera before the activity opens
 * one, and tearDown takes down any running activity.
 */
package kr.pe.meinside.cctvdropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.andlib.ui.CameraSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import kr.pe.meinside.cctvdropbox.etc.DropboxClientFactory;
import kr.pe.meinside.cctvdropbox.etc.FileUtil;
import kr.pe.meinside.cctvdropbox.etc.Settings;
import kr.pe.meinside.cctvdropbox.views.RecorderView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordActivityTest {
    /**
     * The size the surface is given and the frames are built for; uploaded images must be WIDTH
     * wide.
     */
    private static final int WIDTH = 640, HEIGHT = 480;

    @Rule
    public TestSupport.DropboxRule dropboxRule = new TestSupport.DropboxRule();

    private final Settings settings = new Settings(RuntimeEnvironment.getApplication());
    private ActivityController<RecordActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A Dropbox client is set up before the activity starts, so uploads have one to use.
        DropboxClientFactory.init("stored-token");
    }

    @After
    public void tearDown() {
        // Null when a test has already taken its activity down and cleared the field, as the
        // facing test does after each case.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // ShadowCamera reports the cameras added this way to the activity, which picks among them
        // by facing.
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Starts the record screen as InitActivity does, and creates its surface as the device would. */
    private Camera record(boolean createSurface) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
                .putExtra(InitActivity.KEY_FOLDER_NAME, "garage");
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        RecorderView recorder = controller.get().findViewById(R.id.camera);
        if (createSurface) {
            // Robolectric makes no real surface, so the callbacks are called here in the device's
            // order: surfaceCreated opens the camera, and surfaceChanged starts the preview.
            recorder.surfaceCreated(recorder.getHolder());
            recorder.surfaceChanged(recorder.getHolder(), 0, WIDTH, HEIGHT);
        }
        // The field is protected in another package, so reflection is how the test reaches the
        // opened camera; it returns null if none was opened.
        Field camera = CameraSurfaceView.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(recorder);
    }

    /** NV21 frame: the top half with luma yTop, the bottom half with yBottom, one chroma u, v. */
    private static byte[] frame(int yTop, int yBottom, int u, int v) {
        // NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane:
        // 640*480 = 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        // Rows are 640 bytes, so the first 640*480/2 = 153600 luma bytes are the top 240 rows.
        Arrays.fill(data, 0, WIDTH * HEIGHT / 2, (byte) yTop);
        Arrays.fill(data, WIDTH * HEIGHT / 2, WIDTH * HEIGHT, (byte) yBottom);
        // NV21 puts V before U in each chroma pair, hence v at even offsets and u at odd ones.
        for (int i = WIDTH * HEIGHT; i < data.length; i += 2) {
            data[i] = (byte) v;
            data[i + 1] = (byte) u;
        }
        return data;
    }

    /** Delivers the frame once the first record delay has passed, then waits for its upload. */
    private BufferedImage deliverAndWaitForUpload(Camera camera, byte[] frame) throws Exception {
        long start = SystemClock.uptimeMillis();
        // Waits half a second past FIRST_RECORD_DELAY_SECONDS before the frame is handed over; a
        // delay of 3 would mean waiting until more than 3500 ms have passed.
        TestSupport.waitFor(() -> SystemClock.uptimeMillis() - start > RecordActivity.FIRST_RECORD_DELAY_SECONDS * 1000 + 500);
        shadowOf(camera).invokePreviewCallback(frame);
        File folder = dropboxRule.standIn.file("/garage");
        // The folder appears with the upload; waiting for a non-empty listing covers the folder
        // being missing as well as empty.
        TestSupport.waitFor(() -> folder.list() != null && folder.list().length > 0);

        File uploaded = folder.listFiles()[0];
        // Uploaded files are named by digits with .png, and the local copy with the same name must
        // match byte for byte.
        assertTrue(uploaded.getName().matches("\\d+\\.png"));
        File local = new File(FileUtil.FILES_DIRPATH, uploaded.getName());
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(uploaded.toPath()));
        // the saved file is closed once uploaded
        TestSupport.waitFor(() -> !isOpen(local));
        assertFalse(isOpen(local));
        return ImageIO.read(uploaded);
    }

    /** Whether this process holds the file open, by its open descriptors. */
    private static boolean isOpen(File file) {
        try {
            for (File fd : new File("/proc/self/fd").listFiles()) {
                if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Red above 200 and green and blue below 40, read from a packed RGB int.
     */
    private static boolean isRed(int rgb) {
        return (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 40 && (rgb & 0xff) < 40;
    }

    @Test
    public void recordsStampsSavesAndUploadsFrames() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        settings.saveKeepScreen(true);
        settings.saveKeepWifi(true);
        settings.saveHideImages(true);
        Camera camera = record(true);
        // With a surface created, the preview must be running, and each saved option must show its
        // effect: .nomedia, a held wake lock and one Wi-Fi lock.
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(new File(FileUtil.FILES_DIRPATH, ".nomedia").exists());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertFalse(((TextView) controller.get().findViewById(R.id.label_current_time)).getText().toString().isEmpty());
        AdView ad = controller.get().findViewById(R.id.ad);
        assertNotNull(ad.getAdListener());
        assertTrue(ad.isLoading());

        // One uniform frame; the bottom-left pixel, far from the time stamp, must come out red.
        BufferedImage image = deliverAndWaitForUpload(camera, frame(81, 81, 90, 240));
        assertEquals(WIDTH, image.getWidth());
        assertTrue(isRed(image.getRGB(10, HEIGHT - 10)));
        // the clock's stamp at the top right
        assertFalse(isRed(image.getRGB(WIDTH - RecordActivity.TIME_LABEL_RIGHT_MARGIN - 2, RecordActivity.TIME_LABEL_TOP_MARGIN + 2)));
        assertTrue(isRed(image.getRGB(WIDTH - 2, RecordActivity.TIME_LABEL_TOP_MARGIN + 2)));

        // Pausing must release the wake lock and the Wi-Fi lock; resume puts the activity back so
        // tearDown can pause it again.
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        controller.resume();
    }

    @Test
    public void previewTurnsPerCameraFacingAndForceRotateCamera() throws Exception {
        // {use front camera, force-rotate camera, expected display orientation}
        int[][] cases = {{0, 0, 180}, {0, 1, 0}, {1, 0, 0}, {1, 1, 180}};
        // Each case gets a fresh activity, taken down at the end of the loop so the next case
        // opens its camera anew.
        for (int[] c : cases) {
            // Robolectric's camera writes the display orientation into its info: set it anew
            addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
            settings.saveUseFrontCamera(c[0] == 1);
            settings.saveForceRotateCamera(c[1] == 1);
            Camera camera = record(true);
            // The camera opened is the front one, id 1, exactly when use front camera is set.
            assertEquals(c[0], ShadowCamera.getLastOpenedCameraId());
            assertEquals(c[2], shadowOf(camera).getDisplayOrientation());
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void opensTheOnlyCameraWhenNoneFacesTheSetWay() throws Exception {
        // Only a front camera exists while the setting asks for the back one, so id 0 must still
        // be opened and previewing.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Camera camera = record(true);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void forceRotateImageTurnsSavedFrame() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        settings.saveForceRotateImage(true);
        // white on top, black below; turned, the black half is on top
        BufferedImage image = deliverAndWaitForUpload(record(true), frame(235, 16, 128, 128));
        // The top left is black, since turning the frame moved the black lower half to the top.
        assertEquals(0, image.getRGB(10, 10) & 0xffffff);
        // Masking keeps the top 4 bits of each channel and sets the low 4, so any near-white pixel
        // passes; for example 0xfdfefc becomes 0xffffff.
        assertEquals(0xffffff, image.getRGB(10, HEIGHT - 10) & 0xf0f0f0 | 0x0f0f0f);
    }

    @Test
    public void missingCameraToastsError() throws Exception {
        // No camera was added and no surface was created, and the activity must then toast the
        // camera error.
        record(false);
        String error = controller.get().getString(R.string.str_camera_error);
        TestSupport.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }
}
