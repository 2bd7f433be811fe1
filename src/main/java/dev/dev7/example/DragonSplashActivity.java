/*
 * Runs the splash flow that gathers everything the app needs before opening DragonActivity. After
 * a 1 s delay it checks the PermissionHelper permission and whether some other VPN is up, then
 * looks up the network's ISP and location and fetches the general app data, racing four mirrors.
 * It shows the forced-update or consent step next, optionally starts V2Ray with the ad server
 * config, checks that tunnel and asks the backend for another server if it fails, and finally may
 * show a splash interstitial. Each step adds to one shared progress counter, and the retry budgets
 * live in fields that several callbacks decrement.
 */
package dev.dev7.example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dragonalwaysbest.org.R;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;

import dev.dev7.example.Api.IpApiResponse;
import dev.dev7.example.Application.MainApplication;
import dev.dev7.example.GeneralAppApi.GetAdServerDTO;
import dev.dev7.example.GeneralAppApi.GetAppSetting;
import dev.dev7.example.GeneralAppApi.GetGeneralAppDetails;
import dev.dev7.example.GeneralAppApi.GetServerDTO;
import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.ConnectToServerChecker;
import dev.dev7.example.Helper.InternetChecker;
import dev.dev7.example.Helper.LogStateListener;
import dev.dev7.example.Helper.Logger;
import dev.dev7.example.Helper.ModelSaver;
import dev.dev7.example.Helper.SendAdServerLogToBackend;
import dev.dev7.example.Helper.UpdateDialogHelper;
import dev.dev7.example.NewAdmobLoader.NewAdmobInterstitialListener;
import dev.dev7.example.NewAdmobLoader.NewAdmobInterstitialLoaderBC;
import dev.dev7.example.NewAdmobLoader.NewAdmobInterstitialLoaderSP;
import dev.dev7.example.NewHelper.ConditionListenerNew;
import dev.dev7.example.NewHelper.DeviceHelper;
import dev.dev7.example.NewHelper.DialogHelper;
import dev.dev7.example.NewHelper.DisconnecHelper;
import dev.dev7.example.NewHelper.IntentHelper;
import dev.dev7.example.NewHelper.NetworkErrorListener;
import dev.dev7.example.NewHelper.OnDisconnectionListener;
import dev.dev7.example.NewHelper.OtherVpnConnectedListener;
import dev.dev7.example.NewHelper.PermissionHelper;
import dev.dev7.example.NewHelper.ServerNotFoundFailLogListener;
import dev.dev7.example.NewHelper.VpnConditionManagerNew;
import dev.dev7.lib.v2ray.V2rayController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DragonSplashActivity extends ParentActivity {
    // Request code for the notification permission request
    private static final int NOTIFICATION_PERMISSION = 100;
    private ProgressBar progressBar;
    /**
     * Registered while the field is initialised, because the Activity Result API must register
     * launchers before the activity is started; RESULT_OK resumes the flow and any other result
     * asks again, so the user cannot pass this step without granting.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                //The callback method gets the result of the request permission.
                onPermissionGotten(result.getResultCode() == Activity.RESULT_OK);
            });
    /**
     * Copied from the app setting in handleApiResponse; nothing in this class reads it afterwards.
     */
    private int spleshTimeOut;
    /**
     * Latches true on the first mirror that answers, so responses arriving later from the other
     * mirrors are ignored; it is never reset in this class.
     */
    private boolean isApiCallSuccessful = false;
    /**
     * Running total behind the progress bar; steps add to it rather than set it, so a step that is
     * repeated (a retry, a reconnect) adds its share again.
     */
    private int currentProgress = 0;
    /**
     * Budget of ad server rounds: each time verification runs out of retries this drops by one,
     * and a new server is requested while it stays above zero, so at most three replacement
     * servers are tried before giving up on the ad server.
     */
    private int retryForNextServer = 4;
    /**
     * Extra rounds allowed only when all mirrors fail with NoConnectionError after retryNumber is
     * used up; starting at 3 gives two delayed retries.
     */
    private int retryNumberForGetJsonError = 3;
    /**
     * Shared retry counter: it starts at 2 for the mirror fetch, is overwritten from the app
     * setting in handleApiResponse and again when the tunnel connects, and is then spent by
     * verifyAdServerConnection.
     */
    private int retryNumber = 2;
    /**
     * Ids and config of the current ad server; they are replaced whenever the backend hands out a
     * new server, and adConfig is what connectToAdserver passes to V2Ray.
     */
    private String adServerId;
    /**
     * Network details from the IP lookup; they stay null when that lookup fails, and they are sent
     * along with the success and failure logs.
     */
    private String isp;
    private String org;
    private String country;
    private String city;
    private int responseTimeOut;
    private boolean isAdServerAllowed;
    private String adConfig;
    private boolean isLogAllowed;
    /**
     * ISP with spaces replaced by underscores, used as a path segment of the mirror URLs.
     */
    private String mainIsp;
    private String storeVersion;
    private boolean isUpdateForce;
    /**
     * Must equal the number of mirror URLs in getJsonFromServer, since handleApiError is only
     * reached once this many requests have failed.
     */
    private final int totalRequestCount=4;
    /**
     * Counts failed mirror requests in the current round; reset to 0 at the start of each round.
     */
    private int failedRequestCount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The notification permission is asked for at once, while the rest of the flow waits for
        // the delayed runnable below.
        requestNotificationPermission();
        MainApplication.runWithDelay(new Runnable() {
            @Override
            public void run() {
                // initUi must run before any call to setProgressPercentage, which dereferences
                // progressBar.
                initializeStartSplashState();
                initUi();
                // Without the PermissionHelper permission the flow pauses in requestPermission and
                // resumes via the launcher callback in onPermissionGotten.
                if (!PermissionHelper.isPermissionAllowed(DragonSplashActivity.this)) {
                    requestPermission();
                } else {
                    appReadyToStart();
                }
            }
        }, 1000);

    }

    /**
     * Asks only when POST_NOTIFICATIONS is not yet granted; the result is not handled here, and
     * the splash flow goes on either way.
     */
    public void requestNotificationPermission(){
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION);
        }
    }

    /**
     * True when the system reports a connected VPN network that VpnConditionManagerNew does not
     * report as connected, meaning a VPN other than ours is active.
     */
    private boolean isAnotherVpnConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo vpnNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        boolean isAnyVpnConnected= (vpnNetworkInfo != null && vpnNetworkInfo.isConnected());
        boolean isOurVpnConnected = VpnConditionManagerNew.isConnected();
        return isAnyVpnConnected && !isOurVpnConnected;
    }

    /**
     * Entry point of the flow; also called again after the user disconnects the other VPN, so the
     * check repeats until no foreign VPN remains or the user exits.
     */
    public void appReadyToStart() {
        setProgressPercentage(5);
        if (isAnotherVpnConnected()) {
            DialogHelper.showOtherVpnConnectedDialog(this, new OtherVpnConnectedListener() {
                @Override
                public void onDisConnectButtonClicked() {
                    DisconnecHelper.disconnectOtherVpn(DragonSplashActivity.this, new OnDisconnectionListener() {
                        @Override
                        public void onDisconnected() {
                            Toast.makeText(DragonSplashActivity.this,"onDisconnected",Toast.LENGTH_SHORT).show();
                            appReadyToStart();
                        }
                    });
                }

                @Override
                public void onExitButtonClicked() {
                    finish();
                }
            });
        }else {
            getNetworkDetails();
        }


    }

    /**
     * Fetches the device's public ISP and location; whether the lookup succeeds or fails, control
     * moves on to getJsonFromServer.
     */
    public void getNetworkDetails() {
        setProgressPercentage(10);
        // When offline the dialog's retry calls this method again, adding another 10 to the
        // progress each time.
        if (!InternetChecker.isInternetConnected(this)) {
            DialogHelper.showNetworkErrorDialog(this, new NetworkErrorListener() {
                @Override
                public void onRetry() {
                    getNetworkDetails();
                }
            });
            return;
        }
        String url = "http://ip-api.com/json/"; // Constant value

        // Create a new string request
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Handle API response
                handleNetworkResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle API error
                handleNetworkError(error);
            }
        });
        // 3 s timeout and zero retries, so a slow lookup fails fast instead of holding up the
        // splash.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    private void handleNetworkResponse(String response) {
        // Handle the API response
        Gson gson = new Gson();
        IpApiResponse data = gson.fromJson(response, IpApiResponse.class);
        country = data.getRegionName();
        city = data.getCity();
        // Spaces become underscores because the value is placed into a URL path in
        // getJsonFromServer; a response without an isp field would make this throw.
        isp = data.getIsp().replace(" ", "_");
        mainIsp = isp;
        org = data.getOrg();
        String countryCode = data.getCountryCode();
        boolean isIranian = ApplicationHelper.getIsIranian(this);
        // The flag is only ever raised, never cleared: a code like IR becomes ir and sets it,
        // while a non-matching code leaves a stored true unchanged; any code containing the
        // letters ir matches.
        if (countryCode.toLowerCase().contains("ir") && !isIranian) {
            // If the country code contains "ir" and isIranian is false, set isIranian to true
            isIranian = true;
            ApplicationHelper.setIsIranian(this, isIranian);
        }
        getJsonFromServer();
    }

    /**
     * On a failed lookup the fields stay null, so string concatenation puts the text null into the
     * ISP segment of each mirror URL.
     */
    private void handleNetworkError(VolleyError error) {
        error.printStackTrace();
        getJsonFromServer();
    }

    /**
     * Each round sends one request per mirror into a shared queue; the first success is handled
     * and the rest are cancelled, and only when all four have failed does handleApiError run.
     */
    private void getJsonFromServer() {
        setProgressPercentage(5);
        if (!InternetChecker.isInternetConnected(this)) {
            DialogHelper.showNetworkErrorDialog(this, new NetworkErrorListener() {
                @Override
                public void onRetry() {
                    getJsonFromServer();
                }
            });
            return;
        }
        // Query all mirrors at once; the first successful response wins
        String[] urls = {"https://api-one.example/api/getgeneralapp/dragonnew/" + mainIsp + "/" + DeviceHelper.getOperatorName(this),
                "https://api-two.example/api/getgeneralapp/dragonnew/" + mainIsp + "/" + DeviceHelper.getOperatorName(this),
                "https://api-three.example/api/getgeneralapp/dragonnew/" + mainIsp + "/" + DeviceHelper.getOperatorName(this),
                "https://api-four.example/api/getgeneralapp/dragonnew/" + mainIsp + "/" + DeviceHelper.getOperatorName(this)};

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Reset before sending so each round counts its own failures.
        failedRequestCount = 0;

        for (String url : urls) {
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Handle the server response here
                            if (!isApiCallSuccessful) {
                                Logger.log("ApiSuccessAPI call successful: " + url);
                                isApiCallSuccessful = true;
                                handleApiResponse(response);

                                // Cancel all pending requests
                                requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                                    @Override
                                    public boolean apply(Request<?> request) {
                                        return true;
                                    }
                                });
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isApiCallSuccessful) {
                                Logger.log("ApiError API call failed: " + url);
                                failedRequestCount++;
                                // With four mirrors the first three errors only count; the fourth
                                // triggers the retry logic once.
                                if(failedRequestCount >= totalRequestCount){
                                    handleApiError(error);
                                }
                            }
                        }
                    });
            // 2 s timeout per mirror with no automatic retries; retries are handled manually by
            // handleApiError.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            requestQueue.add(stringRequest);

        }
    }

    /**
     * Saves the server, app setting and ad server models for the other helpers to read
     * (isAdServerAllowedToRun reads the saved setting back) and copies the values this class uses
     * into fields; a response missing data or any of its parts would throw here.
     */
    private void handleApiResponse(String response) {
        setProgressPercentage(30);
        Gson gson = new Gson();
        GetGeneralAppDetails data = gson.fromJson(response, GetGeneralAppDetails.class);
        GetServerDTO server = data.getData().getServerDTO();
        GetAppSetting setting = data.getData().getAppSettingDTO();
        spleshTimeOut = setting.getSplashTimeOut();
        GetAdServerDTO adServer = data.getData().getServerAdDTO();
        ModelSaver.saveServer(this, server);
        ModelSaver.saveAppSetting(this, setting);
        ModelSaver.saveAdServer(this, adServer);
        adServerId = adServer.getId();
        adConfig = adServer.getConfig();
        spleshTimeOut = setting.getSplashTimeOut();
        // This replaces the mirror retry counter with the configured value, which
        // verifyAdServerConnection later spends.
        retryNumber = setting.getRetryNumber();
        responseTimeOut = setting.getResponseTimeout();
        isLogAllowed = setting.isLogAllowed();
        isAdServerAllowed = setting.isAdServerAllowed();
        storeVersion = setting.getStoreVersion();
        isUpdateForce = setting.isUpdateForce();

        requestConsentForm();
    }

    /**
     * Retry ladder once all mirrors fail: retryNumber first (2 becomes 1, so one immediate retry),
     * then, if our VPN is up, drop it and start over with a fresh budget, otherwise spend
     * retryNumberForGetJsonError on NoConnectionError and finally ask the user or exit.
     */
    private void handleApiError(VolleyError error) {
        error.printStackTrace();
        retryNumber = retryNumber - 1;
        if (retryNumber > 0) {
            getJsonFromServer();
        } else if (VpnConditionManagerNew.isConnected()) {
            V2rayController.StopV2ray(this);
            ConnectToServerChecker.isConnectedToNormalServer = false;
            MainApplication.runWithDelay(new Runnable() {
                @Override
                public void run() {
                    retryNumber = ApplicationHelper.getRetryNumber(DragonSplashActivity.this);
                    getJsonFromServer();
                }
            }, 1000);
        } else {
            // Only no-connection failures get the delayed retries: 3 becomes 2 and 1 with a 3 s
            // wait each, and at 0 the code falls through to the dialog or exit below; other error
            // kinds fall through at once.
            if (error instanceof NoConnectionError) {
                retryNumberForGetJsonError -= 1;
                if (retryNumberForGetJsonError > 0) {
                    // Retry connection after 3 seconds wait
                    MainApplication.runWithDelay(new Runnable() {
                        @Override
                        public void run() {
                            getJsonFromServer();
                        }
                    }, 3000);
                    return;
                }
            }
            // All requests have failed
            // Handle the failure scenario, such as showing an error message to the user
            if (failedRequestCount >= totalRequestCount &&  MainApplication.isUserPresent) {
                DialogHelper.showNetworkErrorDialog(this, new NetworkErrorListener() {
                    @Override
                    public void onRetry() {
                        getJsonFromServer();
                    }
                });
            } else {
                System.exit(0);
            }

        }
    }

    /**
     * A forced update stops the flow at the update dialog; otherwise every consent outcome,
     * including both errors and either canRequestAds result, continues to
     * startAdServerOrOngetJsonFromServerFinished.
     */
    public void requestConsentForm() {
        setProgressPercentage(10);
        if (UpdateDialogHelper.isNewUpdateAvailableAndForce(this)) {
            // Show the update confirmation dialog and prevent further processing
            UpdateDialogHelper.showUpdateDialog(this);
        } else {

            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            // The consent information is stored on SplashActivity's static field, so other code
            // can read it there.
            SplashActivity.consentInformation = UserMessagingPlatform.getConsentInformation(this);
            SplashActivity.consentInformation.requestConsentInfoUpdate(
                this,
                    params,
                () -> // The consent information state was updated.
                    // You are now ready to check if a form is available.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this, loadAndShowError -> {
                            if (loadAndShowError != null) {
                                // Consent gathering failed.
                                Log.w(
                                        "FirebaseMessaging",
                                        String.format(
                                                "%s: %s",
                                                loadAndShowError.getErrorCode(),
                                                loadAndShowError.getMessage()
                                        )
                                );
                                startAdServerOrOngetJsonFromServerFinished();
                                return;
                            }
                            // Consent has been gathered.
                            if (SplashActivity.consentInformation.canRequestAds()) {
                                startAdServerOrOngetJsonFromServerFinished();
                            }else {
                                startAdServerOrOngetJsonFromServerFinished();
                            }
                        }
                ),
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w(
                            "FirebaseMessaging",
                            String.format(
                                    "%s: %s",
                                    requestConsentError.getErrorCode(),
                                    requestConsentError.getMessage()
                            )
                    );
                    startAdServerOrOngetJsonFromServerFinished();
                }
            );
        }
    }

    /**
     * Final step before the main screen: with a user present a splash interstitial may be shown,
     * otherwise the app goes straight on, adding 20 instead of the ad step's share.
     */
    private void onGetDataFromServerFinished() {
        setProgressPercentage(10);
        if(MainApplication.isUserPresent){
            admobLoaderSP();
        }else {
            setProgressPercentage(20);
            goToMainActivity();
        }

    }

    /**
     * When an interstitial loads while no user is present it is not shown: if our tunnel is on the
     * ad server it is stopped and the activity finishes, otherwise the process exits; the failure,
     * timeout and show-failure callbacks follow the same rule, and with a user present they all go
     * to the main screen.
     */
    private void admobLoaderSP() {
        setProgressPercentage(10);
        // When the loader declines to run, the main screen opens at once.
        if(NewAdmobInterstitialLoaderSP.canRunAdmobProcessSP(this)) {
            NewAdmobInterstitialLoaderSP.loadAd(this, ModelSaver.getAppSetting(this).getInterSP(), new NewAdmobInterstitialListener() {
                @Override
                public void onLoaded() {
                    // With every step taken once, the counter reaches 100 here: 5, 10, 5, 30, 10,
                    // 10, 10, 10 and this 10.
                    setProgressPercentage(10);
                    if(MainApplication.isUserPresent){
                        NewAdmobInterstitialLoaderSP.showAd(DragonSplashActivity.this);
                    }else {
                        if(VpnConditionManagerNew.isConnected() && ConnectToServerChecker.isConnectedToAdServer){
                            V2rayController.StopV2ray(DragonSplashActivity.this);
                            ConnectToServerChecker.isConnectedToAdServer = false;
                            finish();
                        }else {
                            System.exit(0);
                        }
                    }

                }

                @Override
                public void onFailedToLoad(LoadAdError loadAdError) {
                    setProgressPercentage(10);
                    if(MainApplication.isUserPresent){
                        goToMainActivity();
                    }else {
                        if(VpnConditionManagerNew.isConnected() && ConnectToServerChecker.isConnectedToAdServer){
                            V2rayController.StopV2ray(DragonSplashActivity.this);
                            ConnectToServerChecker.isConnectedToAdServer = false;
                            finish();
                        }else {
                            System.exit(0);
                        }
                    }
                }

                @Override
                public void onAdClosed() {
                    // Only a closed ad leads on to the main screen after a successful show.
                    goToMainActivity();
                }

                @Override
                public void onLoadingStart() {

                }

                @Override
                public void onTimeOut() {
                    setProgressPercentage(10);
                    if(MainApplication.isUserPresent){
                        goToMainActivity();
                    }else {
                        if(VpnConditionManagerNew.isConnected() && ConnectToServerChecker.isConnectedToAdServer){
                            V2rayController.StopV2ray(DragonSplashActivity.this);
                            ConnectToServerChecker.isConnectedToAdServer = false;
                            finish();
                        }else {
                            System.exit(0);
                        }
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent() {
                    setProgressPercentage(10);
                    if(MainApplication.isUserPresent){
                        goToMainActivity();
                    }else {
                        if(VpnConditionManagerNew.isConnected() && ConnectToServerChecker.isConnectedToAdServer){
                            V2rayController.StopV2ray(DragonSplashActivity.this);
                            ConnectToServerChecker.isConnectedToAdServer = false;
                            finish();
                        }else {
                            System.exit(0);
                        }
                    }
                }
            });
        }else{
            goToMainActivity();
        }
    }
    /**
     * Listeners are set before V2Ray may start, so the tunnel's onConnected callback is not
     * missed; when the ad server is not allowed, the flow skips straight to the ad step.
     */
    private void startAdServerOrOngetJsonFromServerFinished() {
        setupVpnListeners();
        setProgressPercentage(10);
        if (isAdServerAllowedToRun()) {
            connectToAdserver();
        } else {
            onGetDataFromServerFinished();
        }
    }

    private void onPermissionGotten(boolean isAllowed) {
        if (isAllowed) {
            appReadyToStart();
        } else {
            requestPermission();
        }
    }

    private void requestPermission() {
        PermissionHelper.getPermission(this, activityResultLauncher);
    }

    /**
     * Adds to the running total instead of setting it; a value above 100 is clamped by the
     * progress bar to its maximum.
     */
    public void setProgressPercentage(int percentage) {
        currentProgress = currentProgress + percentage;
        progressBar.setProgress(currentProgress);
        progressBar.setMax(100);
    }

    /**
     * Reads the setting saved by handleApiResponse; the ad server runs only for an Iranian user
     * with the flag on and the permission granted, and only when neither the normal nor the ad
     * server tunnel is already up.
     */
    private boolean isAdServerAllowedToRun() {
        GetAppSetting getAppSetting = ModelSaver.getAppSetting(this);
        boolean isIranian = ApplicationHelper.getIsIranian(this);
        boolean isAdServer = getAppSetting.isAdServerAllowed();
        boolean isPermission = PermissionHelper.isPermissionAllowed(this);
        return isIranian && isAdServer && isPermission && !ConnectToServerChecker.isConnectedToNormalServer && !ConnectToServerChecker.isConnectedToAdServer;
    }

    /**
     * Starts V2Ray with the current adConfig; the outcome arrives through the listener set in
     * setupVpnListeners, not as a return value.
     */
    private void connectToAdserver() {
        V2rayController.StartV2ray(
                this,
                "default",
                adConfig,
                null);
    }

    /**
     * The listener stays registered for later connects too, so each reconnection from
     * tryConnectToNewAdServer runs the same onConnected logic.
     */
    private void setupVpnListeners() {
        VpnConditionManagerNew.setOnStatesChangeListener(new ConditionListenerNew() {
            @Override
            public void onConnecting() {
            }

            @Override
            public void onConnected() {
                // When GDPR is allowed the tunnel is checked after a 1 s pause with a fresh retry
                // budget from the settings; otherwise it is taken as working without a check.
                GetAppSetting getAppSetting = ModelSaver.getAppSetting(DragonSplashActivity.this);
                boolean isGdprAllowed = getAppSetting.isGdprAllowed();
                ConnectToServerChecker.isConnectedToAdServer = true;
                if (isGdprAllowed) {
                    retryNumber = getAppSetting.getRetryNumber();
                    MainApplication.runWithDelay(new Runnable() {
                        @Override
                        public void run() {
                            verifyAdServerConnection();
                        }
                    }, 1000);
                } else {
                    onAdServerConnectionVerified();
                }
            }

            @Override
            public void onDisconnected() {
                // Clearing the flag on disconnect lets isAdServerAllowedToRun and the background
                // ad callbacks see the true tunnel state.
                ConnectToServerChecker.isConnectedToAdServer = false;
            }
        });
    }

    private void initUi() {
        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * Probes the URL from the app setting through the tunnel, with the configured timeout and no
     * Volley retries; each failure spends one retryNumber and probes again, and with retries
     * exhausted it either requests a new server or gives up on the ad server.
     */
    private void verifyAdServerConnection() {
        GetAppSetting getAppSetting = ModelSaver.getAppSetting(this);
        String adServerLink = getAppSetting.getUrl();
        int timeout = getAppSetting.getResponseTimeout();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, adServerLink,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Handle the response from the adServerLink here
                        sendSuccessLogToBackend();
                        onAdServerConnectionVerified();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle the error here
                        retryNumber -= 1;
                        if (retryNumber > 0) {
                            verifyAdServerConnection();
                        } else {
                            // Example with retryNumber 3: three failed probes exhaust it, then 4
                            // drops to 3 and a new server is requested; on the fourth exhaustion
                            // it reaches 0 and the flow goes on without the ad server.
                            retryForNextServer -= 1;
                            if (retryForNextServer > 0) {
                                onAdServerConnectionNotVerified();
                            } else {
                                // Giving up stops the tunnel and clears its flag before moving on,
                                // so later steps do not treat the ad server as connected.
                                V2rayController.StopV2ray(DragonSplashActivity.this);
                                ConnectToServerChecker.isConnectedToAdServer = false;
                                onGetDataFromServerFinished();
                            }

                        }
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);

    }

    /**
     * The BC interstitial is only started loading here, not awaited; the flow goes on at once.
     */
    private void onAdServerConnectionVerified() {
        GetAppSetting getAppSetting = ModelSaver.getAppSetting(this);
        String admobPreOneId = getAppSetting.getInterPreOne();
        if (NewAdmobInterstitialLoaderBC.canRunAdmobProcessBC(this)) {
            NewAdmobInterstitialLoaderBC.loadAd(this, admobPreOneId);
        }
        onGetDataFromServerFinished();
    }

    /**
     * The tunnel is stopped before reporting, and the report runs after a 1 s delay, presumably so
     * it goes out over the plain network.
     */
    private void onAdServerConnectionNotVerified() {
        V2rayController.StopV2ray(this);
        MainApplication.runWithDelay(new Runnable() {
            @Override
            public void run() {
                sendAdServerFailLogToServerAndGetNewServer();
            }
        }, 1000);
    }

    private void sendSuccessLogToBackend() {
        String userId = DeviceHelper.getAndroidId(this);
        String operator = DeviceHelper.getOperatorName(this);
        SendAdServerLogToBackend.sendSuccessLogToServer(this, userId, operator, isp, country, city, org, adServerId, new LogStateListener() {
            @Override
            public void onResponseLog() {

            }

            @Override
            public void onErrorResponseLog() {

            }
        });
    }

    /**
     * Reports the failing ad server to the backend and expects a reply shaped like the general app
     * data, whose ad server part replaces the stored one; the server id comes from
     * ApplicationHelper rather than the adServerId field.
     */
    public void sendAdServerFailLogToServerAndGetNewServer() {
        String userId = DeviceHelper.getAndroidId(this);
        String operator = DeviceHelper.getOperatorName(this);
        String serverId = ApplicationHelper.getAdServerId(this);
        // Create a map to hold the key-value pairs
        Map<String, String> params = new HashMap<>();
        params.put("ServerId", serverId);
        params.put("UserId", userId);
        params.put("Operator", operator);
        params.put("isp", isp);
        params.put("country", country);
        params.put("city", city);
        params.put("org", org);
        params.put("ApiRoute", "dragonnew");

        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://api-one.example/api/FailedServer",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Handle the response here
                        SendAdServerLogToBackend.handleApiResponse(String.valueOf(response), DragonSplashActivity.this);
                        Gson gson = new Gson();
                        GetGeneralAppDetails data = gson.fromJson(String.valueOf(response), GetGeneralAppDetails.class);
                        GetAdServerDTO adServer = data.getData().getServerAdDTO();
                        ModelSaver.saveAdServer(DragonSplashActivity.this, adServer);
                        // The fields are taken from the model read back after saving, so they
                        // match what ModelSaver stores.
                        GetAdServerDTO savedAdServer = ModelSaver.getAdServer(DragonSplashActivity.this);
                        adServerId = savedAdServer.getId();
                        adConfig = savedAdServer.getConfig();
                        // Reconnecting fires the VPN listener's onConnected again, which restarts
                        // verification with a fresh retry budget.
                        tryConnectToNewAdServer();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle the error here
                        error.printStackTrace();
                        // The dialog lets the user resend the report or close the activity; the
                        // splash cannot continue from this state otherwise.
                        DialogHelper.showServerNotFoundFailLogDialog(DragonSplashActivity.this, new ServerNotFoundFailLogListener() {
                            @Override
                            public void onRetry() {
                                sendAdServerFailLogToServerAndGetNewServer();
                            }

                            @Override
                            public void onExit() {
                                finish();
                            }
                        });
                    }
                }
        );

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Reuses connectToAdserver, which reads the adConfig just replaced by the backend reply.
     */
    public void tryConnectToNewAdServer() {
        connectToAdserver();

    }


    /**
     * Chooses between two state hooks by whether our VPN is connected to the ad server; both hooks
     * are empty, so this has no effect yet.
     */
    private void initializeStartSplashState() {
        boolean isConnectedToAdServer = ConnectToServerChecker.isConnectedToAdServer;
        boolean isVpnConnected = VpnConditionManagerNew.isConnected();
        if (isVpnConnected && isConnectedToAdServer) {
            onConnected();
        } else {
            onDisconnected();
        }
    }

    private void onDisconnected() {

    }

    private void onConnected() {

    }

    /**
     * Finishing the splash means Back from the main screen does not return to it.
     */
    public void goToMainActivity() {
        IntentHelper.startActivity(this, DragonActivity.class);
        finish();
    }
}
