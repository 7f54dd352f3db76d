/*
 * Static bridge between the cocos2d-x native layer and Android: helpers for device, app and asset
 * details, alarm-driven pet notifications, and login and payment through RTVSDK, plus native
 * declarations that carry results back. A payment runs pay, which maps the numeric code to a
 * product id and posts to the main looper, then rtvSdkDoCharge, which logs in first when needed,
 * then rtvSdkDoChargeImpl, whose SDK callbacks go through onPaymentResultCallback to the native
 * handlePaymentResult. Login results take the same route through onLoginResultCallback to
 * handleLoginResult. Context and activity lookups go through BaseActivity, so its onCreate must
 * have run first.
 */
package com.welrodex.walkingdead8848;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.dataeye.DCAgent;
import com.seltatro.rtvsdk.api.RTVChargeCallback;
import com.seltatro.rtvsdk.api.RTVLoginCallback;
import com.seltatro.rtvsdk.api.RTVSDK;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.ResException;
import com.seltatro.utdid.ta.device.UTDevice;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class Native {
    static private final String TAG = Native.class.getSimpleName();

    static private int sPayCode = 0;

    /**
     * Keeps only the size bits of screenLayout; SCREENLAYOUT_SIZE_LARGE and XLARGE give true,
     * while SMALL, NORMAL and UNDEFINED give false.
     */
    public static boolean isTablet() {
        // screen layout is large or bigger
        return (BaseActivity.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getDeviceId() {
        // The device id the SDK reports, which stays the same between calls and launches.
        return UTDevice.getUtdid(BaseActivity.getContext());
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static void installApk(String path) {
    }

    public static void openUrl(String url) {
    }

    /**
     * Any exception from the package lookup is swallowed and "1.0.0" is returned instead.
     */
    public static String getRunningAppVersion() {
        String str = "1.0.0";
        try {
            PackageInfo packageInfo = BaseActivity.getContext().getPackageManager().getPackageInfo(BaseActivity.getContext().getPackageName(), 0);
            str = packageInfo.versionName;
        } catch (Exception e) {

        }
        return str;
    }

    public static String getRunningAppInfo() {
        return "";
    }

    public static String getApkPath() {
        return BaseActivity.getContext().getPackageCodePath();
    }

    public static Object getAssetManager() {
        return BaseActivity.getContext().getAssets();
    }

    public static void finishGameActivity() {
        ((Activity)BaseActivity.getContext()).finish();
    }

    /**
     * An empty suffix returns the asset listing unfiltered; suffix ".png" keeps "bg.png" and drops
     * "bg.jpg". If listing throws IOException the initial empty array is returned. Only
     * IOException is caught, so suffix must be non-null.
     */
    public static String[] getFileNamesInAssets(String subPath, String suffix) {
        String listStrings[] = new String[] {};
        try {
            listStrings  = BaseActivity.getContext().getAssets().list(subPath);
            if (suffix.length() > 0) {
                ArrayList<String> finalListStrings = new ArrayList<String>();
                for (String fileName : listStrings) {
                    if (fileName.endsWith(suffix)) {
                        finalListStrings.add(fileName);
                    }
                }
                listStrings = finalListStrings.toArray(new String[finalListStrings.size()]);
            }
        } catch (IOException e) {

        }

        return listStrings;
    }

    public static void playVideo(String nativeVideoPath) {
    }

    public static native void videoFinished(int errorcode);

    /**
     * ACTION_SENDTO opens an SMS composer addressed by the smsto URI with info prefilled in the
     * body; the user sends it from there.
     */
    public static void sendSms(String info) {
        Uri smsToUri = Uri.parse("smsto:10000");
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", info);
        BaseActivity.getContext().startActivity(intent);
    }

    /**
     * Schedules a one-shot broadcast of action ACTION_PET_ plus petIdx, which BaseActivity's
     * receiver posts as a notification. PendingIntents match on action, not extras, so each index
     * has its own alarm, and calling again for the same index replaces the pending title and
     * content (FLAG_UPDATE_CURRENT) and the trigger time.
     */
    public static void schedulePetNotification(int petIdx, String title, String content, int delayInSec) {
        Context cxt = BaseActivity.getContext();
        //广播Intent
        Intent it = new Intent("com.czpandas.ACTION_PET_" + petIdx);
        it.putExtra("title", title);
        it.putExtra("content", content);

        //定义一个PendingIntent
        PendingIntent piIntent = PendingIntent.getBroadcast(cxt, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        //定时触发闹钟
        AlarmManager am = (AlarmManager)cxt.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime counts through sleep and ignores wall-clock changes, and the WAKEUP
        // type wakes the device; delayInSec 60 fires 60000 ms after now.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayInSec * 1000, piIntent);
    }

    public static void cancelPetNotification(int petIdx) {
        Context cxt = BaseActivity.getContext();
        //广播Intent
        Intent it = new Intent("com.czpandas.ACTION_PET_" + petIdx);

        //查询是否存在正在运行的PendingIntent
        PendingIntent piIntent = PendingIntent.getBroadcast(cxt, 0, it, PendingIntent.FLAG_NO_CREATE);
        if (piIntent != null) {
            //取消Alarm
            AlarmManager am = (AlarmManager)cxt.getSystemService(Context.ALARM_SERVICE);
            am.cancel(piIntent);
        }
    }

    //启动时是否播放音乐
    public static boolean isStartupMusicEnabled() {
        return true;
    }

    //展示更多游戏
    public static void showMoreGames() {
    }


    //退出之前，是否执行退出游戏操作。
    public static void preExit() {
        // Does not exit by itself; it asks native code to show its exit dialog, and confirmExit is
        // the call that ends the game.
        showGameExitDialog();
    }

    //java 调用 cocos2dx
    public static native void showGameExitDialog();
    public static native void handleLoginResult(int result, boolean isVisitor, String uuid, String displayId);
    public static native void handlePaymentResult(int result, int sdkResult);
    public static native void exitGame();


    //确认退出，是否执行结束游戏动作
    public static void confirmExit() {
        DCAgent.onKillProcessOrExit();
        Native.exitGame();
    }

    //在游戏进行中，暂停游戏
    public static void onPauseInGaming() {
    }
    //在游戏进行中，恢复游戏
    public static void onResumeInGaming() {
    }


    /**
     * Result codes handed to native handlePaymentResult; the LOGIN_ codes below follow the same 0,
     * 1, 2 pattern for handleLoginResult.
     */
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_FAIL = 1;
    public static final int PAY_CANCEL = 2;

    public static final int LOGIN_SUCCESS = 0;
    public static final int LOGIN_FAIL = 1;
    public static final int LOGIN_CANCEL = 2;

    /**
     * Maps pay codes 1 through 20 to SDK product ids; any other code yields an empty string, which
     * pay still passes on to the charge.
     */
    private static String convertToBillingString(int paycode){
        String billingCode = "";

        switch (paycode) {
            case 1:
                billingCode = "com.dordaren.overwatch.coins4000";
                break;
            case 2:
                billingCode = "com.dordaren.overwatch.coins9900";
                break;
            case 3:
                billingCode = "com.dordaren.overwatch.coins19000";
                break;
            case 4:
                billingCode = "com.dordaren.overwatch.coins29000";
                break;
            case 5:
                billingCode = "com.dordaren.overwatch.diamond40";
                break;
            case 6:
                billingCode = "com.dordaren.overwatch.diamond99";
                break;
            case 7:
                billingCode = "com.dordaren.overwatch.diamond285";
                break;
            case 8:
                billingCode = "com.dordaren.overwatch.diamond580";
                break;
            case 9:
                billingCode = "com.dordaren.overwatch.bomb20";
                break;
            case 10:
                billingCode = "com.dordaren.overwatch.fulllevel";
                break;
            case 11:
                billingCode = "com.dordaren.overwatch.newbie";
                break;
            case 12:
                billingCode = "com.dordaren.overwatch.vip";
                break;
            case 13:
                billingCode = "com.dordaren.overwatch.revive";
                break;
            case 14:
                billingCode = "com.dordaren.overwatch.gaofushuai";
                break;
            case 15:
                billingCode = "com.dordaren.overwatch.tongguan";
                break;
            case 16:
                billingCode = "com.dordaren.overwatch.unlockall";
                break;
            case 17:
                billingCode = "com.dordaren.overwatch.pack1";
                break;
            case 18:
                billingCode = "com.dordaren.overwatch.pack2";
                break;
            case 19:
                billingCode = "com.dordaren.overwatch.pack3";
                break;
            case 20:
                billingCode = "com.dordaren.overwatch.pack4";
                break;
        }

        return billingCode;
    }

    /**
     * The product id is resolved on the calling thread, then posting with zero delay runs the SDK
     * charge on the main thread whichever thread called pay. Exceptions while starting the charge
     * are only logged, so native code gets no payment result for them.
     */
    public static void pay(final int paycode) {
        Log.d(TAG, "pay:" + paycode);
        final Context cxt = BaseActivity.getContext();
        final String payCode = convertToBillingString(paycode);
        Handler mainHandler = new Handler(cxt.getMainLooper());
        Runnable myRunnable = new Runnable() {
            public void run() {
                try
                {
                    Log.d(TAG, "call rtvSdkDoCharge:" + payCode);
                    Native.rtvSdkDoCharge(payCode);
                } catch (Exception e){
                    Log.e(TAG, "pay", e);
                }
            }
        };
        mainHandler.postDelayed(myRunnable, 0);
    }

    public static int getRuntimeSdkType() {
        return 0;
    }

    /**
     * A missing runningsdk_ptype key gives 0, and a missing meta-data bundle throws inside the
     * try, which also gives 0; getSDKFType does the same for runningsdk_ftype.
     */
    public static int getSDKPType() {
        int sdkType = 0;
        try {
            Context cxt = BaseActivity.getContext();
            ApplicationInfo ai = cxt.getPackageManager().getApplicationInfo(cxt.getPackageName(), PackageManager.GET_META_DATA);
            sdkType = ai.metaData.getInt("runningsdk_ptype",0);
        } catch (Exception e) {

        }
        return sdkType;
    }

    public static int getSDKFType() {
        int sdkType = 0;
        try {
            Context cxt = BaseActivity.getContext();
            ApplicationInfo ai = cxt.getPackageManager().getApplicationInfo(cxt.getPackageName(), PackageManager.GET_META_DATA);
            sdkType = ai.metaData.getInt("runningsdk_ftype",0);
        } catch (Exception e) {

        }
        return sdkType;
    }

    /**
     * Every caller here passes 0 for useSdkCode. Posting to the main looper runs
     * handlePaymentResult on the main thread whichever thread delivered the SDK callback.
     */
    private static void onPaymentResultCallback(final int result, final int useSdkCode) {
        Log.d(TAG, "onPaymentResultCallback:" + result + "," + useSdkCode);
        final Context cxt = BaseActivity.getContext();
        Handler mainHandler = new Handler(cxt.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                try
                {
                    Native.handlePaymentResult(result, useSdkCode);
                } catch (Exception e){
                    Log.e(TAG, "handlePaymentResult", e);
                }
            }
        };
        mainHandler.postDelayed(myRunnable, 0);
    }


    /**
     * Login failure and cancel both arrive here with visitor true and empty uuid and displayId, so
     * native code gets no user id for those results.
     */
    private static void onLoginResultCallback(final int result, final boolean visitor, final String uuid, final String displayId) {
        Log.d(TAG, "onLoginResultCallback:" + result + "," + visitor + "," + uuid + "," + displayId);
        final Context cxt = BaseActivity.getContext();
        Handler mainHandler = new Handler(cxt.getMainLooper());
        Runnable myRunnable = new Runnable() {
            public void run() {
                try
                {
                    Native.handleLoginResult(result, visitor, uuid, displayId);
                } catch (Exception e){
                    Log.e(TAG, "handleLoginResult", e);
                }
            }
        };
        mainHandler.postDelayed(myRunnable, 0);
    }

    /**
     * For each SDK outcome, native code is notified first through onLoginResultCallback, then
     * callback.done gets true or false as its result and null as the error.
     */
    private static void rtvSdkDoLogin(final Callback callback) {
        Activity activity = BaseActivity.getInstance();
        // 调起登录页面
        RTVSDK.login(activity, new RTVLoginCallback() {

            @Override
            public void loginSuccess(boolean isVisitor, String uuid, String displayId, String createTime,
                                     JSONObject extra) {
                onLoginResultCallback(Native.LOGIN_SUCCESS, isVisitor, uuid, displayId);
                callback.done(true, null);

                Log.d(TAG, "登录成功");
            }

            @Override
            public void loginFailed(Throwable error) {
                onLoginResultCallback(Native.LOGIN_FAIL, true, "", "");
                callback.done(false, null);

                Log.d(TAG, "登录失败");
            }

            @Override
            public void loginCancel() {
                onLoginResultCallback(Native.LOGIN_CANCEL, true, "", "");
                callback.done(false, null);
            }
        });
    }

    /**
     * A cancelled login also hands false to done, so it is reported as PAY_FAIL, not PAY_CANCEL;
     * when already logged in the charge starts at once.
     */
    private static void rtvSdkDoCharge(final String payCode) {
        Log.d(TAG, "in rtvSdkDoCharge:" + payCode);
        boolean bLogined = RTVSDK.isLogined();
        if(!bLogined) {
            Log.d(TAG, "login ...");
            rtvSdkDoLogin(new Callback() {
                @Override
                public <T> void done(T result, Exception e){
                    Log.d(TAG, "login result=" + result);
                    boolean bLoginSuccess = (Boolean)result;
                    if(bLoginSuccess){
                        rtvSdkDoChargeImpl(payCode);
                    }else{
                        onPaymentResultCallback(PAY_FAIL, 0);
                    }
                }
            });
        }else{
            Log.d(TAG, "logined. " + payCode);
            rtvSdkDoChargeImpl(payCode);
        }
    }

    /**
     * Each of the three SDK outcomes maps to one PAY_ code sent to native code; failure and cancel
     * also show a long toast.
     */
    private static void rtvSdkDoChargeImpl(final String payCode) {
        Log.d(TAG, "charge : " + payCode);
        final Context cxt = BaseActivity.getContext();
        Activity activity = BaseActivity.getInstance();

        RTVSDK.charge(activity, payCode, "", new RTVChargeCallback() {

            @Override
            public void chargeDone() {
                Log.d(TAG, "charge success");
                onPaymentResultCallback(Native.PAY_SUCCESS, 0);
            }

            @Override
            public void chargeFailed(Throwable error) {
                Log.d(TAG, "charge failed");
                onPaymentResultCallback(Native.PAY_FAIL, 0);
                Toast.makeText(cxt, "充值失败", Toast.LENGTH_LONG).show();

                // A ResException carries a string resource id, resolved through the context for
                // the log line; other errors are logged through string concatenation.
                if (error instanceof ResException) {
                    Log.d(TAG, "充值失败" + cxt.getString(((ResException) error).getRes()));
                } else {
                    Log.d(TAG, "充值失败" + error);
                }
            }

            @Override
            public void chargeCancel() {
                Log.d(TAG, "charge cancel");
                onPaymentResultCallback(Native.PAY_CANCEL, 0);
                Toast.makeText(cxt, "充值取消", Toast.LENGTH_LONG).show();
                Log.d(TAG, "充值取消");
            }
        });
    }

    //是否需要进行登入。
    public static boolean isSDKNeedLogin() {
        return true;
    }


    public static final int STATE_NOT_LOGIN = 0;
    public static final int STATE_USER = 1;
    public static final int STATE_VISITOR = 2;

    //获得用户的登入状态
    public static int  getSDKLoginState() {
        // A visitor login gives STATE_VISITOR (2) and any other login STATE_USER (1); not logged
        // in, or any exception from the SDK, gives STATE_NOT_LOGIN (0).
        try {
            boolean bLogined = RTVSDK.isLogined();
            if(bLogined){
                boolean bVisitor = RTVSDK.isVisitor();
                if(bVisitor){
                    return STATE_VISITOR;
                }else{
                    return STATE_USER;
                }
            }
        }catch(Exception e){
            Log.e(TAG, "getSDKLoginState", e);
        }
        return STATE_NOT_LOGIN;
    }

    //调用用户登录
    public static void callSDKLogin(){
        // With Callback.NONE the outcome reaches native code only through handleLoginResult.
        try {
            rtvSdkDoLogin(Callback.NONE);
        }catch(Exception e){
            Log.e(TAG, "callSDKLogin", e);
        }
    }

    public static final String CZP_CHANEL = "czp_chanel";
    /**
     * Returns an empty string when there is no meta-data bundle, the czp_chanel key is absent, or
     * the lookup throws.
     */
    public static String czChanelId(){
        try {
            Context cxt = BaseActivity.getContext();
            ApplicationInfo ai = cxt.getPackageManager().getApplicationInfo(cxt.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = ai.metaData;
            if(data != null && data.containsKey(CZP_CHANEL)){
                return data.getString(CZP_CHANEL);
            }
        }catch(Exception e){
        }
        return "";
    }

    public static native void passActivityInstanceToNative(Object object);
    private static String sContentToShare = "";
    private static String sImageToShareString = "";
}
