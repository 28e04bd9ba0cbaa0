// Stand-in for PayPal Magnes' MagnesSettings (lib.android.paypal.com.magnessdk; the registry refuses the Magnes SDK, a
// payment risk service): the settings MagnesSDK.setUp keeps, here the app whose device data collectAndSubmit reads.
package lib.android.paypal.com.magnessdk;

import android.content.Context;

public final class MagnesSettings {

    final Context context;

    private MagnesSettings(Context context) {
        this.context = context;
    }

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public MagnesSettings build() {
            return new MagnesSettings(context);
        }
    }
}
