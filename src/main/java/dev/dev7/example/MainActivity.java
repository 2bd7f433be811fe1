/*
 * Runs the app's main connect screen. It drives a V2Ray tunnel through V2rayController and tracks
 * its state from broadcasts. A tap on the central button either starts the stored server config,
 * stops a pending attempt, or asks to disconnect, depending on the state in States. Once the
 * tunnel reports connected, an optional HTTP probe checks the route, retrying up to a stored
 * count. On failure it logs to the backend and fetches a new server, then taps the button again.
 * Interstitial ads are raced against a splash timeout before moving on to ConnectedActivity or
 * DisConnectActivity.
 */
package dev.dev7.example;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dragonalwaysbest.org.R;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import dev.dev7.example.AdmobLoader.AdmobInterstitialLoadListener;
import dev.dev7.example.AdmobLoader.AdmobManager;
import dev.dev7.example.AdmobLoader.InterstitialAdLoaderAC;
import dev.dev7.example.AdmobLoader.InterstitialAdLoaderAD;
import dev.dev7.example.AdmobLoader.InterstitialAdLoaderPreOne;
import dev.dev7.example.AdmobLoader.OnCloseAdListener;
import dev.dev7.example.Application.MainApplication;
import dev.dev7.example.GeneralAppApi.GetAppSetting;
import dev.dev7.example.GeneralAppApi.GetServerDTO;
import dev.dev7.example.Helper.AnimationHelper;
import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.ConnectToServerChecker;
import dev.dev7.example.Helper.LogStateListener;
import dev.dev7.example.Helper.ModelSaver;
import dev.dev7.example.Helper.RateDialogHelper;
import dev.dev7.example.Helper.SendLogToBackend;
import dev.dev7.example.Helper.ServerHelper;
import dev.dev7.example.Helper.ServerResponseListener;
import dev.dev7.example.Helper.UpdateDialogHelper;
import dev.dev7.example.Helper.Validator;
import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.AppConfigs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are flags read across callbacks posted through Handler delays, so their values
 * depend on which callback ran last rather than on call order within one method.
 */
