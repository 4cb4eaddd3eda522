/*
 * Robolectric tests that start MainActivity from the package's launch intent and drive it through
 * the "X5App" JavaScript interface, the WebView clients and the SDK observers. GPApiFactory hands
 * every caller the same GPApiStandIn, which posts each SDK answer to the main looper, so tests
 * idle the looper after each call before checking the loaded URL, toasts, logs or dialogs. State
 * carried between calls within a test includes that instance's sign-in and paid flag, the
 * ShadowLog and ShadowToast records, and the "screenOn" preferences. Paths that end the process
 * are checked by trapping System.exit with a temporary SecurityManager.
 */
package com.tellatro.rxsc.guopan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPApiStandIn;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import y1.shacheng.lt.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page the activity is expected to load at start and again after an SDK logout; the link
     * test shows this host over https staying inside the WebView.
     */
    private static final String DEFAULT_URL = "https://pass.gamesite.example/pass_a/jdk/play/7000210";
    /**
     * mType is given as a name that the activity is expected to turn into a number
     * (TYPE_ENTER_GAME becomes 100 per the log check below); every other value is a quoted string.
     */
    private static final String REPORT = "{\"mType\":\"TYPE_ENTER_GAME\",\"mServerId\":\"1\",\"mServerName\":\"测试服\","
            + "\"mGameVipLevel\":\"3\",\"mPartyName\":\"未加入帮派\",\"mGameLevel\":\"200\","
            + "\"mPlayerNickName\":\"玩家名称\",\"mPlayerId\":\"100001\",\"mBalance\":\"100.0\"}";
    /**
     * The item name is non-empty and the price is positive, so once signed in GPApiStandIn.buy
     * decides the answer by its paid flag alone.
     */
    private static final String PAY = "{\"mItemName\":\"测试商品名\",\"mItemCount\":\"2\",\"mItemPrice\":\"100\","
            + "\"mSerialNumber\":\"111111111\",\"mItemId\":\"101\",\"mPaymentDes\":\"游戏描述\","
            + "\"mReserved\":\"透传参数\",\"mItemOrigPrice\":\"200\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asserting the launcher component first means a manifest change that moves the launcher fails
     * every test here; setup() runs create, start and resume, and idle() then delivers the posted
     * init answer.
     */
    private MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * With READ_PHONE_STATE already granted the activity skips the permission request, which
     * otherwise leaves webview null until an answer arrives.
     */
    private MainActivity launchGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return launch();
    }

    /**
     * Needed after nearly every SDK call, because GPApiStandIn posts its answers to the main
     * looper instead of calling back inline.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This is the object the page's script reaches as X5App, so calling it here behaves like a
     * call from the page.
     */
    private static MainActivity.JavaScriptInterface x5(MainActivity activity) {
        return (MainActivity.JavaScriptInterface) shadowOf(activity.webview).getJavascriptInterface("X5App");
    }

    private GPApiStandIn api() {
        final GPApiStandIn[] api = new GPApiStandIn[1];
        // The factory calls back before returning, so a one-element array is enough to carry out
        // the same instance the activity holds.
        GPApiFactory.getGPApiForMarshmellow(app, obj -> api[0] = (GPApiStandIn) obj);
        return api[0];
    }

    private static boolean logged(String text) {
        // Substring match over every message under MainActivity.TAG since the last
        // ShadowLog.clear().
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(log -> log.msg.contains(text));
    }

    private static String lastUrl(MainActivity activity) {
        // Covers both page loads and the javascript: URLs the activity uses to call into the page.
        return shadowOf(activity.webview).getLastLoadedUrl();
    }

    /** Runs what must end in System.exit(0), with the exit trapped so the test JVM stays. */
    private static void expectExit(Runnable run) {
        // The old manager is put back in finally, so a failing body still leaves later tests
        // without the trap.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission lets setSecurityManager run again in finally.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turning the exit into an exception unwinds run; the status in the message makes
                // exit(1) fail the check below.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            run.run();
            // fail throws AssertionError, not SecurityException, so the catch below does not
            // swallow it.
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    @Test
    public void launchHoldsWakeLockAndLoadsGamePageBehindWelcomeImage() {
        MainActivity activity = launchGranted();

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The welcome image stays visible until sign-in; the sign-in test expects it INVISIBLE
        // afterwards.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcom).getVisibility());
        assertNotNull(activity.findViewById(R.id.myProgressBar));
        assertEquals(activity.webview, ((android.view.ViewGroup) activity.findViewById(R.id.activity_main)).getChildAt(0));
        WebSettings settings = activity.webview.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertNotNull(x5(activity));
        assertEquals(DEFAULT_URL, lastUrl(activity));
    }

    @Test
    public void phoneStatePermissionIsAskedAndEitherAnswerStartsTheSdkWhichLoadsThePageOnlyWithGoodKeys() throws Exception {
        MainActivity activity = launch();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(activity.webview);

        String[] asked = {Manifest.permission.READ_PHONE_STATE};
        // APP_ID is changed by reflection on the instance before the answer arrives, so SDK init
        // reads the new value; an empty id makes initSdk report code 2, which should be logged and
        // leave webview null.
        Field appId = MainActivity.class.getDeclaredField("APP_ID");
        appId.setAccessible(true);
        appId.set(activity, "");
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(logged("初始化配置错误"));
        assertNull(activity.webview);

        // With a non-empty id even a denied answer starts the SDK and loads the page, and the IMEI
        // stays an empty string.
        appId.set(activity, "YOUR_APP_ID");
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(DEFAULT_URL, lastUrl(activity));
        assertEquals("", activity.temp_gamecn_device_imei);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcom).getVisibility());
    }

    @Test
    public void onlyIdIsAndroidIdOrNameUuidOfTheImeisForAnEmptyOne() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, "imei1");
        MainActivity activity = launchGranted();
        // ANDROID_ID is changed after launch, so getOnlyId must read it on each call rather than
        // cache it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", x5(activity).getOnlyId());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        // With ANDROID_ID empty the expected id is the name-based UUID of the IMEI's UTF-8 bytes.
        assertEquals(UUID.nameUUIDFromBytes("imei1".getBytes("utf8")).toString(), x5(activity).getOnlyId());
    }

    @Test
    public void signInHandsUinTokenAndImeisToThePage() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneCount(2);
        shadowOf(tm).setImei(0, "imei1");
        shadowOf(tm).setImei(1, "imei2");
        MainActivity activity = launchGranted();

        // login assigns the next uin (100001 on the instance's first sign-in) and a random token,
        // then posts onFinish; the activity answers by calling guopanCallbackData in the page.
        x5(activity).logIn();
        idle();

        String url = lastUrl(activity);
        assertTrue(url, url.startsWith("javascript:guopanCallbackData(") && url.endsWith(")"));
        // Strips "javascript:guopanCallbackData(" and the closing ")" to parse the JSON argument.
        JSONObject data = new JSONObject(url.substring("javascript:guopanCallbackData(".length(), url.length() - 1));
        assertEquals(api().getLoginUin(), data.getString("game_uin"));
        assertEquals(api().getLoginToken(), data.getString("token"));
        // IMEIs are expected joined by a comma in slot order, slot 0 first.
        assertEquals("imei1,imei2", data.getString("temp_gamecn_device_imei"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.welcom).getVisibility());
    }

    @Test
    public void paymentToastNamesTheAnswerAndBadJsonGivesAnError() {
        MainActivity activity = launchGranted();
        x5(activity).logIn();
        idle();

        // Signed in, valid item and paid flag false, so buy answers code 4 and the toast shows the
        // cancel text.
        x5(activity).pay(PAY);
        idle();
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());

        api().setPaid(true);
        try {
            x5(activity).pay(PAY);
            idle();
            assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        } finally {
            // The paid flag lives on the shared instance, so it is reset even if the assertion
            // fails.
            api().setPaid(false);
        }

        x5(activity).pay("not json");
        // No idle here: a parse failure is expected to toast at once, before anything reaches the
        // SDK.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("异常："));
    }

    @Test
    public void roleReportMapsTypeUploadsAndLogsTheAnswer() {
        MainActivity activity = launchGranted();

        x5(activity).gpReportData(REPORT);
        idle();
        // The expected text is the start of GPSDKPlayerInfo.toString, showing the activity logs
        // the built object.
        assertTrue(logged("mType=100, mGameLevel=200, mPlayerId=100001, mPlayerNickName=玩家名称, mServerId=1"));
        assertTrue(logged("报数据回调:成功"));
        assertFalse(logged("上报数据回调:失败"));

        x5(activity).gpReportData(REPORT.replace("TYPE_ENTER_GAME", "TYPE_UNKNOWN"));
        idle();
        // The player id is still set, so this failure can only come from the mapped type falling
        // outside the 100 to 103 range that uploadPlayerInfo accepts.
        assertTrue(logged("上报数据回调:失败"));

        JSONObject kept = activity.globelReportJSON;
        // Clearing the log keeps earlier reports from matching the check below.
        ShadowLog.clear();
        x5(activity).gpReportData("{broken");
        idle();
        assertFalse(logged("上报数据为"));
        // Broken JSON is expected to fail before anything is logged or stored, so the last good
        // report object stays.
        assertEquals(kept, activity.globelReportJSON);
    }

    @Test
    public void sdkLogoutReloadsTheDefaultPage() {
        MainActivity activity = launchGranted();
        x5(activity).logIn();
        idle();
        assertTrue(lastUrl(activity).startsWith("javascript:"));

        // logout clears uin and token and posts onSdkLogout to the observer the activity
        // registered.
        api().logout();
        idle();
        assertEquals(DEFAULT_URL, lastUrl(activity));
    }

    @Test
    public void backKeyDialogStaysWhenDismissedAndReportsExitThenQuitsWhenConfirmed() {
        final MainActivity activity = launchGranted();
        activity.onBackPressed();
        idle();
        // The negative button answers the exit with code 7, which should leave the activity
        // running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        // A stored report is needed so the confirmed exit can upload it again with mType 103.
        x5(activity).gpReportData(REPORT);
        idle();
        activity.onBackPressed();
        idle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The posted dialog answer and the exit follow the click, so idle runs inside the trapped
        // block.
        expectExit(() -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        });
        assertTrue(activity.isFinishing());
        assertTrue(logged("mType=103"));
    }

    @Test
    public void quitFinishesAndExits() {
        final MainActivity activity = launchGranted();
        // quit exits directly, with no SDK dialog in between.
        expectExit(() -> x5(activity).quit());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void immersiveFlagsAreAppliedOnResume() {
        MainActivity activity = launchGranted();
        // Compares with the activity's own uiFlag19, so this checks that the flags are applied,
        // not which bits they are.
        assertEquals(activity.uiFlag19, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void screenOnIsSavedAndDrivesTheWakeLockWhileResumed() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        // The wake lock is released on pause and taken again on resume.
        controller.pause();
        assertFalse(activity.powerlock.isHeld());
        controller.resume();
        assertTrue(activity.powerlock.isHeld());

        x5(activity).setScreenOn(true);
        x5(activity).setScreenOn(false);
        assertFalse(x5(activity).getScreenOn());
        assertFalse(activity.powerlock.isHeld());
        // Storing false before a second launch shows the saved value is read at start: the new
        // activity does not take the lock.
        x5(activity).setScreenOn(false);
        MainActivity offAtStart = launchGranted();
        assertFalse(offAtStart.powerlock.isHeld());
        x5(offAtStart).setScreenOn(false);

        x5(activity).setScreenOn(true);
        // Both activities share the application's preferences, so the stored value is read back
        // directly.
        assertTrue(app.getSharedPreferences("screenOn", Context.MODE_PRIVATE).getBoolean("ifOn", false));
        assertTrue(activity.powerlock.isHeld());
    }

    @Test
    public void gameLinksStayForeignOrCleartextLinksWeixinPayAndDownloadsOpenOutside() {
        MainActivity activity = launchGranted();
        WebView webview = activity.webview;

        // The same host over https, even with a query, and about:blank stay in the WebView and
        // start nothing.
        assertFalse(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, DEFAULT_URL + "?a=1"));
        assertFalse(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "about:blank"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Another host, or this host over plain http, is handed to a started activity with the URL
        // as its data.
        for (String away : new String[]{"https://game.example/a", "http://pass.gamesite.example/a"}) {
            assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, away));
            assertEquals(away, shadowOf(activity).getNextStartedActivity().getDataString());
        }

        String pay = "weixin://wap/pay?prepayid=1";
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, pay));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(pay, started.getDataString());

        // Any download is expected to open the URL outside with ACTION_VIEW, whatever the mime
        // type or length.
        shadowOf(webview).getDownloadListener().onDownloadStart("https://game.example/g.apk", "", "", "", 1L);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://game.example/g.apk", started.getDataString());
    }

    @Test
    public void progressBarFollowsLoadingAndHidesAtTheEnd() {
        MainActivity activity = launchGranted();
        ProgressBar bar = activity.findViewById(R.id.myProgressBar);

        // Reporting 100 before 40 shows the bar is hidden only at 100 and comes back for later
        // loads.
        shadowOf(activity.webview).getWebChromeClient().onProgressChanged(activity.webview, 100);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        shadowOf(activity.webview).getWebChromeClient().onProgressChanged(activity.webview, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void layoutScrollsUpWhenTheVisibleFrameWouldCoverTheTouch() {
        MainActivity activity = launchGranted();
        View main = activity.findViewById(R.id.activity_main);
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        long now = SystemClock.uptimeMillis();
        // The touch lands 20 pixels above the bottom of the screen.
        activity.webview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, screenHeight - 20, 0));

        RuntimeEnvironment.setQualifiers("h300dp");
        main.requestLayout();
        idle();
        android.graphics.Rect frame = new android.graphics.Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        assertTrue(frame.bottom < screenHeight);
        // Expected scroll is screenHeight - frame.bottom - 20 + 115; with a 800-pixel screen and a
        // frame ending at 300 that is 800 - 300 - 20 + 115 = 595.
        assertEquals(screenHeight - frame.bottom - 20 + 115, main.getScrollY());

        RuntimeEnvironment.setQualifiers("h" + screenHeight + "dp");
        main.requestLayout();
        idle();
        // Back at full height the frame no longer covers the touch and the scroll returns to 0.
        assertEquals(0, main.getScrollY());
    }

    @Test
    public void createAndLoginRoleToastOnBadJson() {
        MainActivity activity = launchGranted();
        x5(activity).createRole("{");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("异常："));
        // Resetting between calls keeps the second check from passing on the first toast.
        ShadowToast.reset();
        x5(activity).loginRole("[");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("异常："));
    }

    @Test
    public void notchChecksFollowTheDevice() {
        assertFalse(MainActivity.hasNotchInOppo(app));
        // The Oppo check is expected to follow this system feature flag; the Huawei and Vivo
        // checks are false on the default Robolectric device.
        shadowOf(app.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(MainActivity.hasNotchInOppo(app));
        assertFalse(MainActivity.hasNotchInHuawei(app));
        assertFalse(MainActivity.hasNotchInVivo(app));
    }
}
