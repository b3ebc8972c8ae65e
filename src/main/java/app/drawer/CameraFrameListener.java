/*
 * Image listener shared by two screens, with the path chosen by mode. Mode 0 copies the first
 * plane of the newest frame into a byte array and hands it to the camera activity on the UI
 * thread. Any other mode passes the newest frame to the QR scanner's decoder. In both paths the
 * Image is closed after use, including when reading or decoding throws.
 */
package app.drawer;

import android.media.Image;
import android.media.ImageReader;

import app.actions.TwoArgTask;
import app.ui.BaseActivity;
import dev.dalsavik.herdr.ui.CameraActivity;
import dev.dalsavik.herdr.ui.QrScanActivity;

import java.nio.ByteBuffer;

public final class CameraFrameListener implements ImageReader.OnImageAvailableListener {
    public final int mode;
    public final BaseActivity owner;

    public CameraFrameListener(BaseActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        switch (this.mode) {
            case 0:
                // acquireLatestImage gives null when no new frame is ready, and then nothing
                // happens.
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    byte[] bytes;
                    try {
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        // The bytes are copied out before close, since the plane buffer belongs to
                        // the Image and can't be read once it is closed.
                        bytes = new byte[buffer.remaining()];
                        buffer.get(bytes);
                    } catch (Throwable error) {
                        // Closes the image and then rethrows the original error, so a failed copy
                        // neither leaks the frame nor hides the cause.
                        try {
                            throw error;
                        } finally {
                            image.close();
                        }
                    }
                    image.close();
                    ((CameraActivity) owner).runOnUiThread(new TwoArgTask(6, (CameraActivity) owner, bytes));
                }
                break;
            default:
                // The owner must be a QrScanActivity on this path; any other type throws
                // ClassCastException.
                QrScanActivity qrScanActivity = (QrScanActivity) owner;
                Image frame = imageReader.acquireLatestImage();
                if (frame != null) {
                    try {
                        // The frame stays open while decoding and is closed only after decodeImage
                        // returns or throws.
                        qrScanActivity.decodeImage(frame);
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } finally {
                            frame.close();
                        }
                    }
                    frame.close();
                }
                break;
        }
    }
}
