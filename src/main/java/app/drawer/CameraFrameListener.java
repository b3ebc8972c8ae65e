package app.drawer;

import android.media.Image;
import android.media.ImageReader;

import app.actions.TwoArgTask;
import app.ui.RecoveryActivity;
import dev.dalsavik.herdr.ui.CameraActivity;
import dev.dalsavik.herdr.ui.QrScanActivity;

import java.nio.ByteBuffer;

/**
 * Mode 0 copies frame bytes for CameraActivity, and other modes decode frames for QrScanActivity.
 * The owner must be the matching activity type, or the cast throws.
 */
public final class CameraFrameListener implements ImageReader.OnImageAvailableListener {
    public final int mode;
    public final RecoveryActivity owner;

    public CameraFrameListener(RecoveryActivity recoveryActivity, int i) {
        this.mode = i;
        this.owner = recoveryActivity;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        RecoveryActivity recoveryActivity = this.owner;
        switch (this.mode) {
            case 0:
                int i = CameraActivity.DEFAULT_FLAGS;
                // acquireLatestImage skips older queued frames and returns null when none is
                // ready.
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    byte[] bArr;
                    try {
                        // Only plane 0 is read. Its bytes are copied because the buffer is tied to
                        // the Image, which is closed below.
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        bArr = new byte[buffer.remaining()];
                        buffer.get(bArr);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            image.close();
                        }
                    }
                    // Closed before posting, so the reader can hand out the next frame while the
                    // UI thread works.
                    image.close();
                    ((CameraActivity) recoveryActivity).runOnUiThread(new TwoArgTask(6, (CameraActivity) recoveryActivity, bArr));
                }
                break;
            default:
                QrScanActivity qrScanActivity = (QrScanActivity) recoveryActivity;
                int i2 = QrScanActivity.NONE;
                Image frame = imageReader.acquireLatestImage();
                if (frame != null) {
                    try {
                        // Decoding runs on this callback's thread while the frame is still open.
                        qrScanActivity.decodeImage(frame);
                    } catch (Throwable th) {
                        try {
                            throw th;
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
