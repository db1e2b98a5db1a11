/*
 * Static helpers that answer questions about the device and the app, using Android system services
 * and Build fields: network state, OS level, which mobile services are present, permission state
 * and a hashed device identifier. No method keeps state. getGCMRegister combines getId,
 * getDeviceName and getAppVerionCode with a Play services check to build the registration object,
 * and AppConf also calls getId and getAppVerionCode.
 */
package lv.inbox.mailapp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.inbox.mailapp.rest.model.GCMRegister;

public class AndroidUtils {

    private static final String TAG = "lv.inbox.mailapp.util.AndroidUtils";

    public static boolean isReleaseBuild() {
        return true;
    }

    /**
     * Returns true if no Wi-Fi connection is active.
     */
    public static boolean isMobileData(Context context) {
        // Only the Wi-Fi network is looked up, so anything other than a connected Wi-Fi link
        // counts as mobile data, including having no network at all.
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return !wifi.isConnected();
    }

    public static boolean isDataRoaming(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no mobile network info object, the result is false rather than an
        // exception.
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ni != null && ni.isRoaming();
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Tries the telephony device id first, then the secure-settings identifier, then the build
     * serial, and hashes whichever value it ends up with.
     */
    public static String getId(Context ctx) {
        String id = "";
        TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // With no telephony service, id stays empty and the fallback below runs. A
            // SecurityException from a missing permission is swallowed in the same way.
            if(mTelephonyMgr != null)
                id = mTelephonyMgr.getDeviceId();
        } catch (SecurityException e){
            // If permissions not given - do nothing
        } catch (Throwable e){
            Log.e(TAG,"Could not retrieve device id",e);
        }
        // A null id and an empty id both fall through to the secure-settings identifier. If
        // reading that throws, the build serial is used instead.
        if(id == null || id.length() == 0) {
            try {
                id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable e){
                Log.e(TAG,"Could not retrieve androidID",e);
                id = android.os.Build.getSerial();
            }
        }
        // Every path ends here, so callers get the result of StringUtils.sha1Encode and never the
        // raw identifier.
        return StringUtils.sha1Encode(id);
    }

    public static String getDeviceName() {
       return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Builds a fresh map keyed by the Build field names, with OS version data under
     * Build.VERSION.* keys. The two app version entries are fixed literals, not values read from
     * the package manager.
     */
    public static Map<String, String> getDeviceInfo() {
        Map<String, String>deviceInfo = new HashMap<>();
        deviceInfo.put("BOARD",Build.BOARD);
        deviceInfo.put("BOOTLOADER",Build.BOOTLOADER);
        deviceInfo.put("BRAND",Build.BRAND);
        deviceInfo.put("CPU_ABI",Build.CPU_ABI);
        deviceInfo.put("CPU_ABI2",Build.CPU_ABI2);
        deviceInfo.put("DEVICE",Build.DEVICE);
        deviceInfo.put("DISPLAY",Build.DISPLAY);
        deviceInfo.put("FINGERPRINT",Build.FINGERPRINT);
        deviceInfo.put("HARDWARE",Build.HARDWARE);
        deviceInfo.put("HOST",Build.HOST);
        deviceInfo.put("MANUFACTURER",Build.MANUFACTURER);
        deviceInfo.put("MODEL",Build.MODEL);
        deviceInfo.put("PRODUCT",Build.PRODUCT);
        deviceInfo.put("SERIAL",Build.SERIAL);
        deviceInfo.put("TAGS",Build.TAGS);
        deviceInfo.put("TYPE",Build.TYPE);
        deviceInfo.put("Build.VERSION.CODENAME",Build.VERSION.CODENAME);
        deviceInfo.put("Build.VERSION.RELEASE",Build.VERSION.RELEASE);
        deviceInfo.put("Build.VERSION.SDK_INT",Integer.toString(Build.VERSION.SDK_INT));
        deviceInfo.put("eu.inbox.mailapp.VERSION_CODE", "210068002");
        deviceInfo.put("eu.inbox.mailapp.VERSION_NAME", "6.8.2");
        return deviceInfo;
    }

    /**
     * Returns true if host is before Honeycomb.
     */
    public static boolean isPreHoneyComb(){
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Returns true if Google Play services or Huawei mobile services are available.
     */
    public static boolean isGooglePlayHuaweiMobileServicesAvailable(Context context){
        // Google is checked first, and the Huawei check runs only when Google does not report
        // SUCCESS. Both results are compared against the Google ConnectionResult constant.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS ||
                HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Returns true if host is before Ice Cream Sandwich.
     */
    public static boolean isPreICS(){
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Returns true if host is before Jelly Bean.
     */
    public static boolean isPreJB(){
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Looks up this app's own package. A NameNotFoundException yields 0, which callers such as
     * getGCMRegister and AppConf.getUA pass on as the version.
     */
    public static int getAppVerionCode(Context context){
        try{
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getApplicationInfo().packageName,PackageManager.GET_CONFIGURATIONS);
            return pi.versionCode;
        }
        catch(PackageManager.NameNotFoundException nnfe){
            return 0;
        }
    }

    public static GCMRegister getGCMRegister(String registrationId,Context ctx, List<String> emails){
        int appVersion = AndroidUtils.getAppVerionCode(ctx);
        // Only the Google check decides the platform. Any result other than SUCCESS is reported as
        // HMS, including on devices that have neither service.
        boolean googlePlayAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx)
                == ConnectionResult.SUCCESS;
        String platType = googlePlayAvailable ? "GOOGLE" : "HMS";
        // getId runs the whole identifier lookup and hashing again on every call.
        return new GCMRegister(registrationId, getId(ctx), getDeviceName(), appVersion, emails, platType);
    }

    public static boolean isNetworkAvailable(Context ctx){
        ConnectivityManager connMan = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and is connected. With no active network the
        // result is false.
        NetworkInfo ni = connMan.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Does the same lookup as getAppVerionCode, but a missing package propagates as
     * NameNotFoundException instead of becoming 0.
     */
    public static PackageInfo getApplicationInfo(Context context) throws PackageManager.NameNotFoundException{
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getPackageInfo(context.getApplicationInfo().packageName, PackageManager.GET_CONFIGURATIONS);
    }

    /**
     * Each isPost* check is inclusive: it is true on the named API level and on every later level.
     * For example, isPost9 is true from API 28 and isPost10 from API 29.
     */
    public static boolean isPostKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isPost9() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isPost10() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isPostO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPostLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isPostM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isPostNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasReadContactsPerm(Context context) {
        // Below Marshmallow, permissions are granted at install time, so the method returns true
        // without asking. From M on, it reports the current runtime grant state.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

}
