// Stand-in for the game SDK (a sign-in and billing service, not rebuilt here): one local IGPApi that
// answers as the SDK does, every answer posted to the main looper. It never charges anyone: a payment
// is answered unpaid (4) unless a test's own call to setPaid(true) says otherwise.
package com.flamingo.sdk.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Login stores a new sign-in, counting uins up from 100001 with a fresh random token, and logout
 * clears it again. Buy reads that sign-in, so a purchase made before login or after logout answers
 * -1, and one with a blank item name or a price of zero or less answers -2. Exit asks through a
 * dialog on the activity given to onCreate, and answers 6 when there is none or it is finishing.
 */
public class GPApiStandIn implements IGPApi {
    private Activity mActivity;
    private IGPSDKInnerEventObserver mObserver;
    private String mUin;
    private String mToken;
    private int mLastUin = 100000;
    private boolean mPaid;

    public void setLogOpen(boolean open) {
    }

    public void onCreate(Activity activity) {
        mActivity = activity;
    }

    public void setSDKInnerEventObserver(IGPSDKInnerEventObserver observer) {
        mObserver = observer;
    }

    public void initSdk(Activity activity, String appId, String appKey, final IGPSDKInitObsv obsv) {
        final GPSDKInitResult result = new GPSDKInitResult();
        result.mInitErrCode = TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) ? 2 : 0;
        post(new Runnable() {
            public void run() {
                obsv.onInitFinish(result);
            }
        });
    }

    public String getLoginUin() {
        return mUin;
    }

    public String getLoginToken() {
        return mToken;
    }

    public void login(Context context, final IGPUserObsv obsv) {
        mUin = String.valueOf(++mLastUin);
        mToken = UUID.randomUUID().toString();
        post(new Runnable() {
            public void run() {
                obsv.onFinish(new GPUserResult());
            }
        });
    }

    public void buy(GPSDKGamePayment payment, final IGPPayObsv obsv) {
        final GPPayResult result = new GPPayResult();
        if (mUin == null) {
            result.mErrCode = -1;
        } else if (TextUtils.isEmpty(payment.mItemName) || payment.mItemPrice <= 0) {
            result.mErrCode = -2;
        } else {
            result.mErrCode = mPaid ? 0 : 4;
        }
        post(new Runnable() {
            public void run() {
                obsv.onPayFinish(result);
            }
        });
    }

    public void uploadPlayerInfo(GPSDKPlayerInfo info, final IGPUploadPlayerInfoObsv obsv) {
        final GPUploadPlayerInfoResult result = new GPUploadPlayerInfoResult();
        result.mResultCode = !TextUtils.isEmpty(info.mPlayerId) && info.mType >= 100 && info.mType <= 103 ? 0 : 1;
        post(new Runnable() {
            public void run() {
                obsv.onUploadFinish(result);
            }
        });
    }

    public void exit(final IGPExitObsv obsv) {
        post(new Runnable() {
            public void run() {
                if (mActivity == null || mActivity.isFinishing()) {
                    exitResult(obsv, 6);
                    return;
                }
                new AlertDialog.Builder(mActivity)
                        .setMessage("退出游戏？")
                        .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                exitResult(obsv, 1);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                exitResult(obsv, 7);
                            }
                        })
                        .show();
            }
        });
    }

    /** The SDK's own screens offer a logout: it clears the sign-in and tells the game. */
    public void logout() {
        mUin = null;
        mToken = null;
        post(new Runnable() {
            public void run() {
                if (mObserver != null) {
                    mObserver.onSdkLogout();
                }
            }
        });
    }

    /** Only a test's own call makes a payment answer paid (0). */
    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    private void exitResult(IGPExitObsv obsv, int code) {
        GPExitResult result = new GPExitResult();
        result.mResultCode = code;
        obsv.onExitFinish(result);
    }

    private void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
