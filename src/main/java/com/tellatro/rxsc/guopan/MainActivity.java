/*
 * Hosts an HTML5 game in a WebView and connects it to the IGPApi SDK for login, payment and
 * player-data reporting. onCreate takes a screen wake lock according to a stored preference and
 * checks the phone-state permission. It then calls getGuoApi, which obtains the SDK and
 * initialises it. Only a successful init result builds the WebView, reads the device IDs and loads
 * DEFAULT_URL. From then on the page calls back through the "X5App" JavaScript bridge, and SDK
 * observers send results back by running page JavaScript or showing toasts. The shared state is
 * mIGPApi, webview, globelReportJSON and temp_gamecn_device_imei.
 */
package com.tellatro.rxsc.guopan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flamingo.sdk.access.Callback;
import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPExitResult;
import com.flamingo.sdk.access.GPPayResult;
import com.flamingo.sdk.access.GPSDKGamePayment;
import com.flamingo.sdk.access.GPSDKInitResult;
import com.flamingo.sdk.access.GPSDKPlayerInfo;
import com.flamingo.sdk.access.GPUploadPlayerInfoResult;
import com.flamingo.sdk.access.GPUserResult;
import com.flamingo.sdk.access.IGPApi;
import com.flamingo.sdk.access.IGPExitObsv;
import com.flamingo.sdk.access.IGPPayObsv;
import com.flamingo.sdk.access.IGPSDKInitObsv;
import com.flamingo.sdk.access.IGPSDKInnerEventObserver;
import com.flamingo.sdk.access.IGPUploadPlayerInfoObsv;
import com.flamingo.sdk.access.IGPUserObsv;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import y1.shacheng.lt.R;

public class MainActivity extends Activity {

    public static String TAG = "h5gamecnApp_TAG";

    /**
     * Comma-joined device IDs, one per SIM slot. It stays empty until getPhoneImei runs after a
     * successful SDK init, and it also stays empty when the phone-state permission is not granted.
     */
    public String temp_gamecn_device_imei = "";

    /**
     * Base game page. LoadDefaultUrl appends a suffix to it, and its host decides which https
     * links shouldOverrideUrlLoading keeps inside the WebView.
     */
    private static final String  DEFAULT_URL = "https://pass.gamesite.example/pass_a/jdk/play/7000210";

    private ProgressBar myProgressBar;

    /**
     * Created only in initX5WebView, which runs after SDK init code 0. Until then it is null.
     */
    public WebView webview;

    Handler mainHandler;

    /**
     * Last role JSON the page sent through gpReportData. The exit observer mutates it to mType
     * TYPE_EXIT_GAME and reports it once more before quitting.
     */
    public JSONObject globelReportJSON;

    /**
     * Only index 0 is checked in onCreate. The whole array is requested with request code 100.
     */
    private String[] permissions={Manifest.permission.READ_PHONE_STATE};

    // 全屏沉浸式标志
    final int uiFlag19 = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Used below API 19 and only hides the navigation bar. uiFlag19 adds fullscreen, stable layout
     * and sticky immersive mode.
     */
    private final int uiFlag14 = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    // 保持屏幕常亮
    public SharedPreferences gsp;
    /**
     * Created non-reference-counted in onCreate, so the acquires in onCreate and onResume are
     * undone by a single release in onPause or _setScreenOn(false).
     */
    public PowerManager.WakeLock powerlock;

    private long firstTime = 0;

    /**
     * Y coordinate of the last ACTION_DOWN on the WebView, read by the global layout listener to
     * decide how far to scroll.
     */
    private int touchPosition;
    /**
     * Default display height in pixels, captured once in onCreate and compared with the visible
     * frame in addLayoutListener.
     */
    private int mScreenHeight;

    private IGPApi mIGPApi;

    /**
     * Passed together with APP_KEY to initSdk in getGuoApi.
     */
    private String APP_ID = "YOUR_APP_ID";
    private String APP_KEY = "YOUR_APP_KEY";

