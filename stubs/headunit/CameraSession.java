// Stand-in for a camera capture session (a device, not rebuilt): a repeating request reports a
// frame every half second until it is stopped, and a stopped session reports that it has drained.
package headunit;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CameraSession extends ShadowCameraCaptureSessionImpl {
    @RealObject private CameraCaptureSessionImpl session;
    private Handler handler;
    private Runnable frames;
    private int sequence;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        stop();
        this.handler = handler;
        frames = new Runnable() {
            @Override
            public void run() {
                // Only onCaptureCompleted is reported, with an empty result, unlike the camera
                // framework, which also calls onCaptureStarted for each frame.
                callback.onCaptureCompleted(session, request, Shadow.newInstanceOf(TotalCaptureResult.class));
                handler.postDelayed(this, 500);
            }
        };
        handler.postDelayed(frames, 500);
        return ++sequence;
    }

    @Implementation
    protected void stopRepeating() {
        stop();
        CameraCaptureSession.StateCallback state = ReflectionHelpers.getField(session, "mStateCallback");
        if (handler != null) handler.post(() -> state.onReady(session));
    }

    @Implementation
    @Override
    protected void close() {
        stop();
        super.close();
    }

    private void stop() {
        if (handler != null && frames != null) handler.removeCallbacks(frames);
        frames = null;
    }
}
