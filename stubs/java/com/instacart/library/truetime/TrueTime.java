// Stand-in for Instacart's TrueTime (its NTP server can't be had here): initialising succeeds and now() is the machine's clock.
package com.instacart.library.truetime;

import java.io.IOException;
import java.util.Date;

public class TrueTime {
    private static final TrueTime instance = new TrueTime();
    private static boolean initialized;

    public static TrueTime build() {
        return instance;
    }

    /**
     * Never throws here, unlike TrueTime, which fails on network errors.
     */
    public void initialize() throws IOException {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Date now() {
        if (!initialized) throw new IllegalStateException("TrueTime was not initialized");
        return new Date();
    }
}
