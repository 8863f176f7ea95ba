// Stand-in for the stock CarPlay app's Desay link service (com.desaysv.vehicle.carplayapp; another
// app, not rebuilt): the binder CarplayService returns, answering status (request 1) and history
// (request 9) on transaction 2 and connect (request 11) on one-way transaction 1, in the parcel
// layouts of the firmware (LEGACY on n165, EXTENDED elsewhere), over an in-memory list of phones.
// Where the stock subtype is gated, the service starts only while the live subtype reads n165.
package headunit;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public final class Desay extends Binder {
    public static final String PACKAGE = "com.desaysv.vehicle.carplayapp";
    private static final String DESCRIPTOR = "com.desaysv.ipc.IPhoneLinkManager", DEVICE = "com.desaysv.persistence.model.LinkDevice";
    public static final String SUBTYPE = "vehicle_subtype";

    public static final class Phone {
        public final String name, address;
        public volatile int connection;
        /** An unreachable phone never answers a connect. */
        public volatile boolean reachable = true;

        Phone(String name, String address) { this.name = name; this.address = address; }
    }

    public final List<Phone> phones = new ArrayList<>();
    public final List<String> connects = new ArrayList<>();
    private final Application app;
    private final boolean extended;
    private boolean started;

    /** The stock CarPlay app with its service, on a car whose stock subtype is the one given. */
    public static Desay install(Application app, String stock) {
        HeadUnit.systemApp(app, PACKAGE);
        Settings.Global.putString(app.getContentResolver(), SUBTYPE, stock);
        Desay desay = new Desay(app, stock);
        HeadUnit.bind(app, new Intent(), new ComponentName(PACKAGE, "com.desaysv.carplay.CarplayService"), desay);
        return desay;
    }

    private Desay(Application app, String stock) {
        this.app = app;
        extended = !"n165".equalsIgnoreCase(stock);
        attachInterface(null, DESCRIPTOR);
    }

    public Phone remember(String name, String address) {
        Phone phone = new Phone(name, address);
        phones.add(phone);
        return phone;
    }

    private Phone active() {
        for (Phone phone : phones) if (phone.connection != 0) return phone;
        return null;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        started |= "n165".equalsIgnoreCase(Settings.Global.getString(app.getContentResolver(), SUBTYPE));
        if (!started || code != 1 && code != 2) return false;
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); data.readInt();
        int request = data.readInt();
        data.readString(); data.readInt(); data.readByte(); data.readByte();
        if (code == 1 && request == 11) {
            data.readByte(); data.readString(); data.readString();
            data.readLong(); data.readInt(); data.readString(); data.readString();
            String address = data.readString();
            for (Phone phone : phones) if (phone.address.equalsIgnoreCase(address) && phone.reachable && active() == null) phone.connection = 2;
            connects.add(address);
            return true;
        }
        if (code != 2 || request != 1 && request != 9) return false;
        reply.writeNoException();
        reply.writeInt(1); reply.writeInt(1); reply.writeInt(request);
        reply.writeString(null); reply.writeInt(-1); reply.writeByte((byte) 0); reply.writeByte((byte) 0);
        if (request == 1) {
            Phone phone = active();
            reply.writeByte((byte) 1);
            reply.writeString(DEVICE); reply.writeString(DEVICE);
            device(reply, phone == null ? null : phone.name, phone == null ? null : phone.address, phone == null ? 0 : 1, phone == null ? 0 : phone.connection);
            reply.writeByte((byte) 0); reply.writeByte((byte) 0); reply.writeByte((byte) 1);
        } else {
            reply.writeByte((byte) 0); reply.writeByte((byte) 1);
            reply.writeString(DEVICE); reply.writeInt(phones.size());
            for (Phone phone : phones) {
                reply.writeInt(1);
                device(reply, phone.name, phone.address, 1, phone.connection);
            }
            reply.writeByte((byte) 0); reply.writeByte((byte) 1);
        }
        return true;
    }

    /** One LinkDevice record: id, type, names, address, status flags, state, the extended array. */
    private void device(Parcel out, String name, String address, int type, int connection) {
        out.writeLong(1); out.writeInt(type); out.writeString(name); out.writeString(""); out.writeString(address);
        out.writeByte((byte) 1); out.writeByte((byte) 0); out.writeByte((byte) (connection == 2 ? 1 : 0)); out.writeByte((byte) 0);
        out.writeLong(0); out.writeInt(connection);
        for (int i = 0; i < 4; i++) out.writeInt(0);
        if (extended) { out.writeInt(0); out.writeInt(0); }
    }
}
