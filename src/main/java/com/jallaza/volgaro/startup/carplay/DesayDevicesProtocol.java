/*
 * Reads a list of remembered devices from a binder service and sends it a one-way connect request,
 * building each Parcel by hand in the service's wire format. history() writes a header for data id
 * 9, makes a synchronous transact with code 2 and passes the reply to decodeHistory. decodeHistory
 * walks each LinkDevice record field by field and keeps the raw bytes of qualifying records inside
 * Phone objects. connectIfIdle() first checks the connection value through
 * DesayStatusProtocol.read, then sends code 1 with either a stored record or a newly written one.
 * A stored record is replayed only under the Layout it was decoded with.
 */
package com.jallaza.volgaro.startup.carplay;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DesayDevicesProtocol {
    private static final String DEVICE = "com.desaysv.persistence.model.LinkDevice";
    private DesayDevicesProtocol() {}

    private static void require(boolean ok, String m) { if (!ok) throw new IllegalStateException(m); }
    /**
     * Refuses any binder whose interface descriptor differs from DesayStatusProtocol.DESCRIPTOR,
     * so a wrong service fails with IllegalStateException before any transaction is made.
     */
    private static void descriptor(IBinder b) throws RemoteException {
        require(DesayStatusProtocol.DESCRIPTOR.equals(b.getInterfaceDescriptor()), "Unknown Desay interface");
    }
    /**
     * Writes the request prefix: the interface token, two ints of 1, the data id, a null string
     * and -1. Then comes a getter flag byte (1 for the history read, 0 for connect) and a zero
     * byte. Callers append their own trailing fields after this prefix.
     */
    private static void header(Parcel p, int id, boolean getter) {
        p.writeInterfaceToken(DesayStatusProtocol.DESCRIPTOR); p.writeInt(1); p.writeInt(1);
        p.writeInt(id); p.writeString(null); p.writeInt(-1);
        p.writeByte(getter ? (byte)1 : 0); p.writeByte((byte)0);
    }
    public static List<Phone> history(IBinder b, String subtype) throws RemoteException {
        DesayStatusProtocol.Layout layout = DesayStatusProtocol.layoutForSubtype(subtype);
        descriptor(b); Parcel q = Parcel.obtain(), r = Parcel.obtain();
        try {
            // The bytes 0, 0, 1, 1 end the history request. Flags 0 make the call synchronous, so
            // readException can rethrow a remote failure before decoding starts.
            header(q, 9, true); q.writeByte((byte)0); q.writeByte((byte)0); q.writeByte((byte)1); q.writeByte((byte)1);
            require(b.transact(2, q, r, 0), "History unsupported"); r.readException();
            return decodeHistory(r, layout);
        } finally { q.recycle(); r.recycle(); }
    }
    /**
     * Reads the reply strictly in write order, and any mismatch throws rather than returning a
     * partial list. The prefix must echo 1, 1, 9, a null-object byte must be 0, and the list flag
     * must be 0 (no list) or 1 (class name plus a count of 0 to 128). A record is kept when its
     * type is 1, either status byte is set, and its address is well formed and not
     * 22:22:22:22:22:22. Its copy is read from position 12, past the leading long and int, to skip
     * the three strings before the flag.
     */
    static List<Phone> decodeHistory(Parcel r, DesayStatusProtocol.Layout layout) {
        require(r.readInt()==1&&r.readInt()==1&&r.readInt()==9,"Wrong history response"); r.readString();
        r.readInt(); r.readByte(); r.readByte(); require(r.readByte()==0,"Unexpected history object");
        List<Phone> out = new ArrayList<>(); int f = r.readByte(); require(f==0||f==1,"Unknown history list flag");
        if (f == 1) {
            require(DEVICE.equals(r.readString()), "Wrong history class"); int n = r.readInt();
            require(n >= 0 && n <= 128, "Invalid history count");
            for (int i=0;i<n;i++) {
                // start points just past the non-null marker, so the later copy covers exactly
                // this record. At least 80 bytes must remain before its fixed fields are read.
                require(r.readInt()==1,"Null history device"); int start=r.dataPosition(); require(r.dataAvail()>=80,"Truncated history device");
                r.readLong(); int type=r.readInt(); String name=r.readString(); r.readString(); String addr=r.readString(); require(r.dataAvail()>=48,"Truncated history status");
                boolean tech = r.readByte()!=0; r.readByte(); boolean connected = r.readByte()!=0; r.readByte(); r.readLong();
                // The connection value must be 0 to 4, and the four ints after it are skipped.
                int conn=r.readInt(); require(conn>=0&&conn<=4,"Unknown history state"); for(int a=0;a<4;a++) r.readInt();
                // EXTENDED records add an int and an array whose length t may run from -1 (absent)
                // to 64. The check needs t*4 bytes plus 8 more, so t=3 needs 20 bytes available
                // and a corrupt length cannot read past the data.
                if (layout == DesayStatusProtocol.Layout.EXTENDED) { require(r.dataAvail()>=16,"Truncated extended history"); r.readInt(); int t=r.readInt(); require(t>=-1&&t<=64&&((long)Math.max(t,0)*4L+8L)<=r.dataAvail(),"Invalid desktop array"); for(int j=0;j<t;j++) r.readInt(); }
                // Copy the device record and set the first status flag after its strings
                if (type==1&&(tech||connected)&&addr!=null&&addr.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")&&!addr.equalsIgnoreCase("22:22:22:22:22:22")) { Parcel d=Parcel.obtain(); try { d.appendFrom(r,start,r.dataPosition()-start); d.setDataPosition(12); d.readString(); d.readString(); d.readString(); d.writeByte((byte)1); out.add(new Phone(name, addr, d.marshall(), layout)); } finally { d.recycle(); } }
            }
        }
        // Exactly two byte fields, each stored in 4 bytes, must remain: one is ignored and the
        // other must be 1 to mark success.
        require(r.dataAvail()==8,"Unknown history layout"); r.readByte(); require(r.readByte()==1,"Unsuccessful history response"); return out;
    }
    /**
     * Writes a record in the order decodeHistory reads one: a zero long, type 1, name, an empty
     * string, address, status bytes 1,1,1,0, a zero long and five zero ints. The five ints are the
     * connection value plus four more, with no extended array. This fits because the method is
     * only used when canBootstrap passes, and canBootstrap accepts only n165, which maps to
     * LEGACY.
     */
    private static void writeInitialAppleDevice(Parcel d, Phone p) {
        d.writeLong(0); d.writeInt(1); d.writeString(p.name); d.writeString(""); d.writeString(p.address);
        d.writeByte((byte)1); d.writeByte((byte)1); d.writeByte((byte)1); d.writeByte((byte)0); d.writeLong(0);
        for (int i = 0; i < 5; i++) d.writeInt(0);
    }
    /**
     * Returns false without sending anything when the current connection value is not 0, and
     * returns true once the one-way transaction is dispatched. A phone that has no stored payload
     * must be an appleCandidate on a subtype that canBootstrap accepts.
     */
    public static boolean connectIfIdle(IBinder b, String subtype, Phone phone) throws RemoteException {
        DesayStatusProtocol.Layout layout = DesayStatusProtocol.layoutForSubtype(subtype);
        if (phone.knownCarPlay) require(phone.layout == layout, "Changed layout");
        else require(phone.appleCandidate && PhoneCatalog.canBootstrap(subtype), "Unverified initial CarPlay target");
        descriptor(b); if (DesayStatusProtocol.read(b, subtype).connection != 0) return false;
        Parcel q=Parcel.obtain(),d=Parcel.obtain();
        try {
            // The request uses data id 11 with getter flag 0, then a present-object byte and the
            // record class name written twice, followed by the record bytes.
            header(q,11,false); q.writeByte((byte)1); q.writeString(DEVICE); q.writeString(DEVICE);
            if (phone.knownCarPlay) d.unmarshall(phone.payload,0,phone.payload.length); else writeInitialAppleDevice(d, phone); q.appendFrom(d,0,d.dataSize()); q.writeByte((byte)0); q.writeByte((byte)0); q.writeByte((byte)1);
            // With FLAG_ONEWAY no reply parcel or remote exception comes back, so true means only
            // that the request was dispatched.
            require(b.transact(1,q,null,IBinder.FLAG_ONEWAY),"Connect unsupported");
        } finally { q.recycle(); d.recycle(); }
        return true;
    }
    /**
     * Holds one candidate phone. It is either a history entry carrying its raw record bytes and
     * Layout (knownCarPlay true), or an entry built from Bluetooth data with no payload, whose
     * appleCandidate flag decides whether a new record may be sent.
     */
    public static final class Phone {
        public final String name;
        public final String address;
        private final byte[] payload;
        private final DesayStatusProtocol.Layout layout;
        public final boolean knownCarPlay;
        public final boolean appleCandidate;
        Phone(String n,String a,byte[] x,DesayStatusProtocol.Layout l) { this(n,a,x,l,true,false); }
        /**
         * A blank or null name falls back to "iPhone" for history entries and "Телефон" for the
         * others. The address must be non-null and is upper-cased with Locale.ROOT so it matches
         * the bonded set built in PhoneCatalog.merge.
         */
        private Phone(String n,String a,byte[] x,DesayStatusProtocol.Layout l,boolean known,boolean apple) { name=n==null||n.trim().isEmpty()?(known?"iPhone":"Телефон"):n; address=a.toUpperCase(Locale.ROOT); payload=x; layout=l; knownCarPlay=known; appleCandidate=apple; }
        static Phone bluetooth(String n,String a,boolean apple) { return new Phone(n,a,null,null,false,apple); }
    }
}
