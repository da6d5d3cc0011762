/* Stand-in for the crash-report SDK (Fabric, Crashlytics, Answers), which no registry here serves: it reports nothing. */
package io.fabric.sdk.android;

import android.content.Context;

/** Sets up the kits it is given; the stand-in keeps them and sends nothing anywhere. */
public class Fabric {

    private static Fabric singleton;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(kits);
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
