/*
 * Stores app settings and server details in one private SharedPreferences file named by SHP_NAME,
 * and reads them back through static methods that take a Context. Writers batch their puts into
 * one Editor. setGeneralAppDetails stores everything setAppDetails stores, plus both server
 * records. setServerDetails and setAdServerDetails each update one record. Readers use two
 * sources: some read keys from this file with fixed defaults, while others, including the server
 * and ad server ids, go through objects returned by ModelSaver. Run counters are kept here too,
 * and increaseRunCount reads the count, adds one and writes it back.
 */
package dev.dev7.example.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import dev.dev7.example.GeneralAppApi.GetAppSetting;

public class ApplicationHelper {

    /**
     * Written by both detail setters from their servierRunCount argument and read only by
     * getAdServerRunCount. The stored string differs from the constant's name by one underscore.
     */
    private static final String SHP_KEY_AD_SERVER_RUNCOUNT = "SHP_KEY_ADSERVER_RUNCOUNT";
    /**
     * Every method here opens the preferences file with this name in MODE_PRIVATE. Renaming it
     * would leave all values saved under the old name unread.
     */
    public static final String SHP_NAME = "ApplicationHelper";
    public static final String SHP_KEY_INTERSTITIAL_AC = "SHP_KEY_INTERSTITIAL_AC";
    public static final String SHP_KEY_INTERSTITIAL_AD = "SHP_KEY_INTERSTITIAL_AD";
    public static final String SHP_KEY_INTERSTITIAL_SP = "SHP_KEY_INTERSTITIAL_SP";
    public static final String SHP_KEY_INTERSTITIAL_PRE_ONE = "SHP_KEY_INTERSTITIAL_PRE_ONE";
    public static final String SHP_KEY_INTERSTITIAL_PRE_TWO = "SHP_KEY_INTERSTITIAL_PRE_TWO";
    public static final String SHP_KEY_AD_SERVER_NAME = "SHP_KEY_AD_SERVER_NAME";
    public static final String SHP_KEY_AD_SERVER_IP = "SHP_KEY_AD_SERVER_IP";
    public static final String SHP_KEY_AD_SERVER_LOCATION = "SHP_KEY_AD_SERVER_LOCATION";
    public static final String SHP_KEY_AD_SERVER_ID = "SHP_KEY_AD_SERVER_ID";
    public static final String SHP_KEY_AD_SERVER_V2_CONFIG = "SHP_KEY_AD_SERVER_V2_CONFIG";
    public static final String SHP_KEY_BANNER_ID = "SHP_KEY_BANNER_ID";
    public static final String SHP_KEY_APP_ID = "SHP_KEY_APP_ID";
    /**
     * The stored key is SHP_KEY_SERVER_ID3, not the constant's own name, so code reading this
     * entry must go through the constant rather than a literal string.
     */
    public static final String SHP_KEY_SERVER_ID = "SHP_KEY_SERVER_ID3";
    public static final String SHP_KEY_SERVER_IP = "SHP_KEY_SERVER_IP";
    public static final String SHP_KEY_SERVER_NAME = "SHP_KEY_SERVER_NAME";
    public static final String SHP_KEY_SERVER_LOCATION = "SHP_KEY_SERVER_LOCATION";
    public static final String SHP_KEY_SERVER_V2_CONFIG = "SHP_KEY_SERVER_V2_CONFIG";
    /**
     * The private keys from here down are only reachable through this class. Several of them, such
     * as the URL and splash timeout, are written by the setters but read back through ModelSaver
     * rather than from this file.
     */
    private static final String SHP_KEY_URL = "SHP_KEY_URL";
    private static final String SHP_KEY_IS_LOG_ALLOWED = "SHP_KEY_IS_LOG_ALLOWED";
    private static final String SHP_KEY_IS_ADD_SERVER_ALLOWED = "SHP_KEY_IS_ADD_SERVER_ALLOWED";
    private static final String SHP_KEY_SPLASH_TIME_OUT = "SHP_KEY_SPLASH_TIME_OUT";
    private static final String SHP_KEY_IS_ADMOB_ACTIVE = "SHP_KEY_IS_ADMOB_ACTIVE";
    private static final String SHP_KEY_IS_UPDAE_FORCE = "SHP_KEY_IS_UPDAE_FORCE";
    private static final String SHP_KEY_STORE_VERSION = "SHP_KEY_STORE_VERSION";
    private static final String SHP_KEY_RETRYNUMBER = "SHP_KEY_RETRYNUMBER";
    private static final String SHP_KEY_RESPONSE_TIMEOUT = "SHP_KEY_RESPONSE_TIMEOUT";
    private static final String SHP_KEY_CHECK_IP = "SHP_KEY_CHECK_IP";
    private static final String SHP_KEY_SHARE_UI = "SHP_KEY_SHARE_UI";
    private static final String SHP_KEY_RUN_COUNT = "SHP_KEY_RUN_COUNT";
    private static final String SHP_KEY_IS_IRANIAN = "SHP_KEY_IS_IRANIAN";
    private static final String SHP_KEY_SERVERAPI = "SHP_KEY_SERVERAPI";
    private static final String SHP_KEY_IS_SPLASH_ACTIVE = "SHP_KEY_IS_SPLASH_ACTIVE";

