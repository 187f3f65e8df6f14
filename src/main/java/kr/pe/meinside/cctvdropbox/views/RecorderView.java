/*
 * Camera preview surface that opens the back or front camera chosen in Settings when its surface
 * is created, rotates the preview and attaches it to the holder. The frame and picture callbacks
 * are empty, so the view only shows the preview. selectedCameraId is set by the selection loop
 * before setCameraDisplayOrientation reads it.
 */
package kr.pe.meinside.cctvdropbox.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import kr.pe.meinside.cctvdropbox.etc.Settings;

import org.andlib.helpers.Logger;
import org.andlib.ui.CameraSurfaceView;

/**
 * 사진 촬영용 surface view
 *
 */
public class RecorderView extends CameraSurfaceView {
    private int selectedCameraId;
    /**
     * Kept so Settings is read when the surface appears, not at construction.
     */
    private Context context;

    public RecorderView(Context context) {
        super(context);
        this.context = context;
    }

    public RecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.v("surfaceCreated");
        try {
            // 전면 카메라 사용 여부에 따라
            boolean useFrontCamera = (new Settings(this.context)).getUseFrontCamera();

            // 카메라 ID를 선정한다.
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            // If no camera faces the wanted way, the loop ends with selectedCameraId equal to
            // numberOfCameras, and the first camera is used instead.
            for (selectedCameraId = 0; selectedCameraId < numberOfCameras; selectedCameraId++) {
                Camera.getCameraInfo(selectedCameraId, info);
                if (useFrontCamera) {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        break;
                    }
                } else {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        break;
                    }
                }
            }
            if (selectedCameraId == numberOfCameras) {
                selectedCameraId = 0;
            }

            try {
                // Camera.open throws RuntimeException when the camera cannot be connected; it is
                // logged and no preview is attached.
                camera = Camera.open(selectedCameraId);

                setCameraDisplayOrientation();

                camera.setPreviewDisplay(holder);
            } catch (RuntimeException ex) {
                Logger.e(ex.toString());
            }
        } catch (Exception ex) {
            Logger.e(ex.toString());
        }
    }

    private void setCameraDisplayOrientation() {
        // Turning force-rotate on changes the base from 270 to 90, which turns the final
        // orientation by 180 degrees.
        int rotation = 270;
        if ((new Settings(this.context)).getForceRotateCamera()) {
            rotation = 90;
        }

        android.hardware.Camera.CameraInfo info = new Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(selectedCameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: front camera with orientation 270 and rotation 270 gives 540 % 360 = 180,
            // then (360 - 180) % 360 = 180.
            result = (info.orientation + rotation) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Example: orientation 90 gives (90 - 270 + 360) % 360 = 180, or 0 with force-rotate;
            // adding 360 keeps the value non-negative.
            result = (info.orientation - rotation + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
