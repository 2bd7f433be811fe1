/*
 * Runs one screen that starts and stops a connection through V2rayController with the saved server
 * config. State callbacks from VpnConditionManagerNew switch the ring, dot and cloud animations
 * and the status text. Once the connection reports connected, the screen can probe a configured
 * URL a counted number of times. Success marks the normal server as connected and posts a success
 * log. Running out of attempts stops the connection and posts a failure log whose response carries
 * a replacement server, then re-enters the click handler to connect to it. Interstitial ads are
 * placed around connecting and disconnecting, and the instance flags plus static flags on
 * ConnectToServerChecker choose which branch each click and callback takes.
 */
package dev.dev7.example;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dragonalwaysbest.org.R;
import com.google.android.gms.ads.LoadAdError;
import com.google.gson.Gson;

import dev.dev7.example.Application.MainApplication;
import dev.dev7.example.GeneralAppApi.GetAppSetting;
import dev.dev7.example.GeneralAppApi.GetGeneralAppDetails;
import dev.dev7.example.GeneralAppApi.GetServerDTO;
import dev.dev7.example.Helper.AnimationHelper;
import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.ConnectToServerChecker;
import dev.dev7.example.Helper.InternetChecker;
import dev.dev7.example.Helper.Logger;
import dev.dev7.example.Helper.ModelSaver;
import dev.dev7.example.Helper.RateDialogHelper;
import dev.dev7.example.Helper.SendLogToBackend;
import dev.dev7.example.Helper.UpdateDialogHelper;
import dev.dev7.example.NewAdmobLoader.NewAdmobInterstitialListener;
import dev.dev7.example.NewAdmobLoader.NewAdmobInterstitialLoaderAC;
import dev.dev7.example.NewAdmobLoader.NewAdmobInterstitialLoaderAD;
import dev.dev7.example.NewAdmobLoader.NewAdmobInterstitialLoaderBC;
import dev.dev7.example.NewAdmobLoader.OnAdClosedBcListener;
import dev.dev7.example.NewHelper.ConditionListenerNew;
import dev.dev7.example.NewHelper.ConfirmDisconnectListener;
import dev.dev7.example.NewHelper.DeviceHelper;
import dev.dev7.example.NewHelper.DialogHelper;
import dev.dev7.example.NewHelper.IntentHelper;
import dev.dev7.example.NewHelper.NetworkErrorListener;
import dev.dev7.example.NewHelper.PermissionHelper;
import dev.dev7.example.NewHelper.ServerNotFoundFailLogListener;
import dev.dev7.example.NewHelper.VibratorHelper;
import dev.dev7.example.NewHelper.VpnConditionManagerNew;
import dev.dev7.lib.v2ray.V2rayController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DragonActivity extends ParentActivity {
    /**
     * Inflated once in initializeViews and reused. onConnecting targets it at the connect button
     * and starts it. It is cancelled on connected, on a new-server lookup, and when a click aborts
     * a pending check.
     */
    private Animator connectingAnimator;
    private ImageView img_ring_connected, dot_connected_1, wave_connected, dot_connecting_2, dot_connecting_1, cloudy_1, cloudy_2, cloudy_3, cloudy_4;
    public ImageView connection;
    private TextView status, txt_server;
    private ProgressBar prg_server;
    /**
     * Probe attempts left. onReadyForVerification copies it from settings and each failed probe
     * decrements it. With 3, the first failure leaves 2 and the second leaves 1, so both retry;
     * the third leaves 0 and calls onConnectionNotVerified, for three requests in all. A setting
     * of 0 or 1 gives a single request.
     */
    public int retryNumber;
    /**
     * Registered at construction, as the result API requires. An OK result re-runs the click
     * handler through handlePermissionGranted. Any other result calls requestPermission, so
     * declining opens the request again.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onPermissionGotten(result.getResultCode() == Activity.RESULT_OK));

    /**
     * Filled asynchronously by getNetworkDetail and null until its response arrives. country holds
     * region and city joined by a comma. The fail log reads isp, country, city and org.
     */
    private String country, city, isp, org, mainIsp, mainCountry, countryCode, operatorname;
    /**
     * True from onReadyForVerification until the connection is verified, rejected, or a click
     * cancels it. Every probe callback and the delayed fail-log step check it first, so clearing
     * it stops the check chain.
     */
    private boolean isCheckingConnection = false;
    /**
     * True from a failed verification until a replacement server is saved, the user cancels, or
     * the user exits the retry dialog. While set, a disconnected callback shows the new-server UI,
     * and disconnect() takes handleNextServerDisconnection.
     */
    private boolean isTryingToGetNextServer = false;
    /**
     * Set once the BC ad has closed or was not loaded. Nothing in this class resets it, so each
     * activity instance offers that ad at most once.
     */
    private boolean isBCAdShowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Order matters: views must be bound in initializeUi before setupVpnListeners registers
        // callbacks that update them, and before initializeUiState applies the current state.
        initializeApp();
        initializeUi();
        setupVpnListeners();
        initializeUiState();
    }

    private void initializeUi() {
        // The saved server is read here only to label the txt_country view. The connect path reads
        // it again when a click starts a connection.
        GetServerDTO getServerDTO = ModelSaver.getServer(this);
        String serverCity = getServerDTO.getLocation();
        String serverNumber = getServerDTO.getId();
        // Must run before setClickListeners, which attaches a listener to the status field bound
        // here.
        initializeViews();
        setServerText(serverCity, serverNumber);
        setClickListeners();
    }

    private void initializeApp() {
        // Fires an asynchronous lookup. The run count and both dialogs below do not wait for its
        // result.
        getNetworkDetail();
        ApplicationHelper.increaseRunCount(this);
        RateDialogHelper.showRateDialogIfAllowed(this);
        UpdateDialogHelper.showUpdateDialogIfAllowed(this);
    }

    private void initializeViews() {
        this.img_ring_connected = findViewById(R.id.img_ring_connected);
        this.dot_connected_1 = findViewById(R.id.dot_connected_1);
        this.wave_connected = findViewById(R.id.wave_connected);
        this.dot_connecting_2 = findViewById(R.id.dot_2);
        this.dot_connecting_1 = findViewById(R.id.dot_1);
        this.cloudy_1 = findViewById(R.id.cloudy_1);
        this.cloudy_2 = findViewById(R.id.cloudy_2);
        this.cloudy_3 = findViewById(R.id.cloudy_3);
        this.cloudy_4 = findViewById(R.id.cloudy_4);
        this.connection = findViewById(R.id.btn_connection);
        this.status = findViewById(R.id.txt_status);
        this.txt_server = findViewById(R.id.txt_server);
        this.connectingAnimator = AnimatorInflater.loadAnimator(this, R.animator.alpha);
        this.prg_server = findViewById(R.id.prg_server);
    }

    /**
     * The six durations go in order to the four clouds and then the two connecting dots. Only
     * dot_connecting_2 gets true as its last flag. For example, onDisconected passes 27000 through
     * 33000, so cloudy_1 gets 27000 and dot_connecting_2 gets 33000.
     */
    private void setVpnButtonAnimations(int first, int second, int third, int fourth, int fifth, int sixth) {
        AnimationHelper.rotateViewDotConnecting(this, cloudy_1, first, false);
        AnimationHelper.rotateViewDotConnecting(this, cloudy_2, second, false);
        AnimationHelper.rotateViewDotConnecting(this, cloudy_3, third, false);
        AnimationHelper.rotateViewDotConnecting(this, cloudy_4, fourth, false);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_1, fifth, false);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_2, sixth, true);
    }

    private void getNetworkDetail() {
        // A single GET to a public IP geolocation service. Its fields are used later by
        // sendFailLogToServerAndGetNewServer.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "http://ip-api.com/json/", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // For a regionName of "North Region" and a city of "Old Town", country becomes
                    // "North Region,Old Town" and mainCountry becomes "North_Region,Old_Town".
                    country = response.getString("regionName") + "," + response.getString("city");
                    isp = response.getString("isp");
                    city = response.getString("city");
                    // org is taken from the same "isp" key as isp, so both hold the same value.
                    org = response.getString("isp");
                    countryCode = response.getString("countryCode");
                    mainIsp = isp.replace(" ", "_");
                    mainCountry = country.replace(" ", "_");
                    boolean isIran = ApplicationHelper.getIsIranian(DragonActivity.this);
                    // The lowercased code is tested with contains, not equality. The stored flag
                    // is only ever switched to true here, and only when it is not already set.
                    if (countryCode.toLowerCase().contains("ir") && (!isIran)) {
                        ApplicationHelper.setIsIranian(DragonActivity.this, true);
                    }
                } catch (JSONException e) {
                    // A missing key throws at that assignment. Fields assigned before it keep
                    // their new values, and the later ones stay as they were.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Only the underscore variants get "unknown". country, isp, city and org are left
                // unchanged, which is null on the first lookup.
                mainCountry = "unknown";
                mainIsp = "unknown";
            }
        });
        // 10000 ms timeout and zero retries, so Volley makes one attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each request creates its own Volley queue, as every request in this class does.
        Volley.newRequestQueue(DragonActivity.this).add(request);

    }

    /**
     * Reached from initializeUiState and onConnectionVerified, not directly from the connected
     * callback. cloudy_1 and cloudy_2 keep their previous rotation because they are not restarted
     * here.
     */
    private void onConnected() {
        img_ring_connected.setVisibility(View.VISIBLE);
        dot_connected_1.setVisibility(View.VISIBLE);
        wave_connected.setVisibility(View.VISIBLE);
        connection.setAlpha(1.0f);
        txt_server.setText("");
        status.setText("CONNECTED");
        connection.setImageResource(R.drawable.btn_on_d);
        prg_server.setVisibility(View.GONE);
        AnimationHelper.rotateViewDotConnecting(this, img_ring_connected, 45000, false);
        AnimationHelper.rotateViewDotConnecting(this, dot_connected_1, 37000, true);
        AnimationHelper.rotateViewDotConnecting(this, cloudy_3, 34000, false);
        AnimationHelper.rotateViewDotConnecting(this, cloudy_4, 39000, false);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_1, 42000, false);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_2, 34000, true);
        // The animator is cancelled last, after the button image and alpha are set to their
        // connected look.
        if (this.connectingAnimator != null) {
            this.connectingAnimator.cancel();
        }
    }

    /**
     * Makes the button pulse through the shared alpha animator. The progress bar is set to
     * INVISIBLE, which keeps its space, whereas onConnected uses GONE.
     */
    private void onConnecting() {
        connection.setImageResource(R.drawable.btn_connecting_d);
        dot_connecting_2.setVisibility(View.VISIBLE);
        status.setText("Connecting ...");
        connectingAnimator.setTarget(connection);
        connectingAnimator.start();
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_2, 5000, true);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_1, 7000, false);
        txt_server.setText("checking server connection ...");
        txt_server.setTextColor(getResources().getColor(R.color.colorWhite));
        prg_server.setVisibility(View.INVISIBLE);
    }

    private void onDisconected() {
        setVpnButtonAnimations(27000, 28000, 30000, 31000, 32000, 33000);
        Log.e("log", "onDisconnected MainActivity");
        // Clearing the static normal-server flag means the next click passes the BC ad gate again,
        // provided isBCAdShowed is still false.
        ConnectToServerChecker.isConnectedToNormalServer = false;
        AnimationHelper.pauseView(img_ring_connected);
        dot_connecting_2.setVisibility(View.INVISIBLE);
        AnimationHelper.pauseView(dot_connected_1);
        img_ring_connected.setVisibility(View.INVISIBLE);
        wave_connected.setVisibility(View.INVISIBLE);
        dot_connected_1.setVisibility(View.INVISIBLE);
        connection.setAlpha(1.0f);
        status.setText("Tap To Connect");
        txt_server.setText("");
        connection.setImageResource(R.drawable.btn_off_d);
        prg_server.setVisibility(View.INVISIBLE);
    }

    /**
     * Shown instead of onDisconected while isTryingToGetNextServer is set. The button image is
     * left as it was, the progress bar appears, and the pulse stops.
     */
    private void onGetNeweServer() {
        txt_server.setText("Getting new server ...");
        prg_server.setVisibility(View.VISIBLE);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_2, 20000, true);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_1, 24000, false);
        connectingAnimator.cancel();

    }

    /**
     * Loops the three visual states. Each nested Handler post waits 1000 ms, so one cycle of
     * disconnected, connecting and connected takes about 4 seconds before it repeats itself.
     */
    private void simulateUi() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onDisconected();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onConnecting();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onConnected();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        simulateUi();
                                    }
                                }, 1000);
                            }
                        }, 1000);
                    }
                }, 1000);
            }
        }, 1000);
    }

    private void onPermissionGotten(boolean result) {
        if (result) {
            handlePermissionGranted();
        } else {
            requestPermission();
        }
    }

    /**
     * The listener is set statically on VpnConditionManagerNew, so callbacks arrive through that
     * manager rather than this activity's lifecycle.
     */
    private void setupVpnListeners() {
        VpnConditionManagerNew.setOnStatesChangeListener(new ConditionListenerNew() {
            @Override
            public void onDisconnected() {
                // A StopV2ray issued during a server switch produces this callback. The flag makes
                // it show the new-server UI instead of resetting to "Tap To Connect".
                if (isTryingToGetNextServer) {
                    onGetNeweServer();
                } else {
                    onDisconected();
                }
            }

            @Override
            public void onConnecting() {
                DragonActivity.this.onConnecting();
            }

            @Override
            public void onConnected() {
                // The connected look is not applied here: it waits for onReadyForVerification to
                // verify. With no user present, the callback does nothing.
                if (MainApplication.isUserPresent)
                    onReadyForVerification();
            }
        });
    }

    private void initializeUiState() {
        // A live connection flagged as the ad-server connection is shown as disconnected, so only
        // a normal connection restores the connected UI on create.
        boolean isConnectedToServer = VpnConditionManagerNew.isConnected() && !ConnectToServerChecker.isConnectedToAdServer;
        if (isConnectedToServer) {
            onConnected();
        } else {
            onDisconected();
        }
    }

    private void handlePermissionGranted() {
        onConnectionButtonClicked();
    }

    private void requestPermission() {
        PermissionHelper.getPermission(this, activityResultLauncher);
    }

    private void setClickListeners() {
        final ImageView btnConnection = findViewById(R.id.btn_connection);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The id test accepts either the button or the status text, the two views that
                // share this listener.
                if (v.getId() == R.id.btn_connection || v.getId() == R.id.txt_status) {
                    onConnectionButtonClicked();
                }

            }
        };
        btnConnection.setOnClickListener(clickListener);
        status.setOnClickListener(clickListener);
    }

    /**
     * For a location of "Paris" and an id of "12", the label reads "Paris #12".
     */
    private void setServerText(String city, String id) {
        ((TextView) findViewById(R.id.txt_country)).setText(city + " #" + id);
    }

    // متد اصلی اتصال و قطع اتصال
    private void onConnectionButtonClicked() {
        // An ordered chain where the first match wins. The first three branches cancel an
        // in-progress check or server switch. The rest are gates checked in turn before the final
        // connect or disconnect. With both flags set, the connection is stopped and the UI resets
        // at once.
        if (isCheckingConnection && isTryingToGetNextServer) {
            isCheckingConnection = false;
            isTryingToGetNextServer = false;
            V2rayController.StopV2ray(this);
            onDisconected();
        } else if (isCheckingConnection) {
            isCheckingConnection = false;
            V2rayController.StopV2ray(this);
            connectingAnimator.cancel();
        } else if (isTryingToGetNextServer) {
            isTryingToGetNextServer = false;
            onDisconected();
        } else if (!PermissionHelper.isPermissionAllowed(this)) {
            PermissionHelper.getPermission(this, activityResultLauncher);
        } else if (!InternetChecker.isInternetConnected(this)) {
            // Retry re-enters the whole chain, so the permission and update gates are checked
            // again.
            DialogHelper.showNetworkErrorDialog(this, new NetworkErrorListener() {
                @Override
                public void onRetry() {
                    onConnectionButtonClicked();
                }
            });
        } else if (UpdateDialogHelper.isNewUpdateAvailableAndForce(this)) {
            // A forced update blocks both connecting and disconnecting until it is handled.
            UpdateDialogHelper.showUpdateDialog(this);
        } else {
            // The BC gate runs once per instance and only when no normal server is marked
            // connected. Any ad-server connection is stopped before the real connect proceeds.
            if (!isBCAdShowed && !ConnectToServerChecker.isConnectedToNormalServer) {
                if (NewAdmobInterstitialLoaderBC.isAdLoaded) {
                    // Returns right after showing the ad. The rest of the flow resumes from the
                    // close callback through a delayed re-entry.
                    NewAdmobInterstitialLoaderBC.showAd(this, new OnAdClosedBcListener() {
                        @Override
                        public void onAdBcClosed() {
                            isBCAdShowed = true;
                            if (ConnectToServerChecker.isConnectedToAdServer) {
                                ConnectToServerChecker.isConnectedToAdServer = false;
                                V2rayController.StopV2ray(DragonActivity.this);
                            }
                            // Re-enters after 500 ms. isBCAdShowed is now true, so the gate is
                            // skipped and the chain continues to connect or disconnect.
                            MainApplication.runWithDelay(new Runnable() {
                                @Override
                                public void run() {
                                    onConnectionButtonClicked();
                                }
                            }, 500);
                        }
                    });
                    return;
                } else {
                    // No ad is loaded, so the ad is treated as shown. If an ad-server connection
                    // is up, it is stopped and the click re-enters after 500 ms. Otherwise
                    // execution falls through to the connect logic right away.
                    isBCAdShowed = true;
                    if (ConnectToServerChecker.isConnectedToAdServer) {
                        ConnectToServerChecker.isConnectedToAdServer = false;
                        V2rayController.StopV2ray(this);
                        MainApplication.runWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                onConnectionButtonClicked();
                            }
                        }, 500);
                        return;
                    }
                }
            }

            if (VpnConditionManagerNew.isConnected()) {
                // A confirmed disconnect goes through the AD ad flow before disconnect() runs.
                DialogHelper.showConfirmDisconnectDialog(this, new ConfirmDisconnectListener() {
                    @Override
                    public void onYesClicked() {
                        onDisconnectConfirmed();
                    }
                });
            } else {
                GetServerDTO getServerDTO = ModelSaver.getServer(DragonActivity.this);
                // A missing server or an empty config shows the not-found dialog, and nothing is
                // started.
                if (getServerDTO == null) {
                    DialogHelper.showServerNotFoundDialog(this);
                    return;
                }

                String config = getServerDTO.getConfig();
                if (config == null || config.isEmpty()) {
                    DialogHelper.showServerNotFoundDialog(this);
                    return;
                }

                // Starts with the saved config under the remark "default", then asks the condition
                // manager to emulate the connecting state.
                V2rayController.StartV2ray(this, "default",
                        config, null);
                VpnConditionManagerNew.emulateConnecting();
            }
        }
    }

    private void onDisconnectConfirmed() {
        // Disconnecting always passes through admobLoaderAD, whose outcomes end in disconnect() or
        // in finishing the screen.
        admobLoaderAD();
    }

    /**
     * Used while switching servers. It stops the connection and clears the normal flag, and shows
     * the new-server UI instead of opening the disconnect screen.
     */
    private void handleNextServerDisconnection() {
        V2rayController.StopV2ray(this);
        ConnectToServerChecker.isConnectedToNormalServer = false;
        onGetNeweServer();
    }

    private void handleNormalDisconnection(boolean wasConnected) {
        // wasConnected was captured by disconnect() before this stop, so it reflects the state
        // before stopping.
        V2rayController.StopV2ray(this);
        ConnectToServerChecker.isConnectedToNormalServer = false;
        VibratorHelper.disconnectVibrate(this);
        if (shouldStartDisconnectActivity(wasConnected)) {
            IntentHelper.startDisconnectActivity(this);
        }
    }

    /**
     * The disconnect screen opens only when the user is present, a connection existed, and no
     * verification is pending.
     */
    private boolean shouldStartDisconnectActivity(boolean wasConnected) {
        return MainApplication.isUserPresent &&
                wasConnected &&
                !isCheckingConnection;
    }

    /**
     * Every outcome except a successful load leads to the connect screen when the user is present.
     * Otherwise it calls onUserLeftWhileLoadingAcAd, which disconnects and finishes. A loaded ad
     * is shown, and its closing comes back through onAdClosed.
     */
    private void admobLoaderAC() {
        // The waiting dialog is built up front and shown only when loading actually starts.
        Dialog dialog = DialogHelper.getAcDialog(this);
        if (NewAdmobInterstitialLoaderAC.canRunAdmobProcessAC(this)) {
            String id_ac = ModelSaver.getAppSetting(this).getInterAC();
            NewAdmobInterstitialLoaderAC.loadAd(this, id_ac, new NewAdmobInterstitialListener() {
                @Override
                public void onLoadingStart() {
                    if (MainApplication.isUserPresent) {
                        dialog.show();
                    } else {
                        DragonActivity.this.onUserLeftWhileLoadingAcAd();
                    }
                }

                @Override
                public void onLoaded() {
                    dialog.dismiss();
                    if (MainApplication.isUserPresent) {
                        NewAdmobInterstitialLoaderAC.showAd(DragonActivity.this);
                    } else {
                        DragonActivity.this.onUserLeftWhileLoadingAcAd();
                    }
                }

                @Override
                public void onFailedToLoad(LoadAdError loadAdError) {
                    dialog.dismiss();
                    if (MainApplication.isUserPresent) {
                        IntentHelper.startConnectActivity(DragonActivity.this);
                    } else {
                        DragonActivity.this.onUserLeftWhileLoadingAcAd();
                    }
                }

                @Override
                public void onAdClosed() {
                    dialog.dismiss();
                    if (MainApplication.isUserPresent) {
                        IntentHelper.startConnectActivity(DragonActivity.this);
                    } else {
                        DragonActivity.this.onUserLeftWhileLoadingAcAd();
                    }
                }

                @Override
                public void onTimeOut() {
                    dialog.dismiss();
                    if (MainApplication.isUserPresent) {
                        IntentHelper.startConnectActivity(DragonActivity.this);
                    } else {
                        DragonActivity.this.onUserLeftWhileLoadingAcAd();
                    }
                }


                @Override
                public void onAdFailedToShowFullScreenContent() {
                    if (MainApplication.isUserPresent) {
                        IntentHelper.startConnectActivity(DragonActivity.this);
                    } else {
                        DragonActivity.this.onUserLeftWhileLoadingAcAd();
                    }
                }
            });

        } else {
            // When the AC process is not allowed to run, the connect screen opens at once with no
            // ad.
            if (MainApplication.isUserPresent) {
                IntentHelper.startConnectActivity(this);
            } else {
                onUserLeftWhileLoadingAcAd();
            }
        }
    }

    /**
     * Same shape as admobLoaderAC, but every outcome ends in disconnect(). If the user is absent,
     * the screen is finished without disconnecting.
     */
    private void admobLoaderAD() {
        Dialog dialog = DialogHelper.getAdDialog(this);
        // The ad id is read before the run check, so settings are loaded even when no ad will run.
        String id_ad = ModelSaver.getAppSetting(this).getInterAD();
        if (NewAdmobInterstitialLoaderAD.canRunAdmobProcessAD(this)) {
            NewAdmobInterstitialLoaderAD.loadAd(this, id_ad, new NewAdmobInterstitialListener() {
                @Override
                public void onLoadingStart() {
                    if (MainApplication.isUserPresent) {
                        dialog.show();
                    } else {
                        DragonActivity.this.onUserLeftWhileLoadingAdAd();
                    }
                }

                @Override
                public void onLoaded() {
                    dialog.dismiss();
                    if (MainApplication.isUserPresent) {
                        NewAdmobInterstitialLoaderAD.showAd(DragonActivity.this);
                    } else {
                        DragonActivity.this.onUserLeftWhileLoadingAdAd();
                    }
                }

                @Override
                public void onFailedToLoad(LoadAdError loadAdError) {
                    dialog.dismiss();
                    if (MainApplication.isUserPresent) {
                        disconnect();
                    } else {
                        DragonActivity.this.onUserLeftWhileLoadingAdAd();
                    }
                }

                @Override
                public void onAdClosed() {
                    dialog.dismiss();
                    if (MainApplication.isUserPresent) {
                        disconnect();
                    } else {
                        DragonActivity.this.onUserLeftWhileLoadingAdAd();
                    }
                }

                @Override
                public void onTimeOut() {
                    dialog.dismiss();
                    if (MainApplication.isUserPresent) {
                        disconnect();
                    } else {
                        DragonActivity.this.onUserLeftWhileLoadingAdAd();
                    }
                }


                @Override
                public void onAdFailedToShowFullScreenContent() {
                    dialog.dismiss();
                    if (MainApplication.isUserPresent) {
                        disconnect();
                    } else {
                        DragonActivity.this.onUserLeftWhileLoadingAdAd();
                    }
                }
            });

        } else {
            if (MainApplication.isUserPresent) {
                disconnect();
            } else {
                onUserLeftWhileLoadingAdAd();
            }

        }
    }

    /**
     * With checking enabled, the retry count is copied and the checking flag is set, then the
     * first probe runs after 1000 ms. With checking disabled, the connection is verified at once.
     */
    private void onReadyForVerification() {
        Logger.log("onReadyForVerification");
        GetAppSetting getAppSetting = ModelSaver.getAppSetting(DragonActivity.this);
        boolean isChecking = getAppSetting.isCheckIp();
        if (isChecking) {
            this.retryNumber = getAppSetting.getRetryNumber();
            isCheckingConnection = true;
            if (MainApplication.isUserPresent) {
                MainApplication.runWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        verifyConnection();
                    }
                }, 1000);
            } else {
                // With no user present while checking is enabled, the whole process exits instead
                // of probing.
                System.exit(0);
            }
        } else {
            onConnectionVerified();
        }
    }

    private void onConnectionVerified() {
        GetAppSetting getAppSetting = ModelSaver.getAppSetting(DragonActivity.this);
        VibratorHelper.connectedVibrate(DragonActivity.this);
        // Setting the static normal flag makes later clicks skip the BC ad gate until
        // onDisconected clears it.
        ConnectToServerChecker.isConnectedToNormalServer = true;
        isCheckingConnection = false;
        onConnected();
        // The AC ad flow runs after the UI is marked connected. The success log is posted only
        // when the IP check setting is on.
        admobLoaderAC();
        boolean isChecking = getAppSetting != null && getAppSetting.isCheckIp();
        if (isChecking) {
            sendSuccessLogToServer();
        }
    }

    private void onConnectionNotVerified() {
        // The flag is set before StopV2ray so the disconnected callback shows the new-server UI.
        // After 1000 ms, the fail log is sent only if the checking flag is still true; a click in
        // that window clears it and cancels the switch.
        isTryingToGetNextServer = true;
        V2rayController.StopV2ray(DragonActivity.this);
        MainApplication.runWithDelay(new Runnable() {
            @Override
            public void run() {
                if (isCheckingConnection) {
                    isCheckingConnection = false;
                    sendFailLogToServerAndGetNewServer();
                }
            }
        }, 1000);
    }

    public void verifyConnection() {
        // Returns early once a click or a result has cleared the flag, which ends the probe loop.
        if (!isCheckingConnection) {
            return;
        }

        GetAppSetting getAppSetting = ModelSaver.getAppSetting(DragonActivity.this);
        String url = getAppSetting.getUrl();
        int responseTimeout = getAppSetting.getResponseTimeout();
        // Any successful response counts as verified, whatever its body. Volley routes non-2xx
        // replies and timeouts to the error listener.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isCheckingConnection) {
                    return;
                }
                onConnectionVerified();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isCheckingConnection) {
                    return;
                }
                // The counter is decremented before the comparison, so a count of N gives N
                // requests in total.
                retryNumber--;
                if (MainApplication.isUserPresent) {
                    if (retryNumber > 0) {
                        verifyConnection();
                    } else {
                        onConnectionNotVerified();
                    }
                } else {
                    // If the user leaves during probing, the process exits at the next failed
                    // probe.
                    System.exit(0);
                }
            }
        });

        // Volley retries are zero, so each attempt is one request. The retry counting is done by
        // hand through retryNumber.
        request.setRetryPolicy(new DefaultRetryPolicy(responseTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Volley.newRequestQueue(DragonActivity.this).add(request);
    }

    public void sendSuccessLogToServer() {
        // The log body holds the server id, the Android ID and the operator name. The geo fields
        // are sent as empty strings, the response is ignored, and failures are only printed.
        String android_id = DeviceHelper.getAndroidId(DragonActivity.this);
        String operator = DeviceHelper.getOperatorName(DragonActivity.this);
        String posturl = "http://logs.example/api/SuccessServerLog";
        Map<String, String> params = new HashMap<String, String>();
        params.put("ServerId", ApplicationHelper.getServerId(this));
        params.put("UserId", android_id);
        params.put("Operator", operator);
        params.put("isp", "");
        params.put("country", "");
        params.put("city", "");
        params.put("org", "");
        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, posturl, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        Volley.newRequestQueue(DragonActivity.this).add(request);

    }

    /**
     * Used by the AC flow when the user is absent: it disconnects, then finishes the screen.
     */
    public void onUserLeftWhileLoadingAcAd() {
        disconnect();
        IntentHelper.finishActivity(this);
    }

    /**
     * Used by the AD flow when the user is absent: it only finishes the screen and leaves the
     * connection as it is.
     */
    public void onUserLeftWhileLoadingAdAd() {
        IntentHelper.finishActivity(this);
    }

    /**
     * Posts the failed server together with the geo fields from getNetworkDetail. The response is
     * parsed with Gson into GetGeneralAppDetails, and its server replaces the saved one. The label
     * is then refreshed from the saved copy, the switch flag is cleared, and the click handler
     * re-enters. Because checking is already false, that call falls through the gates and starts
     * the new server.
     */
    public void sendFailLogToServerAndGetNewServer() {
        String android_id = DeviceHelper.getAndroidId(DragonActivity.this);
        String operator = DeviceHelper.getOperatorName(DragonActivity.this);
        String serverId = ApplicationHelper.getServerId(DragonActivity.this);
        String posturl = "https://api.example/api/FailedServer";
        Map<String, String> params = new HashMap<String, String>();
        params.put("ServerId", serverId);
        params.put("UserId", android_id);
        params.put("Operator", operator);
        params.put("isp", isp);
        params.put("country", country);
        params.put("city", city);
        params.put("org", org);
        params.put("ApiRoute", "dragonnew");
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, posturl, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SendLogToBackend.handleApiResponse(String.valueOf(response), DragonActivity.this);
                Gson gson = new Gson();
                GetGeneralAppDetails getGeneralAppDetails = gson.fromJson(String.valueOf(response), GetGeneralAppDetails.class);
                GetServerDTO getServerDTO = getGeneralAppDetails.getData().getServerDTO();
                ModelSaver.saveServer(DragonActivity.this, getServerDTO);
                GetServerDTO savedServer = ModelSaver.getServer(DragonActivity.this);
                String serverCity = savedServer.getLocation();
                String serverNumber = savedServer.getId();
                setServerText(serverCity, serverNumber);
                isTryingToGetNextServer = false;
                onConnectionButtonClicked();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Retry resends the whole request. Exit clears the switch flag and finishes the
                // activity.
                DialogHelper.showServerNotFoundFailLogDialog(DragonActivity.this, new ServerNotFoundFailLogListener() {
                    @Override
                    public void onRetry() {
                        sendFailLogToServerAndGetNewServer();
                    }

                    @Override
                    public void onExit() {
                        isTryingToGetNextServer = false;
                        DragonActivity.this.finish();
                    }
                });

            }
        });
        Volley.newRequestQueue(DragonActivity.this).add(request);

    }

    public void disconnect() {
        // Captured before any stop so handleNormalDisconnection can tell whether a connection
        // existed.
        boolean wasConnected = VpnConditionManagerNew.isConnected();
        // During a server switch the new-server path runs, and the disconnect screen and vibration
        // are skipped.
        if (isTryingToGetNextServer) {
            handleNextServerDisconnection();
        } else {
            handleNormalDisconnection(wasConnected);
        }
    }
}
