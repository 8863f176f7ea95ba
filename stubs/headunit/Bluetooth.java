// Stand-in for the head unit's Bluetooth hands-free client (a device, not rebuilt): bonded phones
// through Robolectric's Bluetooth shadows, and the HEADSET_CLIENT profile proxy that connects them;
// the profile service outlives its clients, so a closed proxy stays registered (Adapter).
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

public final class Bluetooth implements BluetoothProfile {
    private final Set<BluetoothDevice> bonded = new HashSet<>();
    private final Set<BluetoothDevice> connected = new HashSet<>();

    public static Bluetooth install(Application app) {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Bluetooth headset = new Bluetooth();
        shadowOf(adapter).setProfileProxy(16, headset);
        return headset;
    }

    /** A bonded phone of the phone device class. */
    public BluetoothDevice bond(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0x20C)));
        bonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(bonded));
        return device;
    }

    /** The hands-free connection that PhoneBluetoothSession asks for by reflection. */
    public synchronized boolean connect(BluetoothDevice device) {
        // Connects at once and sends no broadcast, unlike Android's BluetoothHeadsetClient, whose
        // connect only starts a connection that is later reported in
        // ACTION_CONNECTION_STATE_CHANGED broadcasts.
        if (!bonded.contains(device)) return false;
        connected.add(device);
        return true;
    }

    /** The phone leaves the car: its hands-free connection drops. */
    public synchronized void leave(String address) { connected.removeIf(device -> device.getAddress().equals(address)); }

    @Override public synchronized List<BluetoothDevice> getConnectedDevices() { return new ArrayList<>(connected); }

    @Override
    public synchronized List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        List<BluetoothDevice> out = new ArrayList<>();
        for (BluetoothDevice device : bonded) for (int state : states) if (state == getConnectionState(device)) out.add(device);
        return out;
    }

    @Override public void onServiceConnected(android.os.IBinder service) { }

    @Override public void onServiceDisconnected() { }

    @Override public BluetoothAdapter getAdapter() { return BluetoothAdapter.getDefaultAdapter(); }

    @Override public synchronized int getConnectionState(BluetoothDevice device) { return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED; }

    /** A client closing its proxy ends only its own connection to the profile service. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        /**
         * The empty body leaves the proxy registered and its connections in place, whereas
         * Android's closeProfileProxy closes the proxy it is given.
         */
        @Implementation
        @Override
        protected void closeProfileProxy(int profile, BluetoothProfile proxy) { }
    }
}
