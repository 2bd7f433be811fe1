/*
 * Each save writes the model as JSON under its own key and then passes its fields to
 * ApplicationHelper; each getter reads and parses only the JSON copy. Writes go through apply, so
 * they reach the disk in the background but are visible at once to later reads in this process.
 * The models are stored by field name, so a renamed DTO field reads back as null or 0 from JSON
 * that was saved earlier.
 */
package dev.dev7.example.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import dev.dev7.example.GeneralAppApi.GetAdServerDTO;
import dev.dev7.example.GeneralAppApi.GetAppSetting;
import dev.dev7.example.GeneralAppApi.GetServerDTO;

/**
 * Keeps the backend's server, app settings and ad server as JSON in the app's SharedPreferences, and
 * fills ApplicationHelper's keys with the same values so that the two stores stay in step. The
 * getters give null before anything is saved.
 */
public class ModelSaver {
    private static final String KEY_SERVER = "MODEL_SERVER";
    private static final String KEY_APP_SETTING = "MODEL_APP_SETTING";
    private static final String KEY_AD_SERVER = "MODEL_AD_SERVER";
    /**
     * A single Gson instance is shared by all saves and loads; it maps JSON keys to fields by
     * name.
     */
    private static final Gson gson = new Gson();

    public static void saveServer(Context context, GetServerDTO server) {
        save(context, KEY_SERVER, server);
        // server must not be null: its getters are called here, after the JSON has already been
        // written.
        ApplicationHelper.setServerDetails(context, server.getId(), server.getLocation(), server.getName(), server.getIp(), server.getConfig());
    }

    public static GetServerDTO getServer(Context context) {
        return load(context, KEY_SERVER, GetServerDTO.class);
    }

    public static void saveAdServer(Context context, GetAdServerDTO adServer) {
        save(context, KEY_AD_SERVER, adServer);
        // adServer must not be null, for the same reason as in saveServer.
        ApplicationHelper.setAdServerDetails(context, adServer.getId(), adServer.getLocation(), adServer.getName(), adServer.getIp(), adServer.getConfig());
    }

    public static GetAdServerDTO getAdServer(Context context) {
        return load(context, KEY_AD_SERVER, GetAdServerDTO.class);
    }

    public static void saveAppSetting(Context context, GetAppSetting setting) {
        save(context, KEY_APP_SETTING, setting);
        // Every argument comes from the setting object, so setting must not be null either.
        ApplicationHelper.setAppDetails(context, setting.getAppId(), setting.getInterAC(), setting.getInterAD(),
                setting.getInterSP(), setting.getInterPreOne(), setting.getInterPreTwo(), setting.getBannerId(),
                setting.getSplashTimeOut(), setting.isAdmobActive(), setting.isSplashActive(), setting.getStoreVersion(),
                setting.isUpdateForce(), setting.getRetryNumber(), setting.getResponseTimeout(), setting.isCheckIp(),
                setting.getShareUi(), setting.getUrl(), setting.getServerApiRoute(), setting.isLogAllowed(),
                setting.isAdServerAllowed(), setting.getAdServerRunCount());
    }

    public static GetAppSetting getAppSetting(Context context) {
        return load(context, KEY_APP_SETTING, GetAppSetting.class);
    }

    private static void save(Context context, String key, Object model) {
        // apply queues the disk write and returns at once; the new value is already visible to
        // later reads in this process.
        preferences(context).edit().putString(key, gson.toJson(model)).apply();
    }

    private static <T> T load(Context context, String key, Class<T> type) {
        // A missing key yields null without calling Gson; a stored JSON null also parses to null.
        String json = preferences(context).getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }

    private static SharedPreferences preferences(Context context) {
        // Private mode, so only this app can read the file.
        return context.getSharedPreferences(ApplicationHelper.SHP_NAME, Context.MODE_PRIVATE);
    }
}
