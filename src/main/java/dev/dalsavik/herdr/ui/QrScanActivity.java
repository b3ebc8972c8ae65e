/*
 * Shows a host-pairing screen with a live camera preview and reads QR codes from the camera
 * frames. onCreate builds the layout. onResume checks the camera permission, then calls openCamera
 * once the preview surface is ready, either directly or through a surface texture listener.
 * openCamera picks a camera and frame size and creates an ImageReader whose listener and camera
 * callbacks run on the background "qr" handler thread. decodeImage runs ZXing on a frame's luma
 * plane and, when PayloadParser accepts the text, sets scanDone and posts the text to the UI
 * thread. onPause releases the camera and reader, and onDestroy stops the thread.
 */
package dev.dalsavik.herdr.ui;

import kotlin.jvm.internal.Intrinsics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;

import com.google.zxing.common.HybridBinarizer;

import dev.dalsavik.R;

import com.google.zxing.MultiFormatReader;

import app.actions.TwoArgTask;

import app.links.PayloadParser;
import kotlin.ResultKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.drawer.CameraFrameListener;
import app.drawer.CameraOpenCallback;
import app.drawer.PairClickListener;
import app.drawer.ScanOverlayView;
import app.drawer.ShowHintRunnable;
import app.drawer.SurfaceListener;
import app.drawer.ViewFactory;

import app.ui.BaseActivity;

import kotlin.Pair;
import kotlin.Result;

import kotlin.collections.MapsKt;

public final class QrScanActivity extends BaseActivity {
    /**
     * onRequestPermissionsResult compares against this value, so results from other permission
     * requests are ignored.
     */
    private static final int CAMERA_PERMISSION_REQ = 7301;
    /**
     * The thread is started in the constructor so its looper exists before the Handler is built on
     * it. It is quit in onDestroy and never restarted.
     */
    public final HandlerThread cameraThread;
    public final Handler cameraHandler;
    public final MultiFormatReader scanner;
    /**
     * This hint map goes into every decode call. TRY_HARDER makes ZXing spend more time per frame
     * in exchange for better detection.
     */
    public final Map decodeHints;
    public TextureView previewView;
    public CameraDevice cameraDevice;
    public ImageReader imageReader;
    /**
     * decodeImage writes this on the camera thread, and openCamera reads it, so it is volatile.
     * Nothing in this class sets it back to false, so after one accepted scan openCamera returns
     * early and every later frame is dropped.
     */
    public volatile boolean scanDone;
    /**
     * Limits the hint to the first decoded code that PayloadParser rejects.
     */
    public boolean hintShown;

