/*
 * Base class for views that show a camera preview on their surface. Each constructor registers the
 * view as its own holder callback. surfaceChanged starts the preview of whatever camera a subclass
 * has put in the camera field, and surfaceDestroyed stops it, releases it and clears the field.
 * Callers take a single preview frame through setOneShotPreviewCallback, which works only while a
 * camera is open.
 */
package org.andlib.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.andlib.helpers.Logger;

/**
 * Surface view that shows a camera's preview.
 * Subclasses open the camera into {@link #camera} in surfaceCreated; this class starts the preview
 * when the surface is ready and stops it and releases the camera when the surface goes.
 */
public abstract class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.PictureCallback {
    /**
     * Null when no camera is open. Every method here checks it before use, and surfaceDestroyed
     * resets it so a later surface can open a new camera.
     */
    protected Camera camera = null;

    public CameraSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs after every size or format change, so the preview is started again on each change.
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            // release frees the camera hardware. The field is cleared right after so that no
            // method here touches the released object.
            camera.release();
            camera = null;
        }
    }

    /**
     * Hands the callback to the open camera for its next preview frame.
     *
     * @param callback
     * @return false when no camera is open
     */
    public boolean setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        // Without an open camera there is nothing to pass the callback to, so the call logs and
        // reports false.
        if (camera == null) {
            Logger.e("no camera is open");
            return false;
        }
        camera.setOneShotPreviewCallback(callback);
        return true;
    }
}
