/*
 * Queries the current link state from the same binder service and reduces it to a Status holding a
 * device type and a connection value. read() checks the interface descriptor, writes a request for
 * data id 1, makes a synchronous transact with code 2 and passes the reply to decode. decode walks
 * a single LinkDevice record and its trailer. The stock subtype chooses the Layout, and that
 * choice decides whether decode expects the extra array at the end of the record.
 */
package com.jallaza.volgaro.startup.carplay;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DesayStatusProtocol {
    public static final String DESCRIPTOR = "com.desaysv.ipc.IPhoneLinkManager";
    private static final String DEVICE_CLASS = "com.desaysv.persistence.model.LinkDevice";
    private DesayStatusProtocol() { }

    public enum Layout { LEGACY, EXTENDED }

    /**
     * A null or empty subtype throws instead of falling back to a default. Only "n165", in any
     * case, is LEGACY, and every other value is EXTENDED.
     */
    public static Layout layoutForSubtype(String stockSubtype) {
        require(stockSubtype != null && !stockSubtype.isEmpty(), "Stock subtype is unknown");
        return "n165".equalsIgnoreCase(stockSubtype) ? Layout.LEGACY : Layout.EXTENDED;
    }

    public static final class Status {
        public final int type;
        public final int connection;
        Status(int type, int connection) { this.type = type; this.connection = connection; }
        /**
         * Only type 1 together with connection 2 counts as connected, and decode has already
         * limited connection to the range 0 to 4.
         */
        public boolean isConnected() { return type == 1 && connection == 2; }
        @Override public String toString() { return "Desay: type=" + type + ", connection=" + connection; }
    }

    public static Status read(IBinder binder, String stockSubtype) throws RemoteException {
        Layout layout = layoutForSubtype(stockSubtype);
        if (!DESCRIPTOR.equals(binder.getInterfaceDescriptor()))
            throw new IllegalStateException("Unexpected Desay Binder descriptor");
        Parcel data = Parcel.obtain(); Parcel reply = Parcel.obtain();
        try {
            // The request has the same shape as DesayDevicesProtocol's header, with data id 1 and
            // getter flag 1, followed by the bytes 0, 0, 1, 1.
            data.writeInterfaceToken(DESCRIPTOR); data.writeInt(1); data.writeInt(1); data.writeInt(1);
            data.writeString(null); data.writeInt(-1); data.writeByte((byte)1); data.writeByte((byte)0);
            data.writeByte((byte)0); data.writeByte((byte)0); data.writeByte((byte)1); data.writeByte((byte)1);
            if (!binder.transact(2, data, reply, 0)) throw new IllegalStateException("Desay executeSync unsupported");
            reply.readException();
            return decode(reply, layout);
        } finally { data.recycle(); reply.recycle(); }
    }

    /**
     * Every field is consumed in order, and skipped fields must still be read to keep later
     * positions aligned. Any deviation throws IllegalStateException.
     */
    static Status decode(Parcel reply, Layout layout) {
        require(reply.readInt() == 1, "No status response");
        require(reply.readInt() == 1, "Wrong server");
        require(reply.readInt() == 1, "Wrong data id");
        reply.readString(); reply.readInt(); reply.readByte(); reply.readByte();
        require(reply.readByte() == 1, "No LinkDevice");
        require(DEVICE_CLASS.equals(reply.readString()), "Wrong object class");
        require(DEVICE_CLASS.equals(reply.readString()), "Wrong Parcelable class");
        // At least 68 bytes must remain before the fixed fields, and at least 56 more after the
        // three strings.
        require(reply.dataAvail() >= 68, "Truncated LinkDevice");
        reply.readLong(); int type = reply.readInt(); reply.readString(); reply.readString(); reply.readString();
        require(reply.dataAvail() >= 56, "Truncated LinkDevice status");
        for (int i = 0; i < 4; i++) reply.readByte(); reply.readLong();
        int connection = reply.readInt();
        for (int i = 0; i < 4; i++) reply.readInt();
        if (layout == Layout.EXTENDED) {
            require(reply.dataAvail() >= 20, "Truncated extended LinkDevice");
            reply.readInt(); int count = reply.readInt();
            require(count >= -1, "Invalid desktop type array length");
            // The array must end exactly 12 bytes before the end of the data, leaving room only
            // for the three trailer fields. For example, count 2 requires exactly 20 bytes to be
            // available here. The long multiply keeps a large count from overflowing.
            int length = Math.max(count, 0); require(length * 4L + 12 == reply.dataAvail(),
                "Invalid extended LinkDevice length");
            for (int i = 0; i < length; i++) reply.readInt();
        }
        // The trailer holds a list flag of 0, an ignored byte and a success byte of 1, each stored
        // in 4 bytes, and nothing may follow it.
        require(reply.dataAvail() >= 12, "Truncated status trailer");
        require(reply.readByte() == 0, "Unexpected object list"); reply.readByte();
        require(reply.readByte() == 1, "Unsuccessful status response");
        require(reply.dataAvail() == 0, "Unknown status layout");
        // This check runs last, so a malformed layout is reported before an out-of-range state.
        require(connection >= 0 && connection <= 4, "Unknown connection state");
        return new Status(type, connection);
    }

    private static void require(boolean condition, String reason) {
        if (!condition) throw new IllegalStateException(reason);
    }
}
