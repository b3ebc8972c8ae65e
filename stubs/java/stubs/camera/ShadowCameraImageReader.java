// Part of the camera stand-in (see CameraStandIn): Robolectric's ImageReader with the frames of
// the stand-in camera. Registered for every Robolectric run in src/test/resources/robolectric.properties.
package stubs.camera;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/** An ImageReader whose listener and frames come from {@link CameraStandIn}. */
@Implements(ImageReader.class)
public class ShadowCameraImageReader extends ShadowImageReader {
    @RealObject
    private ImageReader reader;

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        CameraStandIn.listen(reader, listener, handler);
    }

    @Implementation
    protected Image acquireLatestImage() {
        return CameraStandIn.take(reader);
    }

    @Implementation
    protected Image acquireNextImage() {
        return CameraStandIn.take(reader);
    }

    @Implementation
    @Override
    protected void close() {
        CameraStandIn.forget(reader);
        super.close();
    }
}
