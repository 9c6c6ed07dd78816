// Stand-in for Facebook's Stetho (developer tool, plain): nothing to attach to here.
package com.facebook.stetho;

import android.content.Context;

public class Stetho {
    /**
     * Does nothing here; Stetho starts its inspectors.
     */
    public static void initializeWithDefaults(Context context) {
    }
}
