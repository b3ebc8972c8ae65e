/*
 * Hooks up the scanner's preview: the camera opens only once the TextureView's surface becomes
 * available, while size changes and frame updates are ignored.
 */
package app.drawer;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import dev.dalsavik.herdr.ui.QrScanActivity;

/** Opens the scanner's camera once the preview surface exists. */
public final class SurfaceListener implements TextureView.SurfaceTextureListener {
    private final QrScanActivity activity;
    private final int kind;

    public SurfaceListener(QrScanActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Opening waits for this callback because the preview needs a surface to draw into.
        activity.openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself after it is
        // destroyed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
