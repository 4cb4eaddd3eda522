// Stand-in for the game SDK (a sign-in and billing service, not rebuilt here): only what the app uses.
package com.flamingo.sdk.access;

public class GPUploadPlayerInfoResult {
    public int mResultCode;
}
