/*
 * Captures camera preview frames at a fixed interval, turns each into a PNG stamped with the
 * current time, and uploads the PNGs one at a time to a Dropbox folder. Three timers drive this:
 * the record timer asks the RecorderView for a one-shot preview callback, the clock timer
 * refreshes the time label every second, and the send timer starts the oldest queued UploadTask
 * once the previous one has finished. Each frame arrives in onPreviewFrame, which queues an
 * UploadTask holding the raw bytes. The preview callback and the send timer's thread share the
 * task queue and lock on it. Screen and Wi-Fi locks follow onResume and onPause, and onDestroy
 * stops the timers and tasks.
 */
package kr.pe.meinside.cctvdropbox;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.v2.files.WriteMode;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import kr.pe.meinside.cctvdropbox.etc.DropboxClientFactory;
import kr.pe.meinside.cctvdropbox.etc.FileUtil;
import kr.pe.meinside.cctvdropbox.etc.Settings;
import kr.pe.meinside.cctvdropbox.views.RecorderView;

import org.andlib.helpers.Logger;
import org.andlib.helpers.image.ImageUtility;

/**
 * Main class for recording/sending photos
 *
 */
public class RecordActivity extends AppCompatActivity implements Camera.PreviewCallback {
    private RecorderView recorder = null;
    private Settings settings = null;
    private String folderName = null;
    private Handler handler = null;
    /**
     * Pending uploads, oldest first. uploadPhoto and the send timer lock on this list because they
     * run on different threads.
     */
    private ArrayList<UploadTask> taskQueue = null;
    /**
     * The task the send timer started last. A new task starts only when this is null or has set
     * isFinished.
     */
    private UploadTask currentTask = null;
    private TextView timeLabel = null;
    private Timer timeTimer = null, recordTimer = null, sendTimer = null; // to register timer
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Written by onPreviewFrame and read later by UploadTask in the background. A task therefore
     * uses the size reported most recently, not the size stored when it was queued.
     */
    private int previewWidth, previewHeight;

    /**
     * The first capture comes at 5 s and the first send check at 6 s, so the send loop starts
     * after a frame could already be queued. After that, the queue is checked every
     * SEND_GAP_SECONDS.
     */
    public static final int FIRST_RECORD_DELAY_SECONDS = 5;
    public static final int FIRST_SEND_DELAY_SECONDS = 6;
    public static final int SEND_GAP_SECONDS = 1;
    /**
     * uploadPhoto trims only when the size is above this limit. With 6 tasks queued, the head is
     * dropped and one is added, leaving 6, so the queue can hold TASK_COUNT_LIMIT + 1 tasks.
     */
    public static final int TASK_COUNT_LIMIT = 5;
    /**
     * Pixel offsets of the time overlay from the top-right corner of the frame.
     */
    public static final int TIME_LABEL_RIGHT_MARGIN = 15;
    public static final int TIME_LABEL_TOP_MARGIN = 15;
    /**
     * Used only inside the clock timer's runnable, which runs on the main thread through handler.
     */
    public static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

