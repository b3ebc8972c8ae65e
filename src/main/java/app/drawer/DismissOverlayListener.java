package app.drawer;

import android.view.View;
import android.widget.FrameLayout;

public final class DismissOverlayListener implements View.OnClickListener {
    public final FrameLayout container;
    public final FrameLayout overlay;
    public final HerdrActivity host;

    public DismissOverlayListener(FrameLayout frameLayout, FrameLayout frameLayout2, HerdrActivity voiceActivity) {
        this.container = frameLayout;
        this.overlay = frameLayout2;
        this.host = voiceActivity;
    }

    @Override
    public final void onClick(View view) {
        this.container.removeView(this.overlay);
        // Clearing the reference marks that no overlay is showing. HerdScreenHandler checks this
        // field before adding a new scrim.
        this.host.scrimLayer = null;
    }
}
