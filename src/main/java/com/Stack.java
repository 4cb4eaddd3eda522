package com;

import android.content.ContentResolver;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Stack {

    // 设备号（android 6.0以下）
    public static String getDeviceId(TelephonyManager tm) {
        return tm.getDeviceId();
    }

    // 读取 Settings.Secure 中的值，如 "android_id"
    public static String secureGetString(ContentResolver resolver, String name) {
        return Settings.Secure.getString(resolver, name);
    }
}
