/*
 * Checks that zzha's two-, three- and four-byte methods decode UTF-8 bytes into UTF-16 chars at a
 * given index of an output array, and throw zzew on malformed input. The first test fills one
 * five-char array in order, each call starting where the previous one's chars end. The second test
 * checks that each kind of bad sequence is refused.
 */
package com.google.android.gms.internal.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Utf8DecodingTest {
    /**
     * Casts int literals so that bytes above 0x7F can be written in hex; for example, 0xC3 becomes
     * -61.
     */
    private static byte b(int value) {
        return (byte) value;
    }

    @Test
    public void decodesTwoThreeAndFourByteSequences() throws zzew {
        char[] out = new char[5];
        assertTrue(zzha.access$3000(b('A')));
        assertFalse(zzha.access$3000(b(0xC3)));
        zzha.access$2800(b(0xC3), b(0xA9), out, 0);
        zzha.access$2900(b(0xE2), b(0x82), b(0xAC), out, 1);
        // A four-byte sequence gives a surrogate pair, so it fills out[2] and out[3], and the next
        // call writes at index 4.
        zzha.access$2300(b(0xF0), b(0x9F), b(0x98), b(0x80), out, 2);
        // ED 9F BF is U+D7FF, the last code point below the surrogate range, so it must still be
        // accepted.
        zzha.access$2900(b(0xED), b(0x9F), b(0xBF), out, 4);
        assertArrayEquals("\u00e9\u20ac\ud83d\ude00\ud7ff".toCharArray(), out);

        zzha.access$2300(b(0xF4), b(0x8F), b(0xBF), b(0xBF), out, 0);
        // F4 8F BF BF is U+10FFFF, the highest code point, so it decodes; one step above it is
        // refused in the second test.
        assertArrayEquals(Character.toChars(0x10FFFF), new char[] {out[0], out[1]});
    }

    @Test
    public void rejectsMalformedSequences() {
        char[] out = new char[2];
        // a bad continuation byte
        assertThrows(zzew.class, () -> zzha.access$2800(b(0xC3), b(0x41), out, 0));
        assertThrows(zzew.class, () -> zzha.access$2900(b(0xE2), b(0x82), b(0xC0), out, 0));
        assertThrows(zzew.class, () -> zzha.access$2300(b(0xF0), b(0x9F), b(0x98), b(0x20), out, 0));
        // overlong forms
        assertThrows(zzew.class, () -> zzha.access$2800(b(0xC1), b(0xBF), out, 0));
        // E0 9F BF would encode U+07FF, which fits in two bytes, so this three-byte form is
        // overlong.
        assertThrows(zzew.class, () -> zzha.access$2900(b(0xE0), b(0x9F), b(0xBF), out, 0));
        assertThrows(zzew.class, () -> zzha.access$2300(b(0xF0), b(0x8F), b(0xBF), b(0xBF), out, 0));
        // a surrogate
        assertThrows(zzew.class, () -> zzha.access$2900(b(0xED), b(0xA0), b(0x80), out, 0));
        // above U+10FFFF
        assertThrows(zzew.class, () -> zzha.access$2300(b(0xF4), b(0x90), b(0x80), b(0x80), out, 0));
        assertThrows(zzew.class, () -> zzha.access$2300(b(0xF5), b(0x80), b(0x80), b(0x80), out, 0));
    }
}