    /**
     * Returns false until setIsIranian has stored a value.
     */
    public static boolean getIsIranian(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getBoolean(SHP_KEY_IS_IRANIAN, false);
    }

    /**
     * Uses commit rather than apply, so the flag is written synchronously on the calling thread
     * before the method returns.
     */
    public static void setIsIranian(Context context, boolean isPersianUser) {
        SharedPreferences shp = context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putBoolean(SHP_KEY_IS_IRANIAN, isPersianUser);
        editor.commit();
    }

    /**
     * Zero when no run has been counted yet.
     */
    public static int getRunCount(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getInt(SHP_KEY_RUN_COUNT, 0);
    }

    public static void increaseRunCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE);
        // Goes through getRunCount, so a first run with no stored key gives 0 + 1 = 1, and a
        // stored 4 becomes 5.
        int runCount = ApplicationHelper.getRunCount(context) + 1;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(SHP_KEY_RUN_COUNT, runCount);


        editor.apply();
        editor.commit();

    }

    /**
     * Returns the count last saved by setAppDetails or setGeneralAppDetails, or 0 if neither has
     * run.
     */
    public static int getAdServerRunCount(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getInt(SHP_KEY_AD_SERVER_RUNCOUNT, 0);
    }


    /**
     * Stores every app setting through one editor and one apply, so readers in this process see
     * the whole batch at once. It writes neither server record, unlike setGeneralAppDetails.
     */
    public static void setAppDetails(Context context, String appId, String interstitial_ac, String interstitial_ad,
                                     String interstitial_sp, String interstitial_Pre_One, String interstitial_Pre_Two,
                                     String bannerId, int splashtimeout, boolean admob_active, boolean isSplashActive,
                                     String storeVersion, boolean isUpdateForce, int retryNumber, int responseTimeout,
                                     boolean isCheckIpActive, String shareUiText, String url, String serverApiRoute, boolean isLogAllowed
            , boolean isAdServerAllowed, int servierRunCount) {

        // Nothing put on this editor is visible to readers until apply is called at the end.
        SharedPreferences shp = context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(SHP_KEY_INTERSTITIAL_AD, interstitial_ad);
        editor.putString(SHP_KEY_INTERSTITIAL_SP, interstitial_sp);
        editor.putString(SHP_KEY_INTERSTITIAL_PRE_ONE, interstitial_Pre_One);
        editor.putString(SHP_KEY_INTERSTITIAL_PRE_TWO, interstitial_Pre_Two);
        editor.putString(SHP_KEY_APP_ID, appId);
        editor.putString(SHP_KEY_INTERSTITIAL_AC, interstitial_ac);
        editor.putString(SHP_KEY_BANNER_ID, bannerId);
        editor.putInt(SHP_KEY_SPLASH_TIME_OUT, splashtimeout);
        editor.putBoolean(SHP_KEY_IS_ADMOB_ACTIVE, admob_active);
        editor.putBoolean(SHP_KEY_IS_SPLASH_ACTIVE, isSplashActive);

        editor.putBoolean(SHP_KEY_IS_LOG_ALLOWED, isLogAllowed);
        editor.putBoolean(SHP_KEY_IS_UPDAE_FORCE, isUpdateForce);
        editor.putString(SHP_KEY_STORE_VERSION, storeVersion);
        editor.putInt(SHP_KEY_RETRYNUMBER, retryNumber);
        editor.putInt(SHP_KEY_RESPONSE_TIMEOUT, responseTimeout);
        editor.putBoolean(SHP_KEY_CHECK_IP, isCheckIpActive);
        editor.putString(SHP_KEY_SHARE_UI, shareUiText);
        editor.putString(SHP_KEY_URL, url);
        editor.putString(SHP_KEY_SERVERAPI, serverApiRoute);
        editor.putBoolean(SHP_KEY_IS_ADD_SERVER_ALLOWED, isAdServerAllowed);
        editor.putInt(SHP_KEY_AD_SERVER_RUNCOUNT, servierRunCount);

        // apply returns before the file is written. The values are already visible to getters in
        // this process, but the disk write happens in the background.
        editor.apply();
    }

    //region get saved values

    //region Retry Number , response time out
    public static int getRetryNumber(Context context) {

        // These getters read from ModelSaver's GetAppSetting, not from keys written by setAppDetails;
        // both sources must be kept in step.
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);

        return appSetting.getRetryNumber();
    }

    /**
     * Unlike the banner id, the route and the flags further down, this value is taken from the
     * GetAppSetting object and not from SHP_KEY_RESPONSE_TIMEOUT.
     */
    public static int getResponseTimeOut(Context context) {

        GetAppSetting appSetting = ModelSaver.getAppSetting(context);

        return appSetting.getResponseTimeout();
    }
    //endregion

    //region update check and force action code
    public static String getStoreVersion(Context context) {
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        return appSetting.getStoreVersion();
    }

    public static boolean isUpdateForce(Context context) {

        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        return appSetting.isUpdateForce();
    }
    //endregion

    //region admob details
    public static String getAdmobAppId(Context context) {
        // The app id returned here is the value getIsAdmobDtailsExits tests.
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        return appSetting.getAppId();


    }

    public static String getAdmobInterstitialAC(Context context) {
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        return appSetting.getInterAC();


    }

    public static String getAdmobInterstitialAD(Context context) {
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        return appSetting.getInterAD();

    }

    public static String getAdmobInterstitialSP(Context context) {
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        return appSetting.getInterSP();


    }

    public static String getAdmobInterstitialPreOne(Context context) {
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        return appSetting.getInterPreOne();


    }

    public static String getAdmobInterstitialPreTwo(Context context) {
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        return appSetting.getInterPreTwo();
    }


    /**
     * Unlike the neighbouring ad id getters, reads the banner id straight from this file. Returns
     * null until a detail setter has stored it.
     */
    public static String getAdmobBannerId(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getString(SHP_KEY_BANNER_ID, null);

    }

    public static int getSplashTimeOut(Context context) {
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        return appSetting.getSplashTimeOut();

    }

    //endregion

    public static boolean getIsAdmobActive(Context context) {

        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        return appSetting.isAdmobActive();
    }

    public static boolean getIsSplashActive(Context context) {

        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        return appSetting.isSplashActive();
    }

    /**
     * True only for a non-null, non-empty app id. An empty id gives false, as does a GetAppSetting
     * whose app id is null.
     */
    public static boolean getIsAdmobDtailsExits(Context context) {
        String appId = getAdmobAppId(context);

        if (appId == null || appId.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean getIsCheckIp(Context context) {

        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        return appSetting.isCheckIp();

    }

    public static String getShareUiString(Context context) {
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);

        return appSetting.getShareUi();
    }

    public static String getUrl(Context context) {
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);

        return appSetting.getUrl();
    }

    /**
     * Reads the route stored by the detail setters directly, so it is null before either of them
     * has run.
     */
    public static String getServerApiRoute(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getString(SHP_KEY_SERVERAPI, null);
    }

    public static boolean getIsLogAllowed(Context context) {

        // Defaults to true, so logging counts as allowed until a setter stores false. The other
        // booleans read from this file default to false.
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getBoolean(SHP_KEY_IS_LOG_ALLOWED, true);
    }


    //region server detail
    public static boolean getIsAdServerAllowed(Context context) {
        // Defaults to false: the ad server stays disallowed until a setter stores true.
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getBoolean(SHP_KEY_IS_ADD_SERVER_ALLOWED, false);
    }

    /**
     * Takes the id from the object that ModelSaver.getServer returns, not from the
     * SHP_KEY_SERVER_ID entry the setters write. The location, name, ip and config getters below
     * do read this file.
     */
    public static String getServerId(Context context) {
        return ModelSaver.getServer(context).getId();
    }

    public static String getServerLocation(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getString(SHP_KEY_SERVER_LOCATION, null);
    }

    public static String getServerName(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getString(SHP_KEY_SERVER_NAME, null);
    }

    public static String getServerIp(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getString(SHP_KEY_SERVER_IP, null);
    }

    /**
     * Returns the config text exactly as saved, or null before any save.
     */
    public static String getServerConfig(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getString(SHP_KEY_SERVER_V2_CONFIG, null);
    }

    //saveDetails
    public static void setServerDetails(Context context, String Id, String location, String name, String ip, String v2Config) {
        // Writes the five main server fields in one batch with apply, leaving the app settings and
        // the ad server record untouched.
        SharedPreferences shp = context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(SHP_KEY_SERVER_ID, Id);
        editor.putString(SHP_KEY_SERVER_LOCATION, location);
        editor.putString(SHP_KEY_SERVER_NAME, name);
        editor.putString(SHP_KEY_SERVER_IP, ip);
        editor.putString(SHP_KEY_SERVER_V2_CONFIG, v2Config);
        editor.apply();
        // Logs at error level with the tag "log" on every save, whether or not getIsLogAllowed is
        // true.
        Log.e("log", "setServerDetails -> serverId : " + Id);
    }
    //endregion

    //region server ad detail
    public static String getAdServerId(Context context) {

        // Like getServerId, takes the id from the object ModelSaver returns, while the other ad
        // server getters read this file.
        return ModelSaver.getAdServer(context).getId();
    }

    public static String getAdServerLocation(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getString(SHP_KEY_AD_SERVER_LOCATION, null);
    }

    public static String getAdServerName(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getString(SHP_KEY_AD_SERVER_NAME, null);
    }

    public static String getAdServerIp(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getString(SHP_KEY_AD_SERVER_IP, null);
    }

    public static String getAdServerConfig(Context context) {
        return context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE).getString(SHP_KEY_AD_SERVER_V2_CONFIG, null);
    }

    //save details
    public static void setAdServerDetails(Context context, String Id, String location, String name, String ip, String v2Config) {
        // Mirrors setServerDetails for the ad server keys, without the log line.
        SharedPreferences shp = context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(SHP_KEY_AD_SERVER_ID, Id);
        editor.putString(SHP_KEY_AD_SERVER_LOCATION, location);
        editor.putString(SHP_KEY_AD_SERVER_NAME, name);
        editor.putString(SHP_KEY_AD_SERVER_IP, ip);
        editor.putString(SHP_KEY_AD_SERVER_V2_CONFIG, v2Config);
        editor.apply();
    }
    ////endregion
    //endregion


    //save app, ad server and main server details together
    public static void setGeneralAppDetails(Context context, String appId, String interstitial_ac, String interstitial_ad,
                                            String interstitial_sp, String interstitial_Pre_One, String interstitial_Pre_Two,
                                            String bannerId, int splashtimeout, boolean admob_active, boolean isSplashActive,
                                            String storeVersion, boolean isUpdateForce, int retryNumber, int responseTimeout,
                                            boolean isCheckIpActive, String shareUiText, String url, String serverApiRoute, boolean isLogAllowed
            , boolean isAdServerAllowed, int servierRunCount, String adServerId, String adServerLocation, String adServerName
            , String adServerIp, String adServerV2, String mainServerId, String mainServerLocation, String mainServerName,
                                            String mainServerIp, String mainServerV2) {

        // Puts the app settings, the ad server record and the main server record into one editor
        // and applies them once. Readers in this process therefore never see old and new values
        // mixed across the three groups.
        SharedPreferences shp = context.getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(SHP_KEY_INTERSTITIAL_AD, interstitial_ad);
        editor.putString(SHP_KEY_INTERSTITIAL_SP, interstitial_sp);
        editor.putString(SHP_KEY_INTERSTITIAL_PRE_ONE, interstitial_Pre_One);
        editor.putString(SHP_KEY_INTERSTITIAL_PRE_TWO, interstitial_Pre_Two);
        editor.putString(SHP_KEY_APP_ID, appId);
        editor.putString(SHP_KEY_INTERSTITIAL_AC, interstitial_ac);
        editor.putString(SHP_KEY_BANNER_ID, bannerId);
        editor.putInt(SHP_KEY_SPLASH_TIME_OUT, splashtimeout);
        editor.putBoolean(SHP_KEY_IS_ADMOB_ACTIVE, admob_active);
        editor.putBoolean(SHP_KEY_IS_SPLASH_ACTIVE, isSplashActive);

        editor.putBoolean(SHP_KEY_IS_LOG_ALLOWED, isLogAllowed);
        editor.putBoolean(SHP_KEY_IS_UPDAE_FORCE, isUpdateForce);
        editor.putString(SHP_KEY_STORE_VERSION, storeVersion);
        editor.putInt(SHP_KEY_RETRYNUMBER, retryNumber);
        editor.putInt(SHP_KEY_RESPONSE_TIMEOUT, responseTimeout);
        editor.putBoolean(SHP_KEY_CHECK_IP, isCheckIpActive);
        editor.putString(SHP_KEY_SHARE_UI, shareUiText);
        editor.putString(SHP_KEY_URL, url);
        editor.putString(SHP_KEY_SERVERAPI, serverApiRoute);
        editor.putBoolean(SHP_KEY_IS_ADD_SERVER_ALLOWED, isAdServerAllowed);
        editor.putInt(SHP_KEY_AD_SERVER_RUNCOUNT, servierRunCount);

        //region  set server details
        editor.putString(ApplicationHelper.SHP_KEY_AD_SERVER_ID, adServerId);
        editor.putString(ApplicationHelper.SHP_KEY_AD_SERVER_LOCATION, adServerLocation);
        editor.putString(ApplicationHelper.SHP_KEY_AD_SERVER_NAME, adServerName);
        editor.putString(ApplicationHelper.SHP_KEY_AD_SERVER_IP, adServerIp);
        editor.putString(ApplicationHelper.SHP_KEY_AD_SERVER_V2_CONFIG, adServerV2);


        // The main server fields use the same keys as setServerDetails, so whichever of the two
        // methods runs last decides the stored values.
        editor.putString(ApplicationHelper.SHP_KEY_SERVER_ID, mainServerId);
        editor.putString(ApplicationHelper.SHP_KEY_SERVER_LOCATION, mainServerLocation);
        editor.putString(ApplicationHelper.SHP_KEY_SERVER_NAME, mainServerName);
        editor.putString(ApplicationHelper.SHP_KEY_SERVER_IP, mainServerIp);
        editor.putString(ApplicationHelper.SHP_KEY_SERVER_V2_CONFIG, mainServerV2);
        //endregion

        editor.apply();
        // Logs the main server id at error level, as setServerDetails does.
        Log.e("log", "setGeneralAppDetails -> serverId : " + mainServerId);

    }

    //endregion
}
