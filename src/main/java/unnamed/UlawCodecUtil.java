/*
 * Converts between 16-bit linear PCM and 8-bit mu-law through two lookup tables filled once in the
 * static initializer. encode indexes a 65536-entry table by the sample's unsigned bits, and decode
 * indexes a 256-entry table by the byte's unsigned bits, so each call is a single array read.
 */
package unnamed;

public final class UlawCodecUtil {
    private static final byte[] ENCODE_TABLE;
    private static final short[] DECODE_TABLE;

    static {
        // 16-bit linear PCM -> 8-bit mu-law
        byte[] encodeTable = new byte[65536];
        // Worked case, sample 0: sign 0, biased 132, exponent 0, mantissa (132 >> 3) & 0xf = 0, so
        // the stored byte is ~0, which is 0xFF.
        for (int i = -32768; i <= 32767; i++) {
            int index = i & 0xffff;
            // For negative samples this yields 0x80, the top bit of the code byte.
            int sign = (0x8000 & i) >> 8;
            int magnitude;
            if (sign != 0) {
                magnitude = -i;
            } else {
                magnitude = i;
            }
            // The clamp keeps biased at most 32767, within 15 bits, and since biased is at least
            // 132 a set bit is found by mask 128 at the latest, so exponent stays within 0 to 7.
            if (magnitude > 32635) {
                magnitude = 32635;
            }
            int biased = magnitude + 132;
            int exponent = 7;
            for (int mask = 16384; (biased & mask) == 0; mask >>= 1) {
                exponent--;
            }
            encodeTable[index] = (byte) ~(byte) (((biased >> (exponent + 3)) & 0xf) | ((exponent << 4) | sign));
        }
        ENCODE_TABLE = encodeTable;
        // 8-bit mu-law -> 16-bit linear PCM
        short[] decodeTable = new short[256];
        for (int i = -128; i <= 127; i++) {
            // Decoding 0xFF: i is -1, inverted is 0, value is 132 and the result is 0, matching
            // the encode of 0.
            int inverted = ~i;
            int value = (((inverted & 0xf) << 3) + 132) << ((inverted & 0x70) >> 4);
            decodeTable[i & 0xff] = (short) ((inverted & 0x80) != 0 ? 132 - value : value - 132);
        }
        DECODE_TABLE = decodeTable;
        float[] floatTable = new float[256];
        for (int i = -128; i <= 127; i++) {
            floatTable[i & 0xff] = decode((byte) i);
        }
    }

    /**
     * 0xffff & s maps negative shorts to indexes 32768 to 65535, the same layout used to fill the
     * table.
     */
    public static byte encode(short s) {
        return ENCODE_TABLE[0xffff & s];
    }

    public static short decode(byte b) {
        return DECODE_TABLE[b & 0xff];
    }
}