    //初始化回调
    private IGPSDKInitObsv mInitObsv = new IGPSDKInitObsv() {
        // Only code 0 continues to initWebViewLoadUrl. Codes 1 to 3 and any other code only log,
        // so no WebView is ever created on those paths.
        public void onInitFinish(GPSDKInitResult result) {
            Log.i(TAG, "GPSDKInitResult mInitErrCode: " + result.mInitErrCode);
            // Logs only whether a token exists, never the token itself.
            Log.i(TAG, "loginToken exists: " + (mIGPApi.getLoginToken() != null));
            switch (result.mInitErrCode) {
                case 0:
                    Log.d(TAG, "==onInitFinish: 初始化回调:初始化成功==");
                    initWebViewLoadUrl();
                    break;
                case 1:
                    Log.d(TAG, "==onInitFinish: 初始化回调:初始化网络错误==");
                    break;
                case 2:
                    Log.d(TAG, "==onInitFinish: 初始化回调:初始化配置错误==");
                    break;
                case 3:
                    Log.d(TAG, "==onInitFinish: 初始化回调:游戏需要更新==");
                    break;
            }
        }
    };

    //用户回调
    private IGPUserObsv mUserObsv = new IGPUserObsv() {
        @Override
        public void onFinish(GPUserResult result) {

            // Only 0 (success) acts. 1 logs a failure and any other code is ignored.
            switch (result.mErrCode){
                case 0: {
                    Log.d(TAG, "======登录回调:登录成功=======");
                    String loginUin = mIGPApi.getLoginUin();
                    String loginToken = mIGPApi.getLoginToken();
                    try {
                        // Sends the login to the page as a JavaScript object literal, for example
                        // guopanCallbackData({"game_uin":"…","token":"…","temp_gamecn_device_imei":"…"}).
                        // The page must therefore define a global guopanCallbackData function.
                        JSONObject json = new JSONObject("{}");
                        json.put("game_uin",loginUin);
                        json.put("token",loginToken);
                        json.put("temp_gamecn_device_imei",temp_gamecn_device_imei);
                        webview.loadUrl("javascript:guopanCallbackData("+json.toString()+")");
                        Log.d(TAG, "onFinish: game_uin:"+loginUin);
                        // Hides the welcome overlay only after a successful login, so it covers
                        // the WebView until then.
                        View v = MainActivity.this.findViewById(R.id.welcom);
                        v.setVisibility(View.INVISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 1:{
                    Log.d(TAG, "onFinish: 登录回调:登录失败");
                    break;
                }
            }

        }
    };

    //退出回调
    private IGPExitObsv mExitObsv = new IGPExitObsv() {
        @Override
        public void onExitFinish(GPExitResult result) {
            // 1 means the player confirmed exiting. 6 and 7 only log and leave the game running.
            switch (result.mResultCode) {
                case 1: {
                    Log.d(TAG, "onExitFinish 退出回调:调用退出游戏，请执行退出逻辑");
                    try {
                        // 尚未上报过角色信息时直接退出
                        if (globelReportJSON != null) {
                            // Overwrites the stored type, so the exit report carries the last role
                            // fields the page sent.
                            globelReportJSON.put("mType","TYPE_EXIT_GAME");
                            guopanReportData(globelReportJSON);
                        }
                        // Runs immediately after uploadPlayerInfo is called, without waiting for
                        // mGPUploadPlayerInfoObsv to report the upload result.
                        quitApp();
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                }
                case 6: {
                    Log.d(TAG, "onExitFinish 退出回调:调用退出弹框失败");
                    break;
                }
                case 7: {
                    Log.d(TAG, "onExitFinish 退出回调:调用关闭退出弹框");
                    break;
                }
            }
        }
    };

    //支付回调
    private IGPPayObsv mPayObsv = new IGPPayObsv() {
        @Override
        public void onPayFinish(GPPayResult result) {
            // A null result is dropped without a toast.
            if (result == null) {
                return;
            }
            Log.d(TAG, "onPayFinish: "+result.toString());
            showPayResult(result);
        }

    };

    //角色信息上报回调
    private IGPUploadPlayerInfoObsv mGPUploadPlayerInfoObsv = new IGPUploadPlayerInfoObsv() {
        @Override
        public void onUploadFinish(final GPUploadPlayerInfoResult gpUploadPlayerInfoResult) {
            // Both branches only log: result code 0 means success and any other code means
            // failure.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(gpUploadPlayerInfoResult.mResultCode == 0) {
                        Log.d(TAG, "报数据回调:成功");
                    }
                    else{
                        Log.d(TAG, "上报数据回调:失败");
                    }
                }
            });
        }
    };


