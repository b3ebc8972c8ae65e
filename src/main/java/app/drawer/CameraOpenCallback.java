/*
 * Handles the scanner camera's lifecycle. When the device opens it is stored on the activity, a
 * preview request aimed at both the on-screen texture and the ImageReader is built, and a capture
 * session repeats that request on the activity's camera handler. On disconnect or error the device
 * is closed and the activity's reference cleared. The session callbacks run on cameraHandler, so
 * hints are posted to the UI thread with runOnUiThread.
 */
package app.drawer;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import java.util.List;

import dev.dalsavik.herdr.ui.QrScanActivity;

/**
 * The scanner's camera opened: a repeating request feeds both the preview and the frame reader
 * (whose frames go to the QR decoder).
 */
public final class CameraOpenCallback extends CameraDevice.StateCallback {
    private final QrScanActivity activity;
    private final Size size;
    private final ImageReader reader;

    public CameraOpenCallback(QrScanActivity activity, Size size, ImageReader reader) {
        this.activity = activity;
        this.size = size;
        this.reader = reader;
    }

    @Override
    public void onOpened(CameraDevice camera) {
        // Stored before any setup, so the activity holds the device even when setup stops early.
        activity.cameraDevice = camera;
        try {
            SurfaceTexture texture = activity.previewView.getSurfaceTexture();
            // Without a texture there is nowhere to show the preview, so no session is created.
            if (texture == null) return;
            // The buffer is sized before the Surface is made from it, so the camera delivers
            // preview frames of the chosen size.
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface preview = new Surface(texture);
            Surface frames = reader.getSurface();
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(preview);
            request.addTarget(frames);
            // Each target added to the request must also be an output of the session, so the same
            // two surfaces are listed here.
            camera.createCaptureSession(List.of(preview, frames), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // No capture callback is given: frames are taken through the reader's
                        // surface, not from per-capture results.
                        session.setRepeatingRequest(request.build(), null, activity.cameraHandler);
                    } catch (CameraAccessException | IllegalStateException error) {
                        // Raised when the camera or session closed between configuration and this
                        // call.
                        activity.runOnUiThread(() -> activity.showHint("The camera stopped."));
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    activity.runOnUiThread(() -> activity.showHint("The camera isn’t available."));
                }
            }, activity.cameraHandler);
        } catch (CameraAccessException | IllegalStateException error) {
            activity.runOnUiThread(() -> activity.showHint("The camera isn’t available."));
        }
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
        // Closing releases the device, and clearing the field keeps the activity from using a dead
        // one.
        camera.close();
        activity.cameraDevice = null;
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        camera.close();
        activity.cameraDevice = null;
    }
}
