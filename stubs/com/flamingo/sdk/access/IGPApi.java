// Stand-in for the game SDK (a sign-in and billing service, not rebuilt here): only what the app uses.
package com.flamingo.sdk.access;

import android.app.Activity;
import android.content.Context;

public interface IGPApi {
    void setLogOpen(boolean open);

    void onCreate(Activity activity);

    void setSDKInnerEventObserver(IGPSDKInnerEventObserver observer);

    void initSdk(Activity activity, String appId, String appKey, IGPSDKInitObsv obsv);

    String getLoginUin();

    String getLoginToken();

    void login(Context context, IGPUserObsv obsv);

    void buy(GPSDKGamePayment payment, IGPPayObsv obsv);

    void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv obsv);

    void exit(IGPExitObsv obsv);
}
