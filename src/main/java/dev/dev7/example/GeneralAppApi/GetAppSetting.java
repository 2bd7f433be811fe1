/*
 * Plain holder that is filled by field name when GetGeneralAppDetails is parsed from JSON, and
 * read only through its getters. ModelSaver stores it whole as JSON and also passes its values to
 * ApplicationHelper.setAppDetails. gdprAllowed is not among those values, so it can only be read
 * from this object, through ModelSaver.getAppSetting. Renaming a field breaks the match with the
 * backend's key and with JSON that was already saved.
 */
package dev.dev7.example.GeneralAppApi;

/**
 * The app settings from the backend: ad unit ids, timeouts in seconds (splash) and milliseconds
 * (responses), the connection check's url and tries, the store version and the switches.
 */
public class GetAppSetting {
    private String appId;
    private String interAC;
    private String interAD;
    private String interSP;
    private String interPreOne;
    private String interPreTwo;
    private String bannerId;
    /**
     * An int, so a key missing from the JSON reads as 0 rather than null; the other int fields
     * read the same way, and the booleans read as false.
     */
    private int splashTimeOut;
    private boolean admobActive;
    private boolean splashActive;
    /**
     * Dotted version text; UpdateDialogHelper compares the store version part by part as numbers.
     */
    private String storeVersion;
    private boolean updateForce;
    private int retryNumber;
    private int responseTimeout;
    private boolean checkIp;
    private String shareUi;
    private String url;
    private String serverApiRoute;
    private boolean logAllowed;
    private boolean adServerAllowed;
    private int adServerRunCount;
    /**
     * Not passed to ApplicationHelper by ModelSaver, unlike the fields above it.
     */
    private boolean gdprAllowed;

    public String getAppId() {
        return appId;
    }

    public String getInterAC() {
        return interAC;
    }

    public String getInterAD() {
        return interAD;
    }

    public String getInterSP() {
        return interSP;
    }

    public String getInterPreOne() {
        return interPreOne;
    }

    public String getInterPreTwo() {
        return interPreTwo;
    }

    public String getBannerId() {
        return bannerId;
    }

    public int getSplashTimeOut() {
        return splashTimeOut;
    }

    public boolean isAdmobActive() {
        return admobActive;
    }

    public boolean isSplashActive() {
        return splashActive;
    }

    public String getStoreVersion() {
        return storeVersion;
    }

    public boolean isUpdateForce() {
        return updateForce;
    }

    public int getRetryNumber() {
        return retryNumber;
    }

    public int getResponseTimeout() {
        return responseTimeout;
    }

    public boolean isCheckIp() {
        return checkIp;
    }

    public String getShareUi() {
        return shareUi;
    }

    public String getUrl() {
        return url;
    }

    public String getServerApiRoute() {
        return serverApiRoute;
    }

    public boolean isLogAllowed() {
        return logAllowed;
    }

    public boolean isAdServerAllowed() {
        return adServerAllowed;
    }

    public int getAdServerRunCount() {
        return adServerRunCount;
    }

    public boolean isGdprAllowed() {
        return gdprAllowed;
    }
}
