// Stand-in for the Fabric SDK type io.fabric.sdk.android.Fabric, written for this project so its
// code can run; it is not the real SDK.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts the kits the application hands it.
 */
public class Fabric {
    private static final Fabric singleton = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart();
        }
        return singleton;
    }
}
