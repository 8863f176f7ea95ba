/*
 * Robolectric tests drive MainActivity pages against fake head-unit, Bluetooth and Desay objects
 * from the headunit package. setUp bonds two phones in both fakes, resets the gate status and has
 * StockValue learn the stock subtype "e245", which the tests expect to see restored. Each test
 * opens a page by index through open and advances simulated device time with run or until. It then
 * asserts on the live Settings.Global subtype, the addresses recorded in desay.connects and the
 * text on screen.
 */
package com.jallaza.volgaro.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jallaza.volgaro.startup.carplay.GateService;
import com.jallaza.volgaro.startup.carplay.Mode;
import com.jallaza.volgaro.startup.carplay.PhoneOrder;
import com.jallaza.volgaro.startup.carplay.StockValue;

import headunit.Bluetooth;
import headunit.Desay;
import headunit.Device;
import headunit.HeadUnit;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarPlayTest {
    /**
     * Fixed addresses let connect order be compared with List.of.
     */
    private static final String ANNA = "AA:BB:CC:DD:EE:01", OLEG = "AA:BB:CC:DD:EE:02";
    private final Device device = new Device();
    private Desay desay;
    private Bluetooth bluetooth;

    @Before
    public void setUp() {
        HeadUnit.install(device.app);
        bluetooth = Bluetooth.install(device.app);
        desay = Desay.install(device.app, "e245");
        // The first pair is bonded and remembered first, and it is the phone the gate is expected
        // to connect first.
        for (String[] phone : new String[][]{{"iPhone Анны", ANNA}, {"iPhone Олега", OLEG}}) {
            bluetooth.bond(phone[0], phone[1]);
            desay.remember(phone[0], phone[1]);
        }
        // The status is static, so it is reset to keep tests independent.
        GateService.Companion.setStatus("не запускался");
        // An earlier run of Старт has recorded the stock subtype.
        StockValue.INSTANCE.learn(device.app);
    }

    private Screen open(int page) {
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class,
                new Intent(device.app, MainActivity.class).putExtra("page", page)).setup().get());
        // Two steps of device time let the page's startup work settle before any assertion.
        device.run(2);
        return screen;
    }

    private String live() { return Settings.Global.getString(device.app.getContentResolver(), Desay.SUBTYPE); }

    @Test
    public void toggleStartsTheGateWhichConnectsTheFirstPhoneAndRestoresTheStockValue() {
        // Starting disabled makes the first toggle switch auto-connect on.
        Mode.INSTANCE.setEnabled(device.app, false);
        Screen screen = open(2);
        screen.click("Сведения о подключении");
        assertTrue(Screen.dialog().shows("Исходный subtype автомобиля: e245"));
        assertTrue(screen.shows("Автоподключение выключено"));
        screen.toggle("Автоподключение");
        device.until(() -> screen.shows("CarPlay подключён"));
        // Only the first phone was connected.
        assertEquals(List.of(ANNA), desay.connects);
        assertEquals("e245", live());

        // A temporary value left behind, as after an interrupted start, is put back when switching off.
        Settings.Global.putString(device.app.getContentResolver(), Desay.SUBTYPE, "n165");
        screen.toggle("Автоподключение");
        device.run(3);
        assertFalse(Mode.INSTANCE.isEnabled(device.app));
        assertTrue(GateService.Companion.getStatus().startsWith("штатный режим"));
        assertEquals("e245", live());

        // Anna's phone has left; switched on again, the gate connects the phone that page 5 allows.
        desay.phones.get(0).connection = 0;
        // The first phone is now both disconnected and gone from Bluetooth.
        bluetooth.leave(ANNA);
        Screen phones = open(5);
        device.until(() -> phones.shows("iPhone Анны"));
        // The phone's switch sits two parents above its title. Clicking it excludes the first
        // phone, so the next connect goes to the second one and connects grows to both addresses.
        new Screen((View) phones.find("iPhone Анны").getParent().getParent()).first(CompoundButton.class).performClick();
        Screen again = open(2);
        again.toggle("Автоподключение");
        device.until(() -> again.shows("CarPlay подключён"));
        assertEquals(List.of(ANNA, OLEG), desay.connects);
    }

    @Test
    public void aDesayServiceThatNeverAnswersEndsWithTheStockValueBack() {
        // A bare Binder stands in for the service, so calls to it never get an answer.
        HeadUnit.bind(device.app, new Intent(), new ComponentName(Desay.PACKAGE, "com.desaysv.carplay.CarplayService"), new android.os.Binder());
        Screen screen = open(2);
        // 35 seconds of device time pass before the gate is expected to give up and restore
        // "e245".
        device.run(35);
        assertEquals("e245", live());
        assertTrue(screen.shows("Не удалось подключить CarPlay. Штатные настройки восстановлены; можно повторить попытку."));
    }

    @Test
    public void retryConnectsAgainWithoutWaitingForTheBackoff() {
        for (Desay.Phone phone : desay.phones) phone.reachable = false;
        Screen screen = open(2);
        device.run(30);
        // With every phone unreachable, one attempt is made in the first 30 seconds and none in
        // the next 30, so the backoff is longer than 30 seconds.
        assertEquals(1, desay.connects.size());
        device.run(30);
        assertEquals(1, desay.connects.size());
        for (Desay.Phone phone : desay.phones) phone.reachable = true;
        // The retry button triggers an immediate second attempt despite the backoff.
        screen.click("Повторить подключение");
        device.until(() -> screen.shows("CarPlay подключён"));
        assertEquals(2, desay.connects.size());
    }

    @Test
    public void phonesPageListsMovesAndExcludesPhonesAndKeepsTheOrder() {
        Mode.INSTANCE.setEnabled(device.app, false);
        Screen screen = open(5);
        device.until(() -> screen.shows("iPhone Олега"));
        View olegRow = (View) screen.find("iPhone Олега").getParent().getParent();
        // Moving the second phone up once puts it first in the stored order.
        new Screen(olegRow).click("Выше");
        assertEquals(List.of(OLEG, ANNA), new PhoneOrder(device.app).order());
        // The same switch as in the first test now excludes the second phone.
        new Screen(olegRow).first(CompoundButton.class).performClick();
        assertFalse(new PhoneOrder(device.app).enabled(OLEG));
        device.run(3);
        Screen again = open(5);
        device.until(() -> again.shows("iPhone Анны"));
        List<TextView> texts = again.texts();
        int oleg = -1, anna = -1;
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).getText().toString().equals("iPhone Олега")) oleg = i;
            if (texts.get(i).getText().toString().equals("iPhone Анны")) anna = i;
        }
        // On the reopened page the second phone is listed above the first, so the order persisted
        // across visits.
        assertTrue(oleg < anna);
    }
}