    /**
     * Posts to the WebView's message queue so the load runs on the UI thread even when called from
     * SDK callbacks. An empty suffix loads DEFAULT_URL itself. If webview is still null, the
     * NullPointerException from post is caught and its message is toasted.
     */
    public void LoadDefaultUrl(final String suffix){
        Log.d(TAG, "==开始加载url==");
        try{
            webview.post(new Runnable() {
                @Override
                public void run() {
                    String url = DEFAULT_URL+suffix;
                    webview.loadUrl(url);
                }
            });
        }
        catch (Exception e){
            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "==onCreate==");
        // 获取唤醒锁
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Must exist before _getScreenOn and _setScreenOn below, because _setScreenOn acquires
        // this lock.
        powerlock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock:");
        powerlock.setReferenceCounted(false);

        // The preference defaults to true, so a first run keeps the screen on. Because of this
        // guard, only the acquire branch of _setScreenOn is reached here.
        Boolean screenOn = this._getScreenOn();
        if (screenOn) {
            this._setScreenOn(screenOn);
        }

        // 载入界面
        setContentView(R.layout.activity_main);

        // 获取屏幕高度
        WindowManager wm = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

        // Read once. A later rotation does not update it, and addLayoutListener keeps using this
        // value.
        mScreenHeight = wm.getDefaultDisplay().getHeight();




        // From API 23 the permission is granted at runtime. When it is missing, SDK init waits for
        // onRequestPermissionsResult. Below 23 it is granted at install, so init starts at once.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            Log.d(TAG, "高版本检查权限");
            int checkFlag = ContextCompat.checkSelfPermission(this,permissions[0]);
            if (checkFlag != PackageManager.PERMISSION_GRANTED){
                Log.d(TAG, "没有权限请求添加权限");
                startRequestPermission();
            }else{
                Log.d(TAG, "有权限，开始初始化");
                //初始化
                getGuoApi();
            }

        } else{
            //初始化
            Log.d(TAG, "低版本直接初始化");
            getGuoApi();
        }
  
    }

    private void getGuoApi() {
        // The API object arrives through a callback. Inside it the order is: disable logs, forward
        // onCreate, register the logout observer, and only then initSdk with mInitObsv.
        GPApiFactory.getGPApiForMarshmellow(this, new Callback() {

            @Override
            public void onCallBack(IGPApi obj) {
                mIGPApi = obj;
                mIGPApi.setLogOpen(false);
                mIGPApi.onCreate(MainActivity.this);
                mIGPApi.setSDKInnerEventObserver(new IGPSDKInnerEventObserver() {
                    @Override
                    public void onSdkLogout() {
                        Log.d(TAG, "==onSdkLogout: sdk登出回调:登录成功==");
                        // On an SDK logout the game page reloads from DEFAULT_URL with an empty
                        // suffix.
                        LoadDefaultUrl("");
                    }

                    @Override
                    public void onSdkSwitchAccount() {
                    }
                });
                mIGPApi.initSdk(MainActivity.this,APP_ID,APP_KEY,mInitObsv);
            }
        });
    }


    //请求权限
    private void startRequestPermission() {
        // Code 100 must match the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,permissions,100);
    }

    //权限请求回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are ignored. For code 100 getGuoApi runs whether or not the
        // permission was granted, so a denial only leaves the device IDs empty.
        switch (requestCode) {
            case 100:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "onRequestPermissionsResult: succ");
                    }
                    // 拒绝时也初始化，IMEI 为空
                    getGuoApi();
                }
                break;
        }

    }

    /**
     * Chooses a reader by API level: below 23 uses getPhoneImei_low, 23 to 25 uses
     * getPhoneImei_middle, and 26 and up uses getPhoneImei_hight. Each reader returns "" without
     * READ_PHONE_STATE.
     */
    public void getPhoneImei()
    {
        Log.d(TAG, "getPhoneImei: Build.VERSION.SDK_INT:"+Build.VERSION.SDK_INT);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            temp_gamecn_device_imei = getPhoneImei_low();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            temp_gamecn_device_imei = getPhoneImei_middle();
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            temp_gamecn_device_imei = getPhoneImei_hight();
        }
    }

    //获取Imei（android 6.0以下）
    public String getPhoneImei_low() {
        //判断权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "==getPhoneImei_low: 没有权限==");
            return "";
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String  imei = tm.getDeviceId();
        Log.d(TAG, "getPhoneImei_low: imei:" + imei);
        return imei;
    }

    //获取Imei（android 6.0-8.0）
    @TargetApi(Build.VERSION_CODES.M)
    public String getPhoneImei_middle() {
        //判断权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "==getPhoneImei_middle: 没有权限==");
            return "";
        }

        String imei = "";

        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(TELEPHONY_SERVICE);

        // Joins every slot's ID with commas. For example, two slots give "id0,id1". String
        // concatenation turns a null slot ID into the text "null".
        for (int i = 0; i < telephonyManager.getPhoneCount() ; i++) {
            imei =  imei + telephonyManager.getDeviceId(i);
            if(i < (telephonyManager.getPhoneCount()-1))
            {
                imei = imei+",";
            }
        }
        Log.d(TAG, "getPhoneImei_middle: imei:" + imei);
        return imei ;
    }

    //获取Imei（android 8.0以上）
    @TargetApi(Build.VERSION_CODES.O)
    public String getPhoneImei_hight() {
        //判断权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "==getPhoneImei_hight: 没有权限==");
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);

        String imei = "";

        //按sim卡槽数量逐个获取
        for (int i = 0; i < telephonyManager.getPhoneCount() ; i++) {
            // getImei(int) needs API 26, which the dispatch in getPhoneImei ensures. The joining
            // rule is the same as in getPhoneImei_middle.
            imei =  imei + telephonyManager.getImei(i);
            if(i < (telephonyManager.getPhoneCount()-1))
            {
                imei = imei+",";
            }
        }
        Log.d(TAG, "getPhoneImei_hight: imei:" + imei);
        return imei;
    }

    /**
     * The device IDs are read before the page loads, so getOnlyId and the login callback can
     * include them. The WebView must be built before LoadDefaultUrl posts to it.
     */
    private void initWebViewLoadUrl() {

        getPhoneImei();
        Log.d(TAG, "==initWebViewLoadUrl: webview初始化开始==");
        initX5WebView();
        Log.d(TAG, "==initWebViewLoadUrl: webview初始化结束==");
        LoadDefaultUrl("");
    }

    /**
     * Also assigns gsp, which _setScreenOn uses. It must therefore run before any _setScreenOn
     * call, as it does in onCreate.
     */
    public Boolean _getScreenOn() {
        gsp = getSharedPreferences("screenOn", Activity.MODE_PRIVATE);
        return gsp.getBoolean("ifOn",true);
    }
    /**
     * commit writes the preference synchronously, then the wake lock follows the new value. The
     * page can toggle this through the bridge's setScreenOn.
     */
    public void _setScreenOn(Boolean data) {
        SharedPreferences.Editor editor = gsp.edit();
        editor.putBoolean("ifOn",data);
        editor.commit();
        if (data == true) {
            powerlock.acquire();
        } else {
            powerlock.release();
        }
    }

    private void initX5WebView() {
        // Built in code instead of in the layout, and inserted at index 0 of the RelativeLayout,
        // so the progress bar and welcome view added in XML draw above it.
        webview = new WebView(this);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
        webview.setLayoutParams(params1);
        Log.d(TAG, "initX5WebView webview: "+webview);
        RelativeLayout lo = this.findViewById(R.id.activity_main);
        Log.d(TAG, "initX5WebView lo"+lo);
        lo.addView(webview,0);
        WebSettings settings = webview.getSettings();
        // No HTTP cache is used, but DOM storage and an application cache of 8 * 1024 * 1024 =
        // 8388608 bytes in the app cache directory are enabled.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        mediaPlaybackRequiresUserGesture(settings);

        webview.setWebViewClient(new WebViewClient() {
                              @Override
                              public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                  // 如果页面中链接，如果希望点击链接继续在当前browser中响应，
                                  // 而不是新开Android的系统browser中响应该链接，必须覆盖 webview 的 WebViewClient对象。
                                  Log.d(TAG, "===shouldOverrideUrlLoading url===:"+url);
                                  // For http and https, only https links whose host equals
                                  // DEFAULT_URL's host stay in the WebView. A plain-http link to
                                  // that same host still goes to an external viewer. Non-http
                                  // schemes other than the weixin pay prefix keep loading in the
                                  // WebView.
                                  if (url.startsWith("http:") || url.startsWith("https:") ) {
                                      Log.d(TAG, "==shouldOverrideUrlLoading: 1111==");
                                      if (url.startsWith("https:") && Uri.parse(DEFAULT_URL).getHost().equals(Uri.parse(url).getHost())) {
                                          return false;
                                      }
                                      // 外站或明文链接交给系统浏览器，不带着X5App载入
                                      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                      return true;
                                  }
                                  // 微信支付链接交给系统处理，其他的URL仍在当前webview中加载
                                  if(url.startsWith("weixin://wap/pay?")) {
                                      Log.d(TAG, "==shouldOverrideUrlLoading: 2222==");
                                      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                      startActivity(intent);
                                      return true;
                                  }
                                  Log.d(TAG, "==shouldOverrideUrlLoading: 3333==");
                                  return false;
                              }
                          });

        myProgressBar = findViewById(R.id.myProgressBar);
        //显示页面加载进度
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any progress below 100 re-shows the bar if it was hidden, so each new page load
                // shows it again.
                if (newProgress == 100) { //加载完毕时进入
                    myProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == myProgressBar.getVisibility()) {
                        myProgressBar.setVisibility(View.VISIBLE);
                    }
                    myProgressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        //点击下载的时候调用
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                //创建uri
                Uri uri = Uri.parse(url);
                //想要调用系统中有的软件打开网页的话，使用意图ACTION_VIEW
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                //交给系统打开
                startActivity(intent);
            }
        });

        // Exposed to page scripts as window.X5App. Its methods run on the WebView's bridge thread,
        // not the UI thread.
        JavaScriptInterface jsi = new JavaScriptInterface(this);
        webview.addJavascriptInterface(jsi,"X5App");
        // Only records the touch position. Returning false leaves the touch to the WebView as
        // usual.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchPosition = (int) event.getY() ;
                }
                return false;
            }
        });
        addLayoutListener(findViewById(R.id.activity_main));
    }

    /**
     * Scrolls the root up when the soft keyboard would cover the touched spot. heightDifference is
     * how much of the screen is hidden and distance is how far the touch sits above the bottom.
     * For example, with a screen of 1920, a visible bottom of 1120 and a touch at 1500: difference
     * 800 > distance 420, so it scrolls by 800-420+115 = 495. When the keyboard closes the
     * difference drops to about 0, so it scrolls back to 0.
     */
    public void addLayoutListener(final View main) {
        main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                int screenHeight = mScreenHeight;//屏幕高度
                int heightDifference = screenHeight - r.bottom;//弹出部分的高度

                int distance = screenHeight - touchPosition;

                if(distance < heightDifference){
                    main.scrollTo(0, heightDifference - distance +115) ;
                }else{
                    main.scrollTo(0, 0);
                }
            }
        });
    }

    public class JavaScriptInterface {
        Context mContext;
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        //自己定义个和js约定好的JavascriptInterface
        @JavascriptInterface
        public String getOnlyId() {
            return MainActivity.this.getOnlyId();
        }

        //自己定义个和js约定好的JavascriptInterface，上报
        // data字符串格式： {"mType":"TYPE_ENTER_GAME","mServerId":"1","mServerName":"测试服","mGameVipLevel":"3","mPartyName":"未加入帮派","mGameLevel":"200","mPlayerNickName":"玩家名称","mPlayerId":"100001","mBalance":"100.0"}
        @JavascriptInterface
        public void gpReportData(String str) {
            // Invalid JSON skips both the report and the store. guopanReportData catches its own
            // errors, so a parsed object is stored even if the upload fails on a missing field.
            Log.d(TAG, "==========gpReportData str===========:"+str);
            try {
                JSONObject json = new JSONObject(str);
                guopanReportData(json);
                globelReportJSON = json;
            } catch (JSONException e) {
                Log.d(TAG, "gpReportData: "+e.getMessage());
            }
        }

        //自己定义个和js约定好的JavascriptInterface，支付
        //{"mItemName":"测试商品名","mItemCount":"2","mItemPrice":"100","mSerialNumber":"111111111","mItemId":"101","mPaymentDes":"游戏描述","mReserved":"透传参数","mItemOrigPrice":"200"}
        @JavascriptInterface
        public void pay(String str) {
            // Catches everything, including the NumberFormatException that invokeBuy lets escape
            // from parseFloat, and shows it as a toast.
            try {
                JSONObject json = new JSONObject(str);
                Log.d(TAG, "pay: "+str);
                invokeBuy(json);
            }catch (Exception e){
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        //自己定义个和js约定好的JavascriptInterface，登录
        @JavascriptInterface
        public void logIn() {
            Log.d(TAG, "=========guo pan logIn=======");
            // Uses the application context. The result reaches mUserObsv, which passes it to the
            // page through guopanCallbackData.
            mIGPApi.login(MainActivity.this.getApplication(),mUserObsv);
        }

        //自己定义个和js约定好的JavascriptInterface，登出
        @JavascriptInterface
        public void logOut() {

        }

        //自己定义个和js约定好的JavascriptInterface，创建角色
        @JavascriptInterface
        public void createRole(String str) {
            try {
                // Only checks that the string parses. Nothing is sent to the SDK, and a parse
                // error becomes a toast.
                JSONObject json = new JSONObject(str);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        //自己定义个和js约定好的JavascriptInterface，登录游戏角色
        @JavascriptInterface
        public void loginRole(String str) {
            try {
                // Same as createRole: a parse check only, with a toast on failure.
                JSONObject json = new JSONObject(str);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        //自己定义个和js约定好的JavascriptInterface，退出
        @JavascriptInterface
        public void quit() {
            // Quits directly, without the SDK exit dialog and without the TYPE_EXIT_GAME report
            // that the back button's exit path sends.
            quitApp();
        }

        @JavascriptInterface
        public Boolean getScreenOn() {
            return MainActivity.this._getScreenOn();
        }

        @JavascriptInterface
        public void setScreenOn(Boolean b) {
            MainActivity.this._setScreenOn(b);
        }
    }

    /**
     * finish is followed by process termination, so no later lifecycle code is relied on.
     */
    public void quitApp() {
        this.finish();
        System.exit(0);
    }

    /**
     * Returns the Android ID unless it is empty or equal to one fixed value. In those cases it
     * returns a name-based UUID built from the UTF-8 bytes of the device IDs, so the same ID
     * string always gives the same UUID. A null Android ID passes both checks and is returned as
     * null.
     */
    public String getOnlyId() {
        String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if("".equals(androidId) || "9774d56d682e549c".equals(androidId))
        {
            try {
                androidId = UUID
                        .nameUUIDFromBytes(temp_gamecn_device_imei.getBytes("utf8"))
                        .toString();
            } catch (UnsupportedEncodingException e) {
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_LONG).show();
                throw new RuntimeException(e);

            }

        }

        return androidId;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void mediaPlaybackRequiresUserGesture(WebSettings settings) {
        // The setter exists only from API 17. Turning it off lets the game start audio and video
        // without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API 17
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Opens the SDK exit flow instead of finishing. mExitObsv decides whether to quit.
            // Errors, for example when mIGPApi is not set yet, are only logged.
            mIGPApi.exit(mExitObsv);

        }catch (Exception e){
            Log.d(TAG, "======onBackPressed ex: "+ e.getMessage());
        }
    }

    /**
     * Looks up a vendor utility class by name through reflection. Any missing class, method or
     * invocation error is caught, and false is returned.
     */
    public static boolean hasNotchInHuawei(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            if (get != null) {
                ret = (boolean) get.invoke(HwNotchSizeUtil);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean hasNotchInOppo(Context context) {
        // A plain system-feature query, true only when the device declares that feature string.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * Scans the vendor class for the first method named isFeatureSupport, ignoring case, and
     * invokes it statically with a fixed flag. If no such method exists or anything throws, it
     * returns false.
     */
    public static boolean hasNotchInVivo(Context context){
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class FtFeature = classLoader.loadClass("android.util.FtFeature");

            Method[] methods = FtFeature.getDeclaredMethods();
            if(methods != null){
                for(int i = 0; i< methods.length; i++){

                    Method method = methods[i];

                    if(method != null){
                        if(method.getName().equalsIgnoreCase("isFeatureSupport")){
                            ret = (boolean)method.invoke(FtFeature, 0x00000020);
                            break;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags every time the window gains focus.
        if (hasFocus) {
            doAdapter();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "=================onResume==============");
        // Re-acquires the lock on each resume when the preference is on, pairing with the release
        // in onPause.
        if (this._getScreenOn()) {
            powerlock.acquire();
        }

        doAdapter();

        // Any change in system UI visibility, for example bars revealed by a swipe, immediately
        // reapplies the flags.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Log.d(TAG, "=================onResume   setOnSystemUiVisibilityChangeListener==============");
                doAdapter();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        powerlock.release();
    }

    public void doAdapter() {
        // API 19 and up get sticky immersive fullscreen. Older versions only hide the navigation
        // bar.
        getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? uiFlag19 : uiFlag14);
    }

    /**
     * A missing key throws JSONException, which shows a toast and returns before buy. mItemCount
     * accepts a number or a numeric string such as "2". The prices must be numeric strings such as
     * "100", otherwise NumberFormatException escapes to the bridge's pay.
     */
    private void invokeBuy(JSONObject data){
        Log.d(TAG, "===============invokeBuy================");
        GPSDKGamePayment pamentInfo = new GPSDKGamePayment();
        pamentInfo.mCurrentActivity = MainActivity.this;
        try {
            pamentInfo.mItemCount = data.getInt("mItemCount");
            pamentInfo.mPaymentDes = data.getString("mPaymentDes");
            pamentInfo.mReserved = data.getString("mReserved");
            pamentInfo.mItemPrice = Float.parseFloat(data.getString("mItemPrice"));
            pamentInfo.mItemName = data.getString("mItemName");
            pamentInfo.mSerialNumber = data.getString("mSerialNumber");
            pamentInfo.mItemOrigPrice = Float.parseFloat(data.getString("mItemOrigPrice"));
            pamentInfo.mItemId = data.getString("mItemId");
        }catch (JSONException e){
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        mIGPApi.buy(pamentInfo,mPayObsv);
    }

    void showPayResult(GPPayResult data) {
        // Turns each known SDK payment code into a short toast. Any unlisted code shows "fail "
        // followed by the result's toString.
        switch (data.mErrCode) {
            case 0:
                show(this, "购买成功");
                break;
            case 4:
                show(this, "用户取消");
                break;
            case -1:
                show(this, "无登陆");
                break;
            case 5:
                show(this, "服务器错误");
                break;
            case 1:
                show(this, "用户被限制");
                break;
            case 3:
                show(this, "该订单已经完成");
                break;
            case 7:
                show(this, "后台购买成功");
                break;
            case 2:
                show(this, "余额不足");
                break;
            case 6:
                show(this, "后台正在轮循购买");
                break;
            case 8:
                show(this, "后台购买超时");
                break;
            case 9:
                show(this, "登录态失效");
                break;
            case 1000:
                show(this, "其他错误");
                break;
            case -2:
                show(this, "参数错误");
                break;
            default:
                show(this, "fail " + data.toString());
                break;
        }
    }

    public static void show(Context context, CharSequence txt) {
        Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * mType maps as follows: TYPE_ENTER_GAME to 100, TYPE_LEVEL_UP to 101, TYPE_CREATE_ROLE to 102
     * and TYPE_EXIT_GAME to 103. Any other string leaves the field at its default. All other
     * fields are required strings. mBalance "100.0" becomes 100.0f. A missing key or non-numeric
     * balance aborts the upload and is only logged.
     */
    public void guopanReportData(JSONObject data){
        Log.d(TAG,"================guopanReportData 开始数据上报==================="+data.toString());
        try {
            GPSDKPlayerInfo temp = new GPSDKPlayerInfo();
            if("TYPE_ENTER_GAME".equals(data.getString("mType")))
                temp.mType = 100;
            else if("TYPE_LEVEL_UP".equals(data.getString("mType")))
                temp.mType = 101;
            else if("TYPE_CREATE_ROLE".equals(data.getString("mType")))
                temp.mType = 102;
            else if("TYPE_EXIT_GAME".equals(data.getString("mType")))
                temp.mType = 103;
            temp.mGameLevel = data.getString("mGameLevel");
            temp.mPlayerId = data.getString("mPlayerId");
            temp.mPlayerNickName = data.getString("mPlayerNickName");
            temp.mServerId = data.getString("mServerId");
            temp.mServerName = data.getString("mServerName");
            temp.mBalance = Float.parseFloat(data.getString("mBalance"));
            temp.mGameVipLevel = data.getString("mGameVipLevel");
            temp.mPartyName = data.getString("mPartyName");
            Log.d(TAG,"上报数据为：" + temp.toString());
            //上报角色信息
            mIGPApi.uploadPlayerInfo(temp, mGPUploadPlayerInfoObsv);
        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG, "guopanReportData error:"+e.getMessage());
        }


    }
}
