/*
 * Loads a list of picture files once at creation and pages through them, showing one decoded
 * bitmap at a time with a caption giving its position and file name. page is the only navigation
 * state; taps and volume keys both go through setPage, which keeps it in range and updates the
 * image and caption together.
 */
package dev.dalsavik.herdr.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import app.actions.ClickAction;
import app.drawer.PreviewSupplier;
import app.drawer.ViewFactory;
import app.drawer.HerdrActivity;
import dev.dalsavik.R;

/**
 * Shows the design mock-ups copied to the app's external "preview" folder (PNG files, by name);
 * a tap moves to the next one, the wheel moves either way.
 */
public final class DesignPreviewActivity extends HerdrActivity {
    /** Index of the picture shown. */
    public int page;
    private List<File> pictures = List.of();
    private ImageView image;
    private TextView caption;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewFactory ui = new ViewFactory(this);
        FrameLayout root = new FrameLayout(this);
        image = (ImageView) new PreviewSupplier(this, 0).invoke();
        image.setOnClickListener(new ClickAction(3, this));
        root.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        caption = ui.createText("", 13, R.color.text_secondary, 600, true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = ui.scale(10);
        root.addView(caption, params);
        setContentView(root);
        // The list is read after the views exist because setPage writes to both image and caption.
        pictures = (List<File>) new PreviewSupplier(this, 1).invoke();
        setPage(0);
    }

    @Override
    public boolean onVolumeKey(boolean up) {
        // Returning true consumes the key, so the volume does not change while browsing.
        setPage(page + (up ? 1 : -1));
        return true;
    }

    /** Shows picture {@code index}, wrapping around at either end. */
    public void setPage(int index) {
        if (pictures.isEmpty()) {
            // With nothing to show, page resets to 0 and the caption names the folder the files
            // belong in.
            page = 0;
            image.setImageDrawable(null);
            caption.setText("Copy PNG files to " + getExternalFilesDir("preview"));
            return;
        }
        // floorMod wraps both ways: with 5 pictures, index -1 gives 4 and index 5 gives 0.
        page = Math.floorMod(index, pictures.size());
        File file = pictures.get(page);
        image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        caption.setText((page + 1) + " / " + pictures.size() + " · " + file.getName());
    }
}
