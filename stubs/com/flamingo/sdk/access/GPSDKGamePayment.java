// Stand-in for the game SDK (a sign-in and billing service, not rebuilt here): only what the app uses.
package com.flamingo.sdk.access;

import android.app.Activity;

public class GPSDKGamePayment {
    public Activity mCurrentActivity;
    public int mItemCount;
    public String mPaymentDes;
    public String mReserved;
    public float mItemPrice;
    public String mItemName;
    public String mSerialNumber;
    public float mItemOrigPrice;
    public String mItemId;
}
