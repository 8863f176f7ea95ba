// Starts Старт the way the head unit would, with Robolectric as the host: installs the stand-ins
// and the unit's Build values, launches MainActivity (on the page given as -Dpage=N), lets the
// app's loops run for -Dseconds=S simulated seconds, prints the texts on the screen and writes a
// screenshot to target/start-page-N.png. Run: mvn -q test -Dtest=Start -Dpage=2
package headunit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallaza.volgaro.startup.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        int page = Integer.getInteger("page", 0), seconds = Integer.getInteger("seconds", 10);
        Device device = new Device();
        HeadUnit.build();
        HeadUnit.install(device.app);
        Properties.install(device.app);
        OneOs.install(device.app);
        Bluetooth bluetooth = Bluetooth.install(device.app);
        Desay desay = Desay.install(device.app, "e245");
        for (String[] phone : new String[][]{{"iPhone Анны", "AA:BB:CC:DD:EE:01"}, {"iPhone Олега", "AA:BB:CC:DD:EE:02"}}) {
            bluetooth.bond(phone[0], phone[1]);
            desay.remember(phone[0], phone[1]);
        }
        VoiceApp.install(device.app, VoiceApp.PACKAGE);
        Cameras.install(device.app, "0", "1");
        File updates = new File("target/updates");
        if (!new File(updates, "stable").isDirectory())
            Apks.build(new File(updates, "stable"), "widgets-1.5", "com.jallaza.volgaro.widgets", 5, "release");
        try (UpdateServer server = new UpdateServer(updates)) {
            device.app.createDeviceProtectedStorageContext().getSharedPreferences("startup", 0).edit()
                    .putString("ota.server", server.address()).commit();
            // A first start, as on a unit where Старт has run before and knows its car.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            device.run(3);
            Activity activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent(device.app, MainActivity.class).putExtra("page", page)).setup().get();
            device.run(seconds);
            View window = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collect(activity.getWindow().getDecorView(), texts);
            System.out.println("=== Старт, страница " + page + " ===\n" + texts);
            Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            File png = new File("target/start-page-" + page + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("=== " + png.getAbsolutePath());
        }
        device.close();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
