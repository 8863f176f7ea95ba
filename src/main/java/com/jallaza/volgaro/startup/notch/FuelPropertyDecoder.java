/*
 * Extracts one fuel sensor value for the two accepted property ids, either from a protocol buffers
 * wire-format message or from an already typed value. decode walks the message with Cursor,
 * reading field 2 as a little-endian 32-bit float for LEVEL_PROPERTY or as a varint integer for
 * PERCENTAGE_PROPERTY, and skips all other fields. Broken structure throws
 * IllegalArgumentException, while absent or rejected values come back as null. Both paths end in
 * validNumber.
 */
package com.jallaza.volgaro.startup.notch;

final class FuelPropertyDecoder {
    static final int LEVEL_PROPERTY = 561024965;
    static final int PERCENTAGE_PROPERTY = 561024385;

    private FuelPropertyDecoder() {}

    /**
     * If field 2 appears more than once the last one wins; for example, bytes 0x10 0x2A with
     * PERCENTAGE_PROPERTY give tag 16, meaning field 2 and wire type 0, then 42, so 42.0f.
     */
    static Float decode(int propertyId, byte[] message) {
        if (propertyId != LEVEL_PROPERTY && propertyId != PERCENTAGE_PROPERTY)
            throw new IllegalArgumentException("Неизвестный датчик топлива: " + propertyId);
        if (message == null || message.length == 0) return null;
        // Ограничение размера входного сообщения.
        if (message.length > 4_096) throw malformed();
        Cursor cursor = new Cursor(message);
        Float value = null;
        while (!cursor.done()) {
            long tag = cursor.varint();
            // A tag must be non-zero and fit in 32 bits.
            if (tag <= 0 || tag > 0xFFFF_FFFFL) throw malformed();
            int field = (int) (tag >>> 3);
            int wire = (int) (tag & 7);
            if (field == 0) throw malformed();
            if (field == 2) {
                if (propertyId == LEVEL_PROPERTY) {
                    if (wire != 5) throw malformed();
                    value = Float.intBitsToFloat(cursor.fixed32());
                } else {
                    if (wire != 0) throw malformed();
                    // The cast keeps the low 32 bits; the int extremes give null.
                    int raw = (int) cursor.varint();
                    value = raw == Integer.MIN_VALUE || raw == Integer.MAX_VALUE ? null : (float) raw;
                }
            } else {
                cursor.skip(wire);
            }
        }
        return validNumber(value);
    }

    /**
     * Requires status to be the Integer 1 and the value type to match the property, Float for
     * level and Integer for percentage.
     */
    static Float availableValue(int propertyId, Object status, Object value) {
        if (!(status instanceof Integer) || (Integer) status != 1) return null;
        if (propertyId == LEVEL_PROPERTY && !(value instanceof Float)) return null;
        if (propertyId == PERCENTAGE_PROPERTY && !(value instanceof Integer)) return null;
        if (propertyId != LEVEL_PROPERTY && propertyId != PERCENTAGE_PROPERTY) return null;
        return validNumber(value);
    }

    /**
     * Rejects non-numbers, negatives, NaN, infinities, the int extremes and Float.MIN_VALUE and
     * Float.MAX_VALUE.
     */
    static Float validNumber(Object value) {
        if (!(value instanceof Number)) return null;
        if (value instanceof Integer && ((Integer) value == Integer.MIN_VALUE || (Integer) value == Integer.MAX_VALUE)) return null;
        float number = ((Number) value).floatValue();
        return Float.isNaN(number) || Float.isInfinite(number) || number < 0
                || number == Float.MIN_VALUE || number == Float.MAX_VALUE ? null : number;
    }

    private static IllegalArgumentException malformed() { return new IllegalArgumentException("Некорректные данные датчика топлива"); }

    /**
     * offset only moves forward, and every read checks the bounds first so short input throws
     * malformed instead of an index exception.
     */
    private static final class Cursor {
        private final byte[] bytes;
        private int offset;
        Cursor(byte[] bytes) { this.bytes = bytes; }
        boolean done() { return offset == bytes.length; }
        /**
         * Reads up to ten bytes of seven bits each, least significant first, and the tenth may
         * hold only the lowest bit so the result fits 64 bits; 0x96 0x01 gives 22 + 128 = 150.
         */
        long varint() {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (offset >= bytes.length) throw malformed();
                int next = bytes[offset++] & 0xFF;
                if (shift == 63 && (next & 0xFE) != 0) throw malformed();
                result |= (long) (next & 0x7F) << shift;
                if ((next & 0x80) == 0) return result;
            }
            throw malformed();
        }
        int fixed32() {
            require(4);
            int value = (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8)
                    | ((bytes[offset + 2] & 0xFF) << 16) | ((bytes[offset + 3] & 0xFF) << 24);
            offset += 4;
            return value;
        }
        /**
         * Handles wire types 0, 1, 2 and 5; any other type is rejected.
         */
        void skip(int wire) {
            switch (wire) {
                case 0 -> varint();
                case 1 -> advance(8);
                case 2 -> {
                    long size = varint();
                    // A varint above Long.MAX_VALUE comes back negative and is caught by size < 0.
                    if (size < 0 || size > Integer.MAX_VALUE) throw malformed();
                    advance((int) size);
                }
                case 5 -> advance(4);
                default -> throw malformed();
            }
        }
        private void advance(int count) { require(count); offset += count; }
        /**
         * Compares against the bytes left, so offset + count never has to be computed and cannot
         * overflow.
         */
        private void require(int count) {
            if (count > bytes.length - offset) throw malformed();
        }
    }
}