    /**
     * Shared by both drawBitmap calls in the overlay step, with bitmap filtering on.
     */
    private static Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.record);

        // log
        Logger.doNotLogUnlessDebuggable(getApplicationContext());

        settings = new Settings(this);
        // This folder name becomes the first path segment of every upload target.
        folderName = getIntent().getStringExtra(InitActivity.KEY_FOLDER_NAME);

        handler = new Handler();
        taskQueue = new ArrayList<>();

        recorder = (RecorderView) findViewById(R.id.camera);
        recorder.setDrawingCacheEnabled(true);

        timeLabel = (TextView) findViewById(R.id.label_current_time);

        // Runs before startAll so the local directory and the .nomedia state are in place before
        // any task writes a PNG.
        checkFilesDir();

        startAll();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @SuppressLint("Wakelock")
    @Override
    protected void onResume() {
        // The locks are created and acquired on every resume and released in onPause, so each
        // resume and pause pair balances.
        if (settings.getKeepScreen()) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cctvbox:recordwakelock");

            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }

        if (settings.getKeepWifi()) {
            WifiManager wfm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wfm.createWifiLock("Record Wifi Lock");

            if (wifiLock != null) {
                wifiLock.acquire();
            }
        }

        super.onResume();

        // The ad is requested again on each resume. A load failure is only logged.
        AdView adView = (AdView) findViewById(R.id.ad);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                Logger.e("ad failed to load: " + i);
            }

            @Override
            public void onAdClosed() {}

            @Override
            public void onAdLeftApplication() {}

            @Override
            public void onAdOpened() {}

            @Override
            public void onAdLoaded() {}
        });

        adView.loadAd(new AdRequest.Builder().build());
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // wake lock
        if (wakeLock != null) {
            wakeLock.release();
            // Nulled so that a later onPause without a fresh acquire does not release again.
            wakeLock = null;
        }

        // wifi lock
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }

        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        cancelAll();
        super.onDestroy();
    }

    /**
     * Timer callbacks run on the timers' own threads. The record and clock timers post to handler
     * so the camera view and the label are touched on the main thread. The send timer works
     * directly on its own thread.
     */
    private void startAll() {

        recordTimer = new Timer();
        recordTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // record photo
                        if (!recorder.setOneShotPreviewCallback(RecordActivity.this)) {
                            toastMessage(getString(R.string.str_camera_error));
                        }
                    }
                });
            }
        }, FIRST_RECORD_DELAY_SECONDS * 1000, settings.getUploadGapSeconds() * 1000);

        timeTimer = new Timer();
        timeTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // show time
                        timeLabel.setText(dateTimeFormat.format(Calendar.getInstance().getTime()));
                    }
                });
            }
        }, 0, 1 * 1000);

        sendTimer = new Timer();
        sendTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                synchronized (taskQueue) {
                    if (taskQueue.size() > 0) {
                        // The task is removed from the queue before execute, so no task is
                        // executed twice.
                        if (currentTask == null || currentTask.isFinished) {
                            // get an item from the queue
                            currentTask = taskQueue.remove(0);
                            currentTask.execute();
                        }
                    }
                }
            }
        }, FIRST_SEND_DELAY_SECONDS * 1000, SEND_GAP_SECONDS * 1000);
    }

    /**
     * cancel(true) marks each task cancelled. doInBackground checks isCancelled between stages and
     * returns early. Queued tasks are cancelled but stay in the list.
     */
    private void cancelAll() {
        Logger.v("canceling all timers and taskQueue");

        recordTimer.cancel();
        recordTimer = null;

        timeTimer.cancel();
        timeTimer = null;

        sendTimer.cancel();
        sendTimer = null;

        if (currentTask != null) {
            currentTask.cancel(true);
        }

        for (UploadTask task : taskQueue) {
            task.cancel(true);
        }
    }

    private void checkFilesDir() {
        // check files directory
        if (!new File(FileUtil.FILES_DIRPATH).exists()) {
            new File(FileUtil.FILES_DIRPATH).mkdirs();
        }

        // create or delete .nomedia file
        if (settings.getHideImages()) {
            FileUtil.createNoMediaFile();
        } else {
            FileUtil.deleteNoMediaFile();
        }
    }

    /**
     * Turns one raw NV21 preview frame into a timestamped PNG and uploads it. The bitmap fields
     * are recycled in doInBackground's finally block.
     */
    private class UploadTask extends AsyncTask<Void, Void, Void> {
        private byte[] data = null;

        private boolean isFinished;

        // bitmaps
        private Bitmap bitmap = null, timeBitmap = null, overlayedBitmap = null;

        UploadTask(byte[] data) {
            this.data = data;

            // The time label is captured later, on the main thread. If timeBitmap is still null
            // when the overlay is drawn, the exception is caught and shown as a toast.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    timeBitmap = ImageUtility.captureViewToBitmap(timeLabel);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            // Cleared here and set again in onPostExecute or onCancelled. Until then the send
            // timer does not start another task.
            isFinished = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // create a temporary file to upload
            String path = FileUtil.FILES_DIRPATH + File.separator + System.currentTimeMillis() + ".png";
            try {
                if (isCancelled()) {
                    return null;
                }

                // One int per pixel. For example, 640x480 gives 307,200 ints.
                int[] rgb = new int[previewWidth * previewHeight];
                decodeYUV420SP(rgb, data, previewWidth, previewHeight);
                bitmap = Bitmap.createBitmap(rgb, previewWidth, previewHeight, Bitmap.Config.RGB_565);

                // rotate image
                if (new Settings(RecordActivity.this).getForceRotateImage()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(180);

                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, previewWidth, previewHeight, matrix, true);
                }

                if (isCancelled()) {
                    return null;
                }

                // overlay recorded image and time
                {
                    overlayedBitmap = Bitmap.createBitmap(previewWidth, previewHeight, bitmap.getConfig());
                    Canvas canvas = new Canvas(overlayedBitmap);
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                    // The label's x position is width − labelWidth − 15. For example, a 640-wide
                    // frame with a 200-wide label gives x = 425, y = 15.
                    canvas.drawBitmap(timeBitmap, previewWidth - timeBitmap.getWidth() - TIME_LABEL_RIGHT_MARGIN, TIME_LABEL_TOP_MARGIN, paint);
                }

                if (isCancelled()) {
                    return null;
                }

                boolean isSucceeded = true;

                // The stream is closed before the file is read back for upload.
                try (FileOutputStream fo = new FileOutputStream(new File(path))) {
                    isSucceeded = overlayedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
                }

                // The PNG is left in the local directory whether or not the upload happens.
                if (isSucceeded) {
                    if (isCancelled()) {
                        return null;
                    }

                    File file = new File(path);
                    try (FileInputStream fi = new FileInputStream(file)) {
                        String remoteFilePath = "/" + folderName + "/" + file.getName();
                        Logger.v("uploading to: " + remoteFilePath);
                        // OVERWRITE means a remote file with the same name is replaced.
                        DropboxClientFactory.getClient().files().uploadBuilder(remoteFilePath)
                                .withMode(WriteMode.OVERWRITE)
                                .uploadAndFinish(fi);
                    } catch (final IOException e) {
                        final String ioExceptionStr = e.toString();
                        // Toasts must be shown on the main thread, so the message is posted
                        // through handler.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                toastMessage(ioExceptionStr);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                final String exceptionStr = e.toString();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        toastMessage(exceptionStr);
                    }
                });
            } finally {
                // recycle bitmaps
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
                if (timeBitmap != null && !timeBitmap.isRecycled()) {
                    timeBitmap.recycle();
                    timeBitmap = null;
                }
                if (overlayedBitmap != null && !overlayedBitmap.isRecycled()) {
                    overlayedBitmap.recycle();
                    overlayedBitmap = null;
                }
            }

            // Available Memory
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);

            // The figure divides availMem bytes by 1000, so "KB" here means thousands of bytes.
            Logger.v(String.format("available memory: %.1f KB", mi.availMem / 1000.0f));

            return null;
        }

        @Override
        protected void onCancelled() {
            // Both end paths set isFinished so the send timer can move on to the next task.
            isFinished = true;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isFinished = true;
        }
    }


    private void uploadPhoto(byte[] data) {
        synchronized (taskQueue) {
            // too many tasks in queue, remove head
            if (taskQueue.size() > TASK_COUNT_LIMIT) {
                Logger.v("reached task count limit: " + TASK_COUNT_LIMIT + ", removing head");
                taskQueue.remove(0);
            }

            // add a new task into the queue
            taskQueue.add(new UploadTask(data));
            Logger.v("task added to queue");
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        try {
            // Reads the preview size from the camera that delivered this frame before queuing it.
            // Any exception is logged only, and the frame is lost.
            synchronized (c) {
                Camera.Size size = c.getParameters().getPreviewSize();
                previewWidth = size.width;
                previewHeight = size.height;

                uploadPhoto(data);
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
    }

    /**
     * Converts YUV420 NV21 to ARGB pixels
     *
     * @param rgb         decoded pixels will be placed
     * @param yuv420sp    YUV420 data
     * @param width       image width
     * @param height      image height
     */
    private void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;

        int y1192, r, g, b, u = 0, v = 0;
        for (int j = 0, yp = 0; j < height; j++) {
            // Each pair of luma rows shares one chroma row of width bytes. For example, rows 0 and
            // 1 both start at frameSize.
            int uvp = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++, yp++) {
                int yval = yuv420sp[yp] & 0xff;
                // A new V,U pair is read on even columns and reused for the next odd column.
                if ((i & 1) == 0) {
                    v = (yuv420sp[uvp++] & 0xff) - 128;
                    u = (yuv420sp[uvp++] & 0xff) - 128;
                }

                int y1 = yval - 16;
                if (y1 < 0) y1 = 0;
                y1192 = 1192 * y1;

                r = (y1192 + 1634 * v);
                g = (y1192 - 833 * v - 400 * u);
                b = (y1192 + 2066 * u);

                if (r < 0) r = 0;
                else if (r > 262143) r = 262143;
                if (g < 0) g = 0;
                else if (g > 262143) g = 262143;
                if (b < 0) b = 0;
                else if (b > 262143) b = 262143;

                // Bits 10–17 of each clamped channel become its 8-bit value: r is shifted left 6
                // into the red byte, g right 2 into the green byte, and b right 10 into the blue
                // byte.
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    /**
     * Show toast message
     *
     * @param message message to show
     */
    private void toastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
