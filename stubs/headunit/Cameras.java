// Stand-in for the head unit's cameras (a device, not rebuilt): cameras with 720p recording sizes
// in Robolectric's camera manager. CameraSession and Recorder add what Robolectric's shadows lack.
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class Cameras {
    private Cameras() {}

    @SuppressWarnings("unchecked")
    public static void install(Application app, String... ids) {
        for (String id : ids) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            // Only these two characteristics are set, so any other key reads null here, while a
            // real camera reports its full set.
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
            shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
            shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
        }
    }
}
