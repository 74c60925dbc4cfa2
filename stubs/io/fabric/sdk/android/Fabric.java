// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry here serves. It only hands
// the kits it is started with to the Crashlytics stand-in; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    /**
     * Starts Fabric once with the given kits; later calls return the first instance and ignore
     * their kits.
     */
    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Crashlytics kit : kits) {
                Crashlytics.setInstance(kit);
            }
        }
        return singleton;
    }
}
