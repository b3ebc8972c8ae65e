/*
 * Click handler for a full-screen overlay. It removes the overlay from its container and clears
 * the host's scrimLayer, so later code finds no overlay left to remove. HerdScreenHandler attaches
 * it to the scrim it builds.
 */
package app.drawer;

import android.view.View;
import android.widget.FrameLayout;

public final class DismissOverlayListener implements View.OnClickListener {
    public final FrameLayout container;
    public final FrameLayout overlay;
    public final HerdrActivity host;

    public DismissOverlayListener(FrameLayout container, FrameLayout overlay, HerdrActivity host) {
        this.container = container;
        this.overlay = overlay;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        this.container.removeView(this.overlay);
        this.host.scrimLayer = null;
    }
}