public class MainActivity extends ParentActivity {
    /**
     * Set to true by whichever comes first in admobLoaderAD: the splash timeout or an ad callback.
     * Each path checks it, so only the first one navigates or shows the ad.
     */
    public boolean isAdmobTimeOutAD = false;
    /**
     * Plays the same first-wins role for admobLoaderAC, between its timeout Runnable and the load
     * callbacks.
     */
    public boolean isAdmobTimeOutAC = false;
    /**
     * Cleared when connecting or connected and set again in onDisconnected.
     */
    public boolean canCallBC;
    public boolean isStatusTapToConnect;
    public boolean isAllowedChangeServer;
    public int responseTimeOut;
    /**
     * Countdown of connectivity probes left in checkConnection. It is reloaded from
     * ApplicationHelper or GetAppSetting whenever a new attempt begins.
     */
    public  int retryNumber;
    /**
     * Copied from GetAppSetting.isCheckIp in onCreate. A probe may start or re-run only while this
     * is true.
     */
    public boolean isCheckConnectionAllowed;
    /**
     * True from the start of checkConnection until connectedSuccessfully or a tap that cancels.
     * The probe's error path retries only while it stays true.
     */
    public boolean isConnecting;
    public boolean isConnected;
    public boolean isInMainActivity;
    public TextView txt_country;
    public String serverConf;
    public ImageView connection;
    public TelephonyManager tm;
    /**
     * Static, so the last handled state survives recreation of this activity. The receiver acts
     * only when a new state string differs from it.
     */
    public static String last = "";
    /**
     * Receives the result of the system VPN consent screen launched by isPermissionGranted. The
     * flag passed on is true only for RESULT_OK.
     */
    ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onPermissionAllowed(result.getResultCode() == Activity.RESULT_OK)
            );
    /**
     * Running total fed by setProgressPercentage. It is reset to 0 before each new connect attempt
     * and after retries run out.
     */
    private int currentProgress = 0;
    private Animator connectingAnimator;
    private ProgressBar progressBar;
    /**
     * Looked up by the same view id as progressBar, so both fields refer to one ProgressBar.
     */
    private ProgressBar prg_server;
    private TextView status;
    private TextView txt_server;
    private TextView txt_change;
    private ProgressBar prg_change;
    private String sendSpeed;
    private String recieveSpeed;
    private boolean isLogAllowed;
    private String mainIsp;
    private ImageView wave_connected;
    private ImageView dot_connected_1;
    private ImageView img_ring_connected;
    private String countryCode;
    private String isp;
    private String country;
    private String city;
    private String operatorname;
    private String org;
    private TextView txt_sendSpeed;
    private TextView txt_recieveSpeed;
    private ImageView dot_connecting_1;
    private ImageView dot_connecting_2;
    private ImageView cloudy_1;
    private ImageView cloudy_2;
    private ImageView cloudy_3;
    private ImageView cloudy_4;
    private String android_id;
    private TextView txt_dialog;
    private Dialog dialogAC;
    private Dialog dialogAD;
    private String mainCountry;
    /**
     * When false, connectedSuccessfully skips the connect ad and onConnected skips the probe. It
     * is reset to true on disconnect, and in onResume whenever the state is not CONNECTED.
     */
    private boolean isAdmobLoaderAllowed;
    private boolean isAdmobActive;
    private InterstitialAd interstitialAd;
    private Dialog confirmDialog;
    private Dialog dialogBar;
    private Dialog nullConfDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy. sendAndRecieveSet overwrites this
     * field.
     */
    private BroadcastReceiver v2rayBroadCastReceiver;


    /**
     * Wires views and the state receiver, restores the connected UI if a tunnel is already up, and
     * installs the button's click logic.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // An activity opened while the tunnel is already up on a normal server must not show the
        // connect ad again.
        if (States.LAST_V2RAY_STATE == States.CONNECTED && ConnectToServerChecker.isConnectedToNormalServer) {
            isAdmobLoaderAllowed = false;
        } else {
            isAdmobLoaderAllowed = true;
        }

        // The run count is bumped before the update and rate dialogs below, which read their own
        // conditions from ApplicationHelper.
        ApplicationHelper.increaseRunCount(this);

        GetServerDTO getServerDTO = ModelSaver.getServer(this);
        GetAppSetting getAppSetting = ModelSaver.getAppSetting(this);
        // This config can be null. The click handler then shows nullConfDialog and fetches a
        // server from the backend before starting.
        serverConf = getServerDTO.getConfig();

        // ANDROID_ID identifies the device in the success and fail logs sent by SendLogToBackend.
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.e("aid", "device id is : " + android_id);

        isLogAllowed = getAppSetting.isLogAllowed();

        isCheckConnectionAllowed = getAppSetting.isCheckIp();


        Log.e("aid", "locationServer is : " + getServerDTO.getLocation());
        Log.e("aid", "server id is :" + ApplicationHelper.getServerId(this));

        img_ring_connected = findViewById(R.id.img_ring_connected);
        dot_connected_1 = findViewById(R.id.dot_connected_1);
        wave_connected = findViewById(R.id.wave_connected);
        dot_connecting_2 = findViewById(R.id.dot_2);
        dot_connecting_1 = findViewById(R.id.dot_1);

        cloudy_1 = findViewById(R.id.cloudy_1);
        cloudy_2 = findViewById(R.id.cloudy_2);
        cloudy_3 = findViewById(R.id.cloudy_3);
        cloudy_4 = findViewById(R.id.cloudy_4);

        isAdmobActive = getAppSetting.isAdmobActive();

        AnimationHelper.rotateViewDotConnecting(this, cloudy_1, 35000, false);
        AnimationHelper.rotateViewDotConnecting(this, cloudy_2, 33000, false);
        AnimationHelper.rotateViewDotConnecting(this, cloudy_3, 31000, false);
        AnimationHelper.rotateViewDotConnecting(this, cloudy_4, 36000, false);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_1, 35000, false);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_2, 30000, true);


        txt_change = findViewById(R.id.txt_change);
        prg_change = findViewById(R.id.prg_change);
        txt_country = findViewById(R.id.txt_country);
        // The label reads "location  #id", with two spaces before the hash.
        // getNewServerAndTryConnect rebuilds it the same way when the server changes.
        txt_country.setText(getServerDTO.getLocation() + "  #" + getServerDTO.getId());


        connection = findViewById(R.id.btn_connection);
        progressBar = findViewById(R.id.prg_server);
        status = findViewById(R.id.txt_status);
        txt_server = findViewById(R.id.txt_server);
        prg_server = findViewById(R.id.prg_server);
        // The alpha animator targets the connect button. It is started while probing and cancelled
        // on success or when the user stops a pending attempt.
        connectingAnimator = AnimatorInflater.loadAnimator(this, R.animator.alpha);
        connectingAnimator.setTarget(connection);

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        operatorname = tm.getSimOperatorName();

        Log.e("log", "operatorname is :" + operatorname);

        // A tap on the status text behaves exactly like a tap on the connect button.
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connection.callOnClick();
            }
        });

        // The update dialog is considered only when a store version has been saved.
        // showUpdateDialogIfAllowed then applies its own checks.
        if (ApplicationHelper.getStoreVersion(this) != null) {
            UpdateDialogHelper.showUpdateDialogIfAllowed(this);
        }

        RateDialogHelper.showRateDialogIfAllowed(this);

        // The network lookup runs asynchronously, so isp, country, city and org stay null until it
        // answers. They can still be null when the first log is sent.
        getNetworkDetail();
        // All three waiting dialogs share one layout. txt_dialog is reassigned by each builder, so
        // afterwards it points at nullConfDialog's text.
        AcDialog();
        ADDialog();
        nullConfDialog();

        // Maps the tunnel's broadcast state to States and UI callbacks. The connecting state only
        // updates States and does not call onConnecting.
        v2rayBroadCastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String state;
                try {
                    // A missing extras bundle or STATE extra throws here. The catch then stops the
                    // tunnel and treats the event as a disconnect.
                    state = intent.getExtras().getSerializable("STATE").toString();

                } catch (Exception e) {
                    V2rayController.StopV2ray(MainActivity.this);
                    state = "V2RAY_DISCONNECTED";
                }


                // Repeated states are skipped, and so is every state while the tunnel is on the ad
                // server. Traffic to that server therefore never drives the main UI.
                if ((state != last) && !ConnectToServerChecker.isConnectedToAdServer) {
                    last = state;
                    switch (state) {
                        case "V2RAY_CONNECTED":
                            Log.e("alit", "V2RAY_CONNECTED Main");
                            States.updateStates(AppConfigs.V2RAY_STATES.V2RAY_CONNECTED);
                            onConnected();
                            break;
                        case "V2RAY_CONNECTING":
                            States.updateStates(AppConfigs.V2RAY_STATES.V2RAY_CONNECTING);
                            Log.e("alit", "V2RAY_DISCONNECTED Main");
                            break;
                        case "V2RAY_DISCONNECTED":
                            Log.e("alit", "V2RAY_DISCONNECTED Main");
                            States.updateStates(AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED);
                            onDisconnected();
                            break;
                    }
                }

            }
        };

        // From Android 13 a runtime receiver must declare whether it is exported. Here it is kept
        // private to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(v2rayBroadCastReceiver, new IntentFilter("V2RAY_CONNECTION_INFO"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(v2rayBroadCastReceiver, new IntentFilter("V2RAY_CONNECTION_INFO"));
        }


        // Restores the connected visuals when the activity is rebuilt over a live normal-server
        // tunnel. connectedSuccessfully also schedules its next-screen step.
        if (States.getCurrentState() == States.CONNECTED && ConnectToServerChecker.isConnectedToNormalServer) {
            connectedSuccessfully();
        }

        // The button has three branches: start when DISCONNECTED, cancel while the probe is
        // running, and otherwise disconnect. Retries and ad closes re-enter this same handler via
        // callOnClick.
        connection.setOnClickListener(view -> {
            Log.e("log", "connected to ad server : " + ConnectToServerChecker.isConnectedToAdServer);


            // isPermissionGranted returns true when VPN consent is still needed and has just
            // launched the consent screen. The handler then does nothing, and onPermissionAllowed
            // re-clicks if the user accepts.
            if (!isPermissionGranted()) {
                Log.e("log", "allowed");

                if (States.getCurrentState() == States.DISCONNECTED) {
                    currentProgress = 0;
                    // If a preloaded ad is ready and ads are enabled, it is shown first. Closing
                    // it re-clicks after 100 ms, so the tap runs through this check again.
                    if (AdmobManager.isForeignReadyToShow() && isAdmobActive) {
                        Log.e("log", "bc ready to show");
                        InterstitialAdLoaderPreOne.show(new OnCloseAdListener() {
                            @Override
                            public void onCloseAd() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connection.callOnClick();
                                    }
                                }, 100);
                            }
                        }, MainActivity.this);
                    } else {
                        // The config is re-read from storage because a retry may have saved a
                        // different server since onCreate.
                        isStatusTapToConnect = true;
                        isAllowedChangeServer = true;
                        GetServerDTO server = ModelSaver.getServer(MainActivity.this);
                        serverConf = server.getConfig();
                        // The 200 ms delay lets the flags above settle before StartV2ray. The
                        // tunnel reports back only through the broadcast receiver.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {


                                // With no stored config, the waiting dialog stays up until the
                                // backend answers. The start then reads the config again from
                                // ModelSaver rather than from the response string.
                                if (serverConf != null) {
                                    V2rayController.StartV2ray(MainActivity.this, "Default", serverConf, null);
                                } else {
                                    nullConfDialog.show();
                                    ServerHelper.getServerJsonFromBackend(MainActivity.this, isp, operatorname, new ServerResponseListener() {
                                        @Override
                                        public void onResponse(String response) {
                                            nullConfDialog.dismiss();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    V2rayController.StartV2ray(MainActivity.this, "Default", ModelSaver.getServer(MainActivity.this).getConfig(), null);
                                                }
                                            }, 200);

                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Passing null is allowed, since
                                            // showGetNewServerErrorDialog builds its own Retry and
                                            // ok buttons.
                                            showGetNewServerErrorDialog(null);
                                        }
                                    });
                                }


                            }
                        }, 200);

                    }
                } else if (isConnecting) {
                    // A tap while the probe runs cancels the attempt. It disables server
                    // switching, so a pending getNewServerAndTryConnect does nothing, and it stops
                    // the tunnel.
                    connectingAnimator.cancel();
                    canCallBC = false;
                    isStatusTapToConnect = false;
                    isAllowedChangeServer = false;
                    prg_change.setVisibility(View.GONE);
                    txt_change.setVisibility(View.GONE);
                    prg_server.setVisibility(View.INVISIBLE);
                    txt_server.setText("you are disconnected,tap to connect");
                    V2rayController.StopV2ray(MainActivity.this);
                    connection.setAlpha(1);
                    if (dialogAC != null) {
                        dialogAC.dismiss();
                    }
                } else {
                    Log.e("log", "else connecting");

                    // While on the ad server, a ready ad is shown first. Its close stops the
                    // tunnel, clears the ad-server flag and re-clicks after 200 ms, which lands in
                    // the DISCONNECTED branch.
                    if (ConnectToServerChecker.isConnectedToAdServer) {
                        if (AdmobManager.isForeignReadyToShow()) {
                            Log.e("log", "bc ready to show adserver");
                            AdmobManager.showForeignInterstitial(new OnCloseAdListener() {
                                @Override
                                public void onCloseAd() {
                                    V2rayController.StopV2ray(MainActivity.this);
                                    ConnectToServerChecker.isConnectedToAdServer = false;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            connection.callOnClick();
                                        }
                                    }, 200);
                                }
                            }, MainActivity.this);
                        } else {
                            // With no ad ready, it leaves the ad server and starts the stored
                            // normal server directly after 500 ms. It resets the retry budget
                            // first.
                            V2rayController.StopV2ray(MainActivity.this);
                            ConnectToServerChecker.isConnectedToAdServer = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isStatusTapToConnect = true;
                                    retryNumber = ApplicationHelper.getRetryNumber(MainActivity.this);
                                    isAllowedChangeServer = true;

                                    GetServerDTO server = ModelSaver.getServer(MainActivity.this);
                                    serverConf = server.getConfig();


                                    V2rayController.StartV2ray(getApplicationContext(), "Default", serverConf, null);

                                }
                            }, 500);
                        }

                    } else {
                        Log.e("log", "isConnectedToAdServer false");
                        // A plain connected tunnel asks the user before disconnecting.
                        confirmDisconnect();
                    }
                }
            } else {
                // The consent screen has already been launched by isPermissionGranted. The retry
                // happens in onPermissionAllowed.
                Log.e("log", "permission not allowed");
            }
        });
    }

    /**
     * Builds the non-cancelable waiting dialog shown while the connect ad loads. It is created
     * once here and only shown or dismissed later.
     */
    public void AcDialog() {
        dialogAC = new Dialog(this);
        dialogAC.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogAC.setContentView(R.layout.dialog);
        dialogAC.setCancelable(false);
        txt_dialog = dialogAC.findViewById(R.id.txt_dialog);
        txt_dialog.setText("please wait for connecting");
    }

    /**
     * Builds the non-cancelable waiting dialog shown while the disconnect ad loads in
     * admobLoaderAD.
     */
    public void ADDialog() {
        dialogAD = new Dialog(this);
        dialogAD.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogAD.setContentView(R.layout.dialog);
        dialogAD.setCancelable(false);
        txt_dialog = dialogAD.findViewById(R.id.txt_dialog);
        txt_dialog.setText("please wait for Disconnecting");
    }

    /**
     * Builds the waiting dialog shown while a server is fetched or a fail log is retried.
     * sendFailLogToServer's success callback dismisses it.
     */
    public void nullConfDialog() {
        nullConfDialog = new Dialog(this);
        nullConfDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        nullConfDialog.setContentView(R.layout.dialog);
        nullConfDialog.setCancelable(false);
        txt_dialog = nullConfDialog.findViewById(R.id.txt_dialog);
        txt_dialog.setText("please wait for getting server");
    }

    /**
     * Called on the connected broadcast. After 500 ms it either runs the connectivity probe or
     * goes straight to connectedSuccessfully.
     */
    public void onConnected() {
        Log.e("log", "onConnected MainActivity");
        isStatusTapToConnect = false;
        canCallBC = false;

        retryNumber = ApplicationHelper.getRetryNumber(this);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The probe runs only when both the stored check flag and the setting copy allow
                // it, and the connect ad is still allowed. Otherwise the tunnel is taken as
                // working without a check.
                if (ApplicationHelper.getIsCheckIp(MainActivity.this)) {


                    if (isCheckConnectionAllowed && isAdmobLoaderAllowed) {

                        GetAppSetting getAppSetting = ModelSaver.getAppSetting(MainActivity.this);
                        // The budget from GetAppSetting replaces the ApplicationHelper value read
                        // above, just before probing starts.
                        retryNumber = getAppSetting.getRetryNumber();
                        checkConnection();
                    } else {
                        Log.e("log", "isAdmobLoaderAllowed false in onConnected");
                        connectedSuccessfully();
                    }
                } else {
                    connectedSuccessfully();
                }
            }
        }, 500);
    }

    /**
     * Starts the button pulse and clears the connected and tap flags.
     */
    public void onConnecting() {
        connectingAnimator.start();
        Log.e("log", "onConnecting MainActivity");
        isConnected = false;
        isStatusTapToConnect = false;
        canCallBC = false;
    }

    /**
     * Called on the disconnected broadcast. It hides the connected visuals, re-enables the connect
     * ad, and resets the button to its off image and "Tap To Connect".
     */
    public void onDisconnected() {
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_2, 27000, true);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_1, 28000, false);
        Log.e("log", "onDisconnected MainActivity");
        // Clearing this shared flag stops onCreate of a later instance from restoring the
        // connected UI.
        ConnectToServerChecker.isConnectedToNormalServer = false;

        AnimationHelper.pauseView(img_ring_connected);
        dot_connecting_2.setVisibility(View.INVISIBLE);
        AnimationHelper.pauseView(dot_connected_1);
        img_ring_connected.setVisibility(View.INVISIBLE);
        wave_connected.setVisibility(View.INVISIBLE);
        dot_connected_1.setVisibility(View.INVISIBLE);

        isAdmobLoaderAllowed = true;
        isConnected = false;
        canCallBC = true;

        connection.setAlpha(1);
        isConnecting = false;
        isStatusTapToConnect = true;
        status.setText("Tap To Connect");
        txt_server.setText("");
        prg_server.setVisibility(View.INVISIBLE);
        connection.setImageResource(R.drawable.btn_off_d);
    }

    /**
     * Receives the consent result from activityResultLauncher. On acceptance it repeats the tap,
     * and now isPermissionGranted returns false.
     */
    public void onPermissionAllowed(boolean isAllowed) {

        Toast.makeText(this, isAllowed ? "Permission  granted." : "Permission not granted", Toast.LENGTH_SHORT).show();
        if (isAllowed) {
            connection.callOnClick();
        }
    }

    /**
     * Builds a new confirm dialog on every call. "yes" disconnects through the disconnect ad when
     * an ad id passes Validator and ads are on; otherwise it opens DisConnectActivity and stops
     * the tunnel directly. "no" only closes the dialog.
     */
    public void confirmDisconnect() {
        confirmDialog = new Dialog(this);
        confirmDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        confirmDialog.setContentView(R.layout.confirm_dis_dialog);
        TextView yes = confirmDialog.findViewById(R.id.txt_yes);
        TextView no = confirmDialog.findViewById(R.id.txt_no);
        confirmDialog.show();
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Validator.isValid(ApplicationHelper.getAdmobInterstitialAD(MainActivity.this)) && isAdmobActive) {
                    admobLoaderAD();
                    confirmDialog.dismiss();
                } else {
                    Intent intent = new Intent(MainActivity.this, DisConnectActivity.class);
                    startActivity(intent);
                    V2rayController.StopV2ray(getApplicationContext());

                    // Clears the activity reference held by the disconnect ad loader on the no-ad
                    // path.
                    InterstitialAdLoaderAD.setActivity(null, null);
                }
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * VpnService.prepare returns null once the app holds VPN consent. A non-null intent is
     * launched for the user and reported as true, meaning "still needed".
     */
    public boolean isPermissionGranted() {
        Intent intent = VpnService.prepare(this.getApplicationContext());
        if (intent != null) {
            activityResultLauncher.launch(intent);
        }
        return intent != null;
    }

    /**
     * Races a splash timeout against loading the disconnect ad. Every path stops the tunnel, and
     * the first path to set isAdmobTimeOutAD decides the outcome. For example, a splash timeout of
     * 5 gives a 5000 ms window.
     */
    public void admobLoaderAD() {
        isAdmobTimeOutAD = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // If no ad callback has answered by then and the app is in the foreground, it
                // stops the tunnel and opens DisConnectActivity. When the user is away, this does
                // nothing.
                if ((!isAdmobTimeOutAD && MainApplication.isUserPresent)) {
                    isAdmobTimeOutAD = true;
                    V2rayController.StopV2ray(getApplicationContext());
                    dialogAD.dismiss();
                    Intent intent = new Intent(MainActivity.this, DisConnectActivity.class);
                    startActivity(intent);
                }
            }
        }, ApplicationHelper.getSplashTimeOut(MainActivity.this) * 1000);

        AdmobManager.loadAD(this, new AdmobInterstitialLoadListener() {
            @Override
            public void onAdLoadingStart() {

                Log.e("log", "onAdLoadingStart AD");
                if (dialogAD != null) {
                    dialogAD.show();
                }

                Toast.makeText(MainActivity.this, "Dont leave Application while Disconnecting", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onLoadedAd(InterstitialAd interstitialAd) {
                Log.e("log", "onLoadedAd AD");


                // An ad that loads in time is shown full screen. Its close callback then stops the
                // tunnel and opens DisConnectActivity.
                if (!isAdmobTimeOutAD) {
                    isAdmobTimeOutAD = true;
                    dialogAD.dismiss();
                    InterstitialAdLoaderAD.fullScreenCallBack(MainActivity.this, interstitialAd);
                }


            }

            @Override
            public void onFailToLoadAd() {
                Log.e("log", "onFailToLoadAd AD");

                // On a load failure inside the window, it stops and navigates if the user is
                // present. After the timeout has fired, it only stops and dismisses.
                if (!isAdmobTimeOutAD) {
                    isAdmobTimeOutAD = true;
                    dialogAD.dismiss();
                    V2rayController.StopV2ray(getApplicationContext());
                    if (MainApplication.isUserPresent) {
                        Intent intent = new Intent(MainActivity.this, DisConnectActivity.class);
                        startActivity(intent);
                    }
                } else {
                    isAdmobTimeOutAD = true;
                    V2rayController.StopV2ray(MainActivity.this);
                    dialogAD.dismiss();
                }
                // Both branches are followed by an unconditional stop and dismiss, so the tunnel
                // is stopped on every failure path.
                isAdmobTimeOutAD = true;
                V2rayController.StopV2ray(MainActivity.this);
                dialogAD.dismiss();

            }

            @Override
            public void onCloseAd() {
                Log.e("log", "onCloseAd AD");

                V2rayController.StopV2ray(getApplicationContext());
                Intent intent = new Intent(MainActivity.this, DisConnectActivity.class);
                startActivity(intent);

            }
        });
    }

    /**
     * Races a splash timeout against loading the connect ad. The winner opens ConnectedActivity,
     * either directly or after the ad closes. isAdmobTimeOutAC keeps the losing path from acting
     * again.
     */
    public void admobLoaderAC() {
        Log.e("log", "success log send to server");
        isAdmobTimeOutAC = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((!isAdmobTimeOutAC && MainApplication.isUserPresent)) {
                    Log.e("log", "timeOut in AC");
                    isAdmobTimeOutAC = true;
                    dialogAC.dismiss();
                    Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
                    startActivity(intent);
                }
            }
        }, ApplicationHelper.getSplashTimeOut(this) * 1000);

        AdmobManager.loadAC(this, new AdmobInterstitialLoadListener() {
            @Override
            public void onAdLoadingStart() {
                Log.e("log", "onAdLoadingStart AC before check isAdmobTimeOut");
                // The waiting dialog appears 100 ms later and only if the timeout has not fired
                // yet, so a late start never covers the screen.
                if (!isAdmobTimeOutAC) {
                    Log.e("log", "onAdLoadingStart AC");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialogAC.show();
                            Toast.makeText(MainActivity.this, "Dont leave Application while connecting", Toast.LENGTH_SHORT).show();
                        }
                    }, 100);
                }
            }

            @Override
            public void onLoadedAd(InterstitialAd interstitialAd) {
                Log.e("log", "onLoadedAd AC");

                if (!isAdmobTimeOutAC) {
                    // A loaded ad is shown only while the user is present. If the user has left,
                    // it waits 10 s; if they are still away, it stops the tunnel, resets the
                    // loader's flags and finishes this activity.
                    if (MainApplication.isUserPresent) {

                        isAdmobTimeOutAC = true;
                        dialogAC.dismiss();
                        InterstitialAdLoaderAC.fullScreenCallBack(MainActivity.this, interstitialAd);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (!MainApplication.isUserPresent) {
                                    V2rayController.StopV2ray(MainActivity.this);
                                    dialogAC.dismiss();
                                    isAdmobTimeOutAC = true;
                                    ConnectToServerChecker.isConnectedToNormalServer = false;
                                    InterstitialAdLoaderAC.isAdLoading = false;
                                    InterstitialAdLoaderAC.isAdLoaded = false;
                                    Toast.makeText(MainActivity.this, "Dont leave Application while connecting", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        }, 10000);
                    }
                }
            }

            // On a failure inside the window, it skips the ad and opens ConnectedActivity.
            @Override
            public void onFailToLoadAd() {
                if (!isAdmobTimeOutAC) {
                    isAdmobTimeOutAC = true;
                    dialogAC.dismiss();
                    Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
                    startActivity(intent);
                }
            }

            // After the ad closes, it opens ConnectedActivity no matter which flags are set.
            @Override
            public void onCloseAd() {
                Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Probes the configured URL through the tunnel with Volley. Success leads to
     * connectedSuccessfully, and each error uses up one retry. For example, retryNumber 3 gives
     * errors that count to 2, 1 and 0; the third error calls notConnectedSuccessfully.
     */
    private void checkConnection() {
        Log.e("log", "checkConnection => timeout : " + ApplicationHelper.getResponseTimeOut(this));
        GetAppSetting getAppSetting = ModelSaver.getAppSetting(this);

        connection.setImageResource(R.drawable.btn_connecting_d);
        dot_connecting_2.setVisibility(View.VISIBLE);
        status.setText("Connecting ...");
        connectingAnimator.start();
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_2, 17000, true);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_1, 18000, false);
        txt_server.setText("checking server connection ...");
        txt_server.setTextColor(getResources().getColor(R.color.colorWhite));
        prg_server.setVisibility(View.VISIBLE);

        isConnecting = true;
        String url = getAppSetting.getUrl();
        // The request is sent 500 ms after the connecting visuals are set. getAppSetting is
        // captured from this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                StringRequest request = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e("log", "checkConnection => onResponse");
                                // A response counts only if the tunnel is still CONNECTED. A reply
                                // arriving after a disconnect is ignored.
                                if (States.getCurrentState() == States.CONNECTED) {
                                    ConnectToServerChecker.isConnectedToNormalServer = true;
                                    Log.e("log", "onResponse in check");
                                    if (isLogAllowed) {
                                        // The success log is sent without waiting for its answer.
                                        // The connected flow continues right away either way.
                                        sendSuccessLogToServer();

                                        connectedSuccessfully();
                                        Log.e("log", "sendSuccessLogToServer");
                                    } else {
                                        connectedSuccessfully();
                                        Log.e("log", "log not allowed");
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("log", "checkConnection => onErrorResponse");

                        error.printStackTrace();
                        retryNumber--;
                        Log.e("log", "retryNumber" + retryNumber);
                        if (retryNumber > 0) {
                            // A retry re-enters checkConnection, which redraws the connecting UI
                            // and schedules a fresh request after 500 ms. It stops as soon as the
                            // user cancels or checks are disabled.
                            if (isCheckConnectionAllowed && isConnecting) {
                                checkConnection();
                            }
                        } else {
                            currentProgress = 0;
                            if (isConnecting) {
                                notConnectedSuccessfully();
                            }
                        }
                    }
                });

                // No Volley-level retries are made; retries are counted by retryNumber instead.
                // The timeout comes from the settings, and each call creates its own RequestQueue.
                request.setRetryPolicy(new DefaultRetryPolicy(getAppSetting.getResponseTimeout(), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                RequestQueue requestQueue = Volley.newRequestQueue(MainActivity.this);
                requestQueue.add(request);
            }
        }, 500);
    }

    /**
     * Replaces the receiver field with a receiver that ignores every broadcast, and registers it
     * for the same action.
     */
    public void sendAndRecieveSet() {
        v2rayBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };
        registerReceiver(v2rayBroadCastReceiver, new IntentFilter("V2RAY_CONNECTION_INFO"));

    }

    /**
     * Shows the connected visuals and marks the tunnel as a working normal server. After 500 ms it
     * either runs the connect ad flow or opens ConnectedActivity.
     */
    public void connectedSuccessfully() {
        Log.e("log", "connectedSuccessfully");
        Log.e("log", "isAdmobLoaderAllowed" + isAdmobLoaderAllowed);

        img_ring_connected.setVisibility(View.VISIBLE);
        dot_connected_1.setVisibility(View.VISIBLE);
        wave_connected.setVisibility(View.VISIBLE);

        isConnected = true;
        isStatusTapToConnect = false;
        connection.setAlpha(1);
        txt_server.setText("");
        prg_server.setVisibility(View.INVISIBLE);
        isConnecting = false;

        status.setText("CONNECTED");
        connection.setImageResource(R.drawable.btn_on_d);
        AnimationHelper.rotateViewDotConnecting(this, img_ring_connected, 35000, false);
        AnimationHelper.rotateViewDotConnecting(this, dot_connected_1, 33000, true);

        AnimationHelper.rotateViewDotConnecting(this, cloudy_3, 31000, false);
        AnimationHelper.rotateViewDotConnecting(this, cloudy_4, 36000, false);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_1, 37000, false);
        AnimationHelper.rotateViewDotConnecting(this, dot_connecting_2, 30000, true);

        connectingAnimator.cancel();
        // This flag lets onCreate restore this UI later, and lets the connected branch of the
        // button treat the tunnel as a normal server.
        ConnectToServerChecker.isConnectedToNormalServer = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {


                if (isAdmobLoaderAllowed && isAdmobActive) {

                    admobLoaderAC();

                } else {

                    Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
                    startActivity(intent);
                }
            }
        }, 500);

    }

    /**
     * Entered once probe retries run out. It stops the tunnel, resets the retry budget, and after
     * 500 ms gets a new server either through the fail log or by a direct backend fetch.
     */
    public void notConnectedSuccessfully() {
        Log.e("log", "notConnectedSuccessfully");
        prg_change.setVisibility(View.VISIBLE);
        txt_change.setVisibility(View.VISIBLE);

        retryNumber = ApplicationHelper.getRetryNumber(getApplicationContext());
        txt_server.setText("Please wait,trying connect to next server ...");
        txt_server.setTextColor(getResources().getColor(R.color.colorYellow));
        V2rayController.StopV2ray(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // With logging on, the new server is chained through sendFailLogToServer. With
                // logging off, the backend is asked directly, and on success the button is tapped
                // again through getNewServerAndTryConnect.
                if (isLogAllowed) {
                    Log.e("log", "log ok");
                    sendFailLogToServer();
                } else {
                    ServerHelper.getServerJsonFromBackend(MainActivity.this, isp, operatorname, new ServerResponseListener() {
                        @Override
                        public void onResponse(String response) {

                            prg_change.setVisibility(View.GONE);
                            txt_change.setVisibility(View.GONE);
                            getNewServerAndTryConnect();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            showGetNewServerErrorDialog(new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                        }
                    });
                }
            }
        }, 500);
        // The server progress bar is hidden at once, while the retry text and change spinner stay
        // until a new server arrives.
        prg_server.setVisibility(View.INVISIBLE);
    }

    /**
     * Returning to this screen while not connected allows the connect ad again. A connected tunnel
     * keeps whatever value was set earlier.
     */
    @Override
    protected void onResume() {
        Log.e("log", "onResume in main");
        if (States.getCurrentState() != States.CONNECTED) {
            isAdmobLoaderAllowed = true;
        }
        super.onResume();
        isInMainActivity = true;
    }

    /**
     * Adds to the running total rather than setting it. For example, calls with 20 and 30 after a
     * reset show 50 out of a maximum of 100.
     */
    public void setProgressPercentage(int progress) {
        currentProgress += progress;
        progressBar.setProgress(currentProgress);
        progressBar.setMax(100);
    }

    /**
     * Looks up the public IP's location and ISP through an IP-geolocation JSON service. It fills
     * the fields that are later sent with the logs and with server requests.
     */
    public void getNetworkDetail() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "http://ip-api.com/json/", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // country ends up as "regionName,city". For example, region "North
                            // Side" and city "Town" give "North Side,Town", and mainCountry then
                            // becomes "North_Side,Town".
                            country = response.getString("regionName");
                            country = country + "," + response.getString("city");
                            Log.e("log", "location : " + country);

                            isp = response.getString("isp");
                            Log.e("log", "isp : " + isp);

                            city = response.getString("city");

                            org = response.getString("isp");
                            countryCode = response.getString("countryCode");

                            mainIsp = isp.replace(" ", "_");
                            Log.e("log", "mainIsp is : " + mainIsp);
                            mainCountry = country.replace(" ", "_");
                            Log.e("log", "mainCountry is : " + mainCountry);

                            boolean isIranian = ApplicationHelper.getIsIranian(MainActivity.this);
                            // Any country code containing "ir", in any case, sets the stored flag
                            // to true. This code never sets it back to false.
                            if (countryCode.toLowerCase().contains("ir")) {

                                if (!isIranian) {
                                    ApplicationHelper.setIsIranian(MainActivity.this, true);

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("log", "onErrorResponse ");
                        error.printStackTrace();

                        // On failure only the underscore variants get "unknown". isp, country,
                        // city and org stay null and are passed as null to later calls.
                        mainCountry = "unknown";
                        mainIsp = "unknown";
                    }
                }
        );

        // The lookup gets a single 10 s attempt with no retries.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Sends the failure log. On success it dismisses the waiting UI and, after 500 ms, retries
     * with a new server. On error it shows the Retry/ok dialog.
     */
    public void sendFailLogToServer() {
        Log.e("log", "sendFailLogToServer");

        LogStateListener logStateListener = new LogStateListener() {
            @Override
            public void onResponseLog() {
                prg_change.setVisibility(View.GONE);
                txt_change.setVisibility(View.GONE);
                nullConfDialog.dismiss();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getNewServerAndTryConnect();
                    }
                }, 500);
                Log.e("log", "onResponse in fail log");
            }

            @Override
            public void onErrorResponseLog() {
                Log.e("log", "onErrorResponse in fail log");

                showGetNewServerErrorDialog(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

            }
        };
        // The location fields may still be null if getNewServerAndTryConnect's network lookup has
        // not answered or has failed.
        SendLogToBackend.sendFailLogToServer(this, android_id, operatorname, isp, country, city, org,logStateListener);
    }

    /**
     * Retry shows the waiting dialog and sends the fail log again, so a success chains into
     * getNewServerAndTryConnect. "ok" finishes the activity and ends the process. The
     * clickListener parameter is not read.
     */
    private void showGetNewServerErrorDialog(DialogInterface.OnClickListener clickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                        "Server not found")

                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        nullConfDialog.show();
                        sendFailLogToServer();
                    }
                }).setNegativeButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        nullConfDialog.dismiss();
                        finish();
                        System.exit(0);
                    }
                });

        AlertDialog alert = builder.create();

        // Showing a dialog on a finishing activity would fail to attach a window, so in that case
        // the activity is only finished.
        if (!isFinishing()) {
            alert.show();
        } else {
            finish();
        }
    }

    /**
     * Sends the success log after a passing probe. Both callbacks only log, so the connected flow
     * never waits on this result.
     */
    public void sendSuccessLogToServer() {
        LogStateListener logStateListener = new LogStateListener() {
            @Override
            public void onResponseLog() {
                Log.e("log", "onResponseLog");
            }

            @Override
            public void onErrorResponseLog() {
                Log.e("log", "onErrorResponseLog");
            }
        };
        SendLogToBackend.sendSuccessLogToServer(this, android_id, operatorname, isp, country, city, org,logStateListener);
    }


    /**
     * Re-runs the connect tap with the server now in storage, after 300 ms plus 400 ms. It does
     * nothing once a cancel tap has cleared isAllowedChangeServer.
     */
    public void getNewServerAndTryConnect() {
        Log.e("log", "getNewServerAndTryConnect");

        if (isAllowedChangeServer) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    GetServerDTO server = ModelSaver.getServer(MainActivity.this);
                    // Updates the server label before the tap so the user sees which server is
                    // being tried.
                    txt_country.setText(server.getLocation() + "  #" + server.getId());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the state is DISCONNECTED by now, the tap takes the start branch
                            // and reloads serverConf from storage.
                            connection.callOnClick();
                        }
                    }, 400);

                }
            }, 300);
        }

    }

    /**
     * unregisterReceiver throws when the receiver is not registered. The exception is swallowed so
     * teardown always completes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(v2rayBroadCastReceiver);
        } catch (Exception ignored) {

        }
    }

    /**
     * Marks this screen as visible before the base class starts.
     */
    @Override
    public void onStart() {

        isInMainActivity = true;
        super.onStart();
    }


    /**
     * Open dialogs are dismissed when the screen leaves view, so none stays attached while the
     * activity is stopped. Afterwards the screen is marked as no longer visible.
     */
    @Override
    public void onStop() {

        if (dialogAC != null) {
            if (dialogAC.isShowing()) {
                dialogAC.dismiss();
            }
        }
        if (dialogAD != null) {
            if (dialogAD.isShowing()) {
                dialogAD.dismiss();
            }
        }
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
        }

        isInMainActivity = false;
        super.onStop();
    }
}
