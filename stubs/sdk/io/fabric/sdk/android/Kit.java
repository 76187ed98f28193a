// Stand-in for the Fabric SDK type io.fabric.sdk.android.Kit, written for this project so its
// code can run; it is not the real SDK.
package io.fabric.sdk.android;

/**
 * A kit that Fabric.with starts.
 */
public abstract class Kit {
    /**
     * Called by Fabric.with when the kit is started.
     */
    protected abstract void onStart();
}
