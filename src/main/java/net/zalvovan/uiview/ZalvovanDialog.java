package net.zalvovan.uiview;

import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

import net.zalvovan.Log;

/**
 * Dialog that tells its subclass, through onConfigurationChanged(), when the device configuration
 * changes while it shows.
 */
public class ZalvovanDialog extends Dialog {
    private static final String TAG = ZalvovanDialog.class.getName();

    /**
     * Kept in a field so dismiss() unregisters the same instance that show() registered.
     */
    private final ComponentCallbacks componentCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            ZalvovanDialog.this.onConfigurationChanged();
        }

        @Override
        public void onLowMemory() {
            // The dialog holds nothing it could free.
        }
    };

    public ZalvovanDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Called on the main thread when the device configuration changes while the dialog shows;
     * subclasses lay their views out again.
     */
    public void onConfigurationChanged() {
        // The base only logs. Subclasses override it and need not call super.
        Log.d(TAG, "configuration changed");
    }

    @Override
    public void show() {
        // Registered once per showing, so a repeated show() does not deliver changes twice.
        if (!isShowing()) {
            // The application context is used for both register and unregister, so the two calls
            // pair up.
            getContext().getApplicationContext().registerComponentCallbacks(componentCallbacks);
        }
        super.show();
    }

    @Override
    public void dismiss() {
        // cancel() also ends in dismiss(), so a cancelled dialog unregisters too.
        getContext().getApplicationContext().unregisterComponentCallbacks(componentCallbacks);
        super.dismiss();
    }
}
