package com.google.android.gms.internal.auth;

final class zzha {
    // Decodes a four-byte UTF-8 sequence into a surrogate pair
    static void access$2300(byte byte1, byte byte2, byte byte3, byte byte4, char[] resultArr, int resultPos) throws zzew {
        // Rejects a non-continuation byte, overlong forms and code points above U+10FFFF.
        if (zze(byte2) || (byte1 << 28) + (byte2 + 112) >> 30 != 0 || zze(byte3) || zze(byte4)) {
            throw zzew.zzb();
        }
        int codepoint = (byte1 & 7) << 18 | (byte2 & 0x3f) << 12 | (byte3 & 0x3f) << 6 | byte4 & 0x3f;
        // Splits into UTF-16 surrogates, e.g. U+1F600 gives 0xD83D and then 0xDE00.
        resultArr[resultPos] = (char) ((codepoint >>> 10) + 55232);
        resultArr[resultPos + 1] = (char) ((codepoint & 0x3ff) + Character.MIN_LOW_SURROGATE);
    }

    // Decodes a two-byte UTF-8 sequence
    static void access$2800(byte byte1, byte byte2, char[] resultArr, int resultPos) throws zzew {
        // Lead bytes below 0xC2 could only encode ASCII, so they are overlong.
        if (byte1 < -62 || zze(byte2)) {
            throw zzew.zzb();
        }
        resultArr[resultPos] = (char) ((byte1 & 0x1f) << 6 | byte2 & 0x3f);
    }

    // Decodes a three-byte UTF-8 sequence, rejecting overlong forms and surrogates
    static void access$2900(byte byte1, byte byte2, byte byte3, char[] resultArr, int resultPos) throws zzew {
        if (!zze(byte2)) {
            if (byte1 == -32) {
                // After 0xE0, a second byte below 0xA0 is overlong.
                if (byte2 < -96) {
                    throw zzew.zzb();
                }
            }
            if (byte1 == -19) {
                // After 0xED, a second byte of 0xA0 or more would encode a surrogate.
                if (byte2 >= -96) {
                    throw zzew.zzb();
                }
            }
            if (!zze(byte3)) {
                resultArr[resultPos] = (char) ((byte1 & 0xf) << 12 | (byte2 & 0x3f) << 6 | byte3 & 0x3f);
                return;
            }
        }
        throw zzew.zzb();
    }

    // True for a single-byte (ASCII) sequence
    static boolean access$3000(byte b) {
        return b >= 0;
    }

    // True if the byte is not a UTF-8 continuation byte
    static boolean zze(byte b) {
        return b > -65;
    }
}
