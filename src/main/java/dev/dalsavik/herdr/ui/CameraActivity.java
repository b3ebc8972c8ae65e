/*
 * Opens a camera on its own handler thread only when the button is tapped, captures a single still
 * into an ImageReader, and keeps the JPEG bytes in photo; once photo is set, the same button sends
 * instead of capturing. The device, session, reader and thread are fields shared by
 * openAndCapture, which fills them, and closeCamera, which releases them. closeCamera runs after a
 * frame arrives and whenever the screen pauses, so each capture opens the camera afresh. Camera
 * callbacks run on the camera thread and post their status messages to the UI thread.
 */
package dev.dalsavik.herdr.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.actions.ClickAction;
import app.drawer.CameraFrameListener;
import app.drawer.ViewFactory;
import app.drawer.HerdrActivity;
import app.terminal.Agent;
import dev.dalsavik.R;

/**
 * Takes one photo with the back camera (camera2 into a JPEG {@link ImageReader}, frames through
 * {@link CameraFrameListener} mode 0) and sends it to the agent this screen was opened for.
 */
public final class CameraActivity extends HerdrActivity {
    /**
     * Created for each capture in openAndCapture and quit in closeCamera; cameraHandler delivers
     * the reader, device and session callbacks on this thread.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    /**
     * JPEG bytes of the last frame; non-null switches capturePhoto from taking to sending, and
     * neither closeCamera nor sending clears it, so later taps send the same bytes again.
     */
    private byte[] photo;
    private ImageView preview;
    private TextView status;
    private TextView action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewFactory ui = new ViewFactory(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.scale(18), ui.scale(18), ui.scale(18), ui.scale(18));
        page.setBackgroundColor(getColor(R.color.bg));
        // A missing agent only changes the heading to "THE HERD"; sendPhoto is where a missing
        // agent stops the flow.
        Agent agent = findSession();
        page.addView(ui.createText(("PHOTO FOR " + (agent == null ? "THE HERD" : agent.name())).toUpperCase(java.util.Locale.ROOT),
                14, R.color.accent, 600, true));
        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        status = ui.createText("Point the camera and take the photo.", 16, R.color.text_secondary, 500, false);
        page.addView(status);
        action = ui.createPillButton("Take photo", R.color.accent, R.color.on_accent, 60, new ClickAction(2, this));
        page.addView(action);
        setContentView(page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only asks here; capturePhoto checks the permission again on each tap instead of relying
        // on this request.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onPause() {
        // Releases the camera before the screen leaves the foreground; a capture still in flight
        // is dropped, so the user has to tap again.
        closeCamera();
        super.onPause();
    }

    /** First tap takes the photo; once one is shown the same button sends it. */
    public void capturePhoto() {
        if (photo != null) {
            sendPhoto();
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            status.setText("The camera needs permission.");
            return;
        }
        status.setText("Taking the photo…");
        try {
            openAndCapture();
        } catch (CameraAccessException | RuntimeException error) {
            status.setText("The camera isn’t available.");
        }
    }

    /** A JPEG frame arrived (on the main thread). */
    public void onFrame(byte[] jpeg) {
        photo = jpeg;
        // The frame is complete, so the camera is released at once rather than kept running behind
        // the preview.
        closeCamera();
        preview.setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        status.setText("Send this photo?");
        action.setText("Send photo");
    }

    private void sendPhoto() {
        Agent agent = findSession();
        if (agent == null) {
            status.setText("This agent is gone.");
            return;
        }
        // Copied to a local so the background task holds these bytes even if photo is replaced
        // later.
        byte[] jpeg = photo;
        status.setText("Sending…");
        // The upload carries both the session's generation and its id; when the task finishes, the
        // receipt becomes a status line.
        runTask(client -> ((app.relay.SessionClient) client).sendPhoto(agent.generation, agent.sessionId, jpeg),
                receipt -> {
                    status.setText(HerdrActivity.describeOutcome((app.terminal.Receipt) receipt));
                    return kotlin.Unit.INSTANCE;
                });
    }

    @SuppressWarnings("MissingPermission")
    private void openAndCapture() throws CameraAccessException {
        CameraManager manager = getSystemService(CameraManager.class);
        String cameraId = null;
        // The first camera listed is the fallback and any back-facing one replaces it: with ids 0
        // front and 1 back the loop ends on 1, and with several back cameras the last one listed
        // wins.
        for (String id : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) cameraId = id;
        }
        if (cameraId == null) throw new IllegalStateException("no camera");
        cameraThread = new HandlerThread("camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        // 1280×960 JPEG with room for two images in the reader's queue; each open sends a single
        // still request.
        reader = ImageReader.newInstance(1280, 960, ImageFormat.JPEG, 2);
        reader.setOnImageAvailableListener(new CameraFrameListener(this, 0), cameraHandler);
        manager.openCamera(cameraId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice device) {
                camera = device;
                try {
                    // The reader's surface is the only output, so the session has no preview
                    // stream.
                    device.createCaptureSession(List.of(reader.getSurface()), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession captureSession) {
                            session = captureSession;
                            try {
                                CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                request.addTarget(reader.getSurface());
                                // One TEMPLATE_STILL_CAPTURE shot with no capture callback; the
                                // image reaches the activity only through the reader's listener.
                                captureSession.capture(request.build(), null, cameraHandler);
                            } catch (CameraAccessException | RuntimeException error) {
                                // This runs on the camera thread, so the status update is posted
                                // to the UI thread.
                                runOnUiThread(() -> status.setText("The camera isn’t available."));
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession captureSession) {
                            runOnUiThread(() -> status.setText("The camera isn’t available."));
                        }
                    }, cameraHandler);
                } catch (CameraAccessException | RuntimeException error) {
                    runOnUiThread(() -> status.setText("The camera isn’t available."));
                }
            }

            @Override
            public void onDisconnected(CameraDevice device) {
                device.close();
            }

            @Override
            public void onError(CameraDevice device, int error) {
                device.close();
                runOnUiThread(() -> status.setText("The camera isn’t available."));
            }
        }, cameraHandler);
    }

    /**
     * Closes in dependency order (session, device, reader, thread) and nulls each field, so a
     * second call or a call before any capture does nothing; quitSafely lets messages already due
     * run before the looper stops.
     */
    private void closeCamera() {
        if (session != null) session.close();
        session = null;
        if (camera != null) camera.close();
        camera = null;
        if (reader != null) reader.close();
        reader = null;
        if (cameraThread != null) cameraThread.quitSafely();
        cameraThread = null;
    }
}