    public QrScanActivity() {
        HandlerThread thread = new HandlerThread("qr");
        thread.start();
        cameraThread = thread;
        cameraHandler = new Handler(cameraThread.getLooper());
        scanner = new MultiFormatReader();
        decodeHints = MapsKt.mapOf(
            new Pair(DecodeHintType.TRY_HARDER, Boolean.TRUE));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        TextureView textureView = new TextureView(this);
        this.previewView = textureView;
        ViewFactory ui = new ViewFactory(this);
        LinearLayout root = new LinearLayout(this);
        // Orientation 1 is vertical, so the header, preview, text lines and button stack top to
        // bottom.
        root.setOrientation(1);
        root.setBackgroundColor(getColor(R.color.void_bg));
        root.setPadding(ui.scale(22), ui.scale(22), ui.scale(22), ui.scale(18));
        root.addView(ui.createLabelWithAside("Pair a host", "POINT THE CAMERA AT THE CODE", 26, 2130771976, 2130771973));
        // The listener goes on the last child, which is the header view added just above.
        root.getChildAt(root.getChildCount() - 1).setOnClickListener(new PairClickListener(this, 0));

        FrameLayout previewFrame = new FrameLayout(this);
        previewFrame.setBackground(ui.roundedBackground(R.color.void_panel, 32));
        previewFrame.setPadding(ui.scale(18), ui.scale(18), ui.scale(18), ui.scale(18));
        previewFrame.setClipToOutline(true);
        // previewView was assigned a few lines earlier. This check only matters if that assignment
        // is ever removed, and then it throws.
        TextureView preview = this.previewView;
        if (preview == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preview");
            throw null;
        }
        previewFrame.addView(preview, new FrameLayout.LayoutParams(-1, -1));

        Context context = previewFrame.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        ScanOverlayView overlay = new ScanOverlayView(
                context,
                ui.scale(32),
                ui.scale(4),
                getColor(R.color.void_accent));
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(-1, -1);
        overlayParams.setMargins(ui.scale(36), ui.scale(18), ui.scale(36), ui.scale(18));
        previewFrame.addView(overlay, overlayParams);

        // A height of 0 with weight 1 gives the preview frame all the vertical space left over
        // after the other rows.
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        frameParams.topMargin = ui.scale(16);
        root.addView(previewFrame, frameParams);

        // hint block: instruction line, then the command to run on the host
        TextView instructionText = ui.createText("ON THE COMPUTER RUNNING HERDR", 13, R.color.void_fog_purple, 600, true);
        LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(-2, -2);
        instructionParams.topMargin = ui.scale(20);
        root.addView(instructionText, instructionParams);

        TextView commandText = ViewFactory.createTextWithDefaults(ui, "herdr-bridge enroll --qr --tailscale", 14, R.color.void_text, 0, true, 8);
        commandText.setLetterSpacing(0.0f);
        LinearLayout.LayoutParams commandParams = new LinearLayout.LayoutParams(-2, -2);
        commandParams.topMargin = ui.scale(6);
        root.addView(commandText, commandParams);

        TextView manualButton = ui.createPillButton("Type the code instead", R.color.aether_surface, R.color.void_text, 56, new PairClickListener(this, 1));
        Drawable lockDrawable = getDrawable(R.drawable.ic_lock);
        Intrinsics.checkNotNull(lockDrawable);
        // mutate() gives this button its own drawable state, so the tint does not change other
        // uses of the same icon resource.
        Drawable mutatedLock = lockDrawable.mutate();
        mutatedLock.setTint(getColor(R.color.void_text));
        // Compound drawables are drawn at their own bounds, so the 22-scaled square must be set
        // here or the icon may not appear.
        mutatedLock.setBounds(0, 0, ui.scale(22), ui.scale(22));
        manualButton.setCompoundDrawablesRelative(mutatedLock, null, null, null);
        manualButton.setCompoundDrawablePadding(ui.scale(10));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
        buttonParams.topMargin = ui.scale(14);
        root.addView(manualButton, buttonParams);

        setContentView(root);
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages already queued on the camera thread finish before its looper
        // stops.
        this.cameraThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The return skips the camera path. The permission dialog pauses the activity, so if
        // access is granted, the next onResume gets past this check.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQ);
            return;
        }
        TextureView preview = this.previewView;
        if (preview == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preview");
            throw null;
        }
        // If the surface already exists, the camera opens now. Otherwise TextureView calls the
        // listener set below once the surface becomes available.
        if (preview.isAvailable()) {
            openCamera();
        } else {
            TextureView pending = this.previewView;
            if (pending == null) {
                Intrinsics.throwUninitializedPropertyAccessException("preview");
                throw null;
            }
            pending.setSurfaceTextureListener(new SurfaceListener(this, 1));
        }
    }

    @Override
    public void onPause() {
        // Closing in onPause frees the camera while the screen is hidden. Nulling the field
        // matters because openCamera returns early while cameraDevice is non-null.
        CameraDevice cameraDevice = this.cameraDevice;
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        this.cameraDevice = null;
        ImageReader imageReader = this.imageReader;
        if (imageReader != null) {
            imageReader.close();
        }
        this.imageReader = null;
        super.onPause();
    }

    @android.annotation.SuppressLint("MissingPermission")
    public final void openCamera() {
        try {
            // Prevents a second open while a device is held, and prevents reopening after a
            // successful scan.
            if (this.cameraDevice != null || this.scanDone) {
                return;
            }
            CameraManager cameraManager = getSystemService(CameraManager.class);
            String[] cameraIdList = cameraManager.getCameraIdList();
            Intrinsics.checkNotNullExpressionValue(cameraIdList, "getCameraIdList(...)");

            // prefer the back-facing camera, else the first one listed
            String chosenId = null;
            for (String id : cameraIdList) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    chosenId = id;
                    break;
                }
            }
            if (chosenId == null) {
                // The list is fetched again. If it is empty there is no camera at all, so the
                // screen shows a toast and closes.
                String[] allIds = cameraManager.getCameraIdList();
                chosenId = allIds.length == 0 ? null : allIds[0];
                if (chosenId == null) {
                    showToast("No camera found");
                    finish();
                    return;
                }
            }

            StreamConfigurationMap configMap = cameraManager.getCameraCharacteristics(chosenId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // A missing configuration map or no YUV sizes gives an empty array, which leads to the
            // 640x480 fallback below.
            Size[] sizes = configMap != null ? configMap.getOutputSizes(ImageFormat.YUV_420_888) : null;
            if (sizes == null) {
                sizes = new Size[0];
            }
            List<Size> small = new ArrayList<>();
            for (Size s : sizes) {
                // For example, with 1920x1080, 1280x720 and 640x480 offered, only the last two
                // pass. 1280x720 has area 921600, which beats 307200, so it is chosen.
                if (s.getWidth() <= 1280 && s.getHeight() <= 960) {
                    small.add(s);
                }
            }
            // largest frame by area within the 1280x960 limit
            Size chosenSize = null;
            int bestArea = 0;
            for (Size candidate : small) {
                int area = candidate.getWidth() * candidate.getHeight();
                if (chosenSize == null || bestArea < area) {
                    chosenSize = candidate;
                    bestArea = area;
                }
            }
            // If no size fits the limit, the first listed size is used. If none is listed, 640x480
            // is used.
            if (chosenSize == null) {
                Size size = sizes.length != 0 ? sizes[0] : null;
                chosenSize = size == null ? new Size(640, 480) : size;
            }
            // At most two images can be held at once. Frames must be released before new ones can
            // be acquired.
            ImageReader reader = ImageReader.newInstance(chosenSize.getWidth(), chosenSize.getHeight(), ImageFormat.YUV_420_888, 2);
            this.imageReader = reader;
            reader.setOnImageAvailableListener(new CameraFrameListener(this, 1), this.cameraHandler);
            // Both the open callback and the frame listener run on cameraHandler. The callback
            // receives the chosen size and the reader.
            cameraManager.openCamera(chosenId, new CameraOpenCallback(this, chosenSize, reader), this.cameraHandler);
        } catch (CameraAccessException e) {
            // CameraAccessException is rethrown unchecked rather than handled.
            throw sneakyThrow(e);
        }
    }

    public final void decodeImage(android.media.Image cameraImage) {
        Object rawResult;
        // Stops work on frames that arrive after a code has been accepted.
        if (this.scanDone) {
            return;
        }
        // the Y plane alone is enough for QR decoding
        android.media.Image.Plane luma = cameraImage.getPlanes()[0];
        // Copies everything remaining in the Y plane buffer, including any padding at the end of
        // each row.
        byte[] yData = new byte[luma.getBuffer().remaining()];
        luma.getBuffer().get(yData);
        // The data width is the row stride because each row may be padded. The crop starts at 0,0
        // and uses the image width. For example, width 1280 with stride 1344 reads 1344-byte rows
        // but decodes only the first 1280 bytes of each.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yData, luma.getRowStride(), cameraImage.getHeight(), 0, 0, cameraImage.getWidth(), cameraImage.getHeight(), false);
        try {
            // Any throwable, including the exception ZXing raises when a frame holds no code,
            // becomes a Result failure. The failure then turns into null, and the frame is
            // skipped.
            rawResult = this.scanner.decode(new BinaryBitmap(new HybridBinarizer(source)), this.decodeHints).getText();
        } catch (Throwable t) {
            rawResult = ResultKt.createFailure(t);
        }
        if (rawResult instanceof Result.Failure) {
            rawResult = null;
        }
        String text = (String) rawResult;
        if (text == null) {
            return;
        }
        // A code that decodes but that PayloadParser rejects only shows the hint once. Scanning
        // continues on later frames.
        if (PayloadParser.parse(text) == null) {
            if (!this.hintShown) {
                this.hintShown = true;
                runOnUiThread(new ShowHintRunnable(this, 1));
                return;
            }
            return;
        }
        // The flag is set before posting, so frames already in flight return at the check above
        // instead of posting again.
        this.scanDone = true;
        runOnUiThread(new TwoArgTask(8, this, text));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "results");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQ) {
            // An empty result array, as when the request is cancelled, is treated the same as a
            // denial.
            Integer firstResult = grantResults.length == 0 ? null : grantResults[0];
            if (firstResult == null || firstResult != PackageManager.PERMISSION_GRANTED) {
                showToast("Camera access is needed to scan. You can still type the URL and code.");
                // Result code 1 takes setup to typing the address and code, as the toast says.
                setResult(1);
                finish();
            }
        }
    }

    // rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // sees the method end.
        throw (T) thrown;
    }
}
