// Stand-in for the game SDK (a sign-in and billing service, not rebuilt here): only what the app uses.
package com.flamingo.sdk.access;

import android.content.Context;

public class GPApiFactory {
    private static final GPApiStandIn API = new GPApiStandIn();

    public static void getGPApiForMarshmellow(Context context, Callback callback) {
        callback.onCallBack(API);
    }
}
