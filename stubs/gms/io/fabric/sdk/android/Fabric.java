// Stand-in for Fabric: starting kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    /**
     * The kits are ignored, unlike real Fabric, which starts them.
     */
    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
