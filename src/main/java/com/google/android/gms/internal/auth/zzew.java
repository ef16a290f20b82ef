package com.google.android.gms.internal.auth;

import java.io.IOException;

/**
 * Thrown by zzha when the bytes it decodes are not well-formed UTF-8.
 */
class zzew extends IOException {
    zzew(String message) {
        super(message);
    }

    static zzew zzb() {
        return new zzew("Protocol message had invalid UTF-8.");
    }
}
