// Stand-in for a device: the phone's camera under Robolectric, which has no camera of its own. It
// registers a back camera with the camera service, makes a screen's preview surface available,
// and hands the apps' frame readers (ImageReader listeners, through ShadowCameraImageReader) a
// YUV_420_888 frame of what the camera "sees": a QR code drawn by zxing's encoder from a text.
// Only for tests and the start runner.
package stubs.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

/**
 * The camera stand-in. {@link #install} puts a back camera "0" on the device (call it once per
 * test, in the Robolectric environment); {@link #show(Activity, String)} points the camera at a QR
 * code: the screen's waiting preview surfaces become available (so the app opens the camera) and
 * every frame reader listening now gets one frame of the code.
 */
public final class CameraStandIn {
    /** Frame size: the 640×480 an app falls back to when the camera lists no sizes. */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    private static final Map<ImageReader, Object[]> listening = new LinkedHashMap<>();
    private static final Map<ImageReader, List<Image>> pending = new LinkedHashMap<>();

    private CameraStandIn() {
    }

    /** Adds the back camera "0" to the device's camera service and forgets earlier readers. */
    public static void install(Context context) {
        synchronized (CameraStandIn.class) {
            listening.clear();
            pending.clear();
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.LENS_FACING,
                CameraCharacteristics.LENS_FACING_BACK);
        ((ShadowCameraManager) Shadow.extract(context.getSystemService(CameraManager.class))).addCamera("0", characteristics);
    }

    /** Tilts (degrees) of the frames a held camera takes of the code, one after another. */
    private static final double[] TILTS = {0, 4, -5, 8};

    /**
     * The camera sees a QR code of text: preview surfaces of the screen become available, then each
     * listening reader gets the frames of a held camera (the code at a few small tilts; a still
     * capture gets the first). Returns how many readers got them.
     */
    public static int show(Activity screen, String text) {
        if (screen != null) makeSurfacesAvailable(screen.getWindow().getDecorView());
        List<Map.Entry<ImageReader, Object[]>> readers;
        synchronized (CameraStandIn.class) {
            readers = new ArrayList<>(listening.entrySet());
        }
        for (Map.Entry<ImageReader, Object[]> entry : readers) {
            ImageReader reader = entry.getKey();
            ImageReader.OnImageAvailableListener listener = (ImageReader.OnImageAvailableListener) entry.getValue()[0];
            Handler handler = (Handler) entry.getValue()[1];
            boolean still = reader.getImageFormat() == ImageFormat.JPEG;
            for (int i = 0; i < (still ? 1 : TILTS.length); i++) {
                byte[][] planes = qrFrame(text, TILTS[i]);
                synchronized (CameraStandIn.class) {
                    // A JPEG reader (a still capture) gets the same picture as one JPEG plane.
                    pending.computeIfAbsent(reader, r -> new ArrayList<>()).add(still ? new JpegFrame(jpeg(planes[0])) : new YuvFrame(planes));
                }
                Runnable deliver = () -> listener.onImageAvailable(reader);
                if (handler != null) handler.post(deliver); else deliver.run();
            }
        }
        return readers.size();
    }

    // ---- called by ShadowCameraImageReader ----

    static synchronized void listen(ImageReader reader, ImageReader.OnImageAvailableListener listener, Handler handler) {
        if (listener == null) listening.remove(reader); else listening.put(reader, new Object[] {listener, handler});
    }

    static synchronized Image take(ImageReader reader) {
        List<Image> frames = pending.get(reader);
        return frames == null || frames.isEmpty() ? null : frames.remove(0);
    }

    static synchronized void forget(ImageReader reader) {
        listening.remove(reader);
        pending.remove(reader);
    }

    // ---- frames ----

    /** A display's job: a TextureView still without a surface gets one, and its listener hears of it. */
    private static void makeSurfacesAvailable(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            if (texture.getSurfaceTexture() == null) {
                SurfaceTexture surface = new SurfaceTexture(false);
                texture.setSurfaceTexture(surface);
                if (texture.getSurfaceTextureListener() != null) {
                    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, WIDTH, HEIGHT);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) makeSurfacesAvailable(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Y, U and V planes of a WIDTH×HEIGHT frame: a black-on-white QR code of text, centred, tilted by degrees. */
    static byte[][] qrFrame(String text, double tilt) {
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] y = new byte[WIDTH * HEIGHT];
        double cos = Math.cos(Math.toRadians(tilt)), sin = Math.sin(Math.toRadians(tilt));
        for (int row = 0; row < HEIGHT; row++) {
            for (int col = 0; col < WIDTH; col++) {
                // The point of the code that this pixel sees, turned about the frame's centre.
                double dx = col - WIDTH / 2.0, dy = row - HEIGHT / 2.0;
                int x = (int) Math.floor(dx * cos - dy * sin + code.getWidth() / 2.0);
                int z = (int) Math.floor(dx * sin + dy * cos + code.getHeight() / 2.0);
                boolean dark = x >= 0 && z >= 0 && x < code.getWidth() && z < code.getHeight() && code.get(x, z);
                y[row * WIDTH + col] = (byte) (dark ? 16 : 235);
            }
        }
        byte[] u = new byte[WIDTH * HEIGHT / 4];
        byte[] v = new byte[WIDTH * HEIGHT / 4];
        java.util.Arrays.fill(u, (byte) 128);
        java.util.Arrays.fill(v, (byte) 128);
        return new byte[][] {y, u, v};
    }

    /** The luminance plane as a greyscale WIDTH×HEIGHT JPEG. */
    static byte[] jpeg(byte[] luminance) {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(WIDTH, HEIGHT, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
        picture.getRaster().setDataElements(0, 0, WIDTH, HEIGHT, luminance);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(picture, "jpg", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** One JPEG frame: the whole file in plane 0, as a camera's JPEG reader hands it out. */
    static final class JpegFrame extends Image {
        private final byte[] bytes;
        private final long timestamp = System.nanoTime();

        JpegFrame(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return WIDTH; }
        @Override public int getHeight() { return HEIGHT; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return new Plane[] {new YuvPlane(bytes, 0)}; }
        @Override public void close() { }
    }

    /** One YUV_420_888 frame with planar chroma. */
    static final class YuvFrame extends Image {
        private final byte[][] planes;
        private final long timestamp = System.nanoTime();

        YuvFrame(byte[][] planes) {
            this.planes = planes;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return WIDTH;
        }

        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {new YuvPlane(planes[0], WIDTH), new YuvPlane(planes[1], WIDTH / 2), new YuvPlane(planes[2], WIDTH / 2)};
        }

        @Override
        public void close() {
        }
    }

    static final class YuvPlane extends Image.Plane {
        private final byte[] bytes;
        private final int rowStride;

        YuvPlane(byte[] bytes, int rowStride) {
            this.bytes = bytes;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
        }
    }
}
