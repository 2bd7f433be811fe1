package dev.dev7.example;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;
import dev.dev7.example.Application.MainApplication;
import dev.dev7.example.Helper.ConnectToServerChecker;
import dev.dev7.example.NewAdmobLoader.NewAdmobInterstitialLoaderBC;
import dev.dev7.example.NewHelper.VpnConditionManagerNew;
import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.AppConfigs;

/**
 * Plays Android's part for the tests and the start example: it serves the backend stand-in, opens
 * the screens that the app starts, closes the finished ones, lets the user answer the VPN permission
 * request with "allow", and runs the main looper.
 */
public class Host {
    public static final String DATA = System.getProperty("backend.data");
    private static final Intent VPN_PERMISSION_REQUEST = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    public final BackendServer backend;
    public final Application app = RuntimeEnvironment.getApplication();
    /** The screens, the front one last. */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** How often the system asked the user for the VPN permission. */
    public int vpnPermissionRequests;
    /** What the app opened outside itself (the store, the system's VPN settings). */
    public final List<Intent> outside = new ArrayList<>();

    /** The shipped data file, changed by the edit, in a temporary file. */
    public static String data(Consumer<JsonObject> edit) throws Exception {
        return data(DATA, edit);
    }

    /** The data file, changed by the edit, in a temporary file. */
    public static String data(String dataFile, Consumer<JsonObject> edit) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(dataFile))).getAsJsonObject();
        edit.accept(data);
        Path file = Files.createTempFile("backend-data", ".json");
        Files.writeString(file, data.toString());
        return file.toString();
    }

    public Host(String dataFile) throws Exception {
        // The app's state lives in static fields, which outlast one test in the same class loader.
        VpnConditionManagerNew.setOnStatesChangeListener(null);
        V2rayController.StopV2ray(app);
        backend = BackendServer.serve(dataFile);
        ShadowVpnService.setPrepareResult(null);
        // Animations off, as in the developer options: Robolectric plays the endless rotations by
        // moving the looper's clock on, which would skip the app's delays.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        VpnConditionManagerNew.onStateChanged(AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED);
        ConnectToServerChecker.isConnectedToNormalServer = false;
        ConnectToServerChecker.isConnectedToAdServer = false;
        NewAdmobInterstitialLoaderBC.isAdLoaded = false;
        States.LAST_V2RAY_STATE = States.DISCONNECTED;
        MainActivity.last = "";
        MainApplication.isUserPresent = false;
    }

    /** Starts the app from its launcher and runs until the main screen shows. */
    public static Host openMainScreen(String dataFile) throws Exception {
        Host host = new Host(dataFile);
        host.launch(DragonSplashActivity.class);
        host.runUntil(() -> host.front() instanceof DragonActivity, 20);
        return host;
    }

    /** The user has not allowed the app's VPN yet: the system will ask. */
    public void vpnPermissionNotYetGiven() {
        ShadowVpnService.setPrepareResult(VPN_PERMISSION_REQUEST);
    }

    public <T extends Activity> T launch(Class<T> screen) {
        return launch(new Intent(app, screen), screen);
    }

    private <T extends Activity> T launch(Intent intent, Class<T> screen) {
        if (!screens.isEmpty()) screens.get(screens.size() - 1).pause();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    public Activity front() {
        return screens.get(screens.size() - 1).get();
    }

    /** Lets about 50 ms of the app's time pass and answers what the app started meanwhile. */
    @SuppressWarnings("unchecked")
    public void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(5);
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            String name = next.getComponent() == null ? "" : next.getComponent().getClassName();
            if (name.equals(VPN_PERMISSION_REQUEST.getComponent().getClassName())) {
                System.out.println("(the system asks for the VPN permission; the user allows it)");
                ShadowVpnService.setPrepareResult(null);
                vpnPermissionRequests++;
                shadowOf(front()).receiveResult(next, Activity.RESULT_OK, null);
            } else if (name.startsWith("dev.dev7.example.")) {
                launch(next, (Class<? extends Activity>) Class.forName(name));
            } else {
                outside.add(next);
            }
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).get().isFinishing()) {
                boolean wasFront = i == screens.size() - 1;
                ActivityController<? extends Activity> finished = screens.remove(i);
                if (wasFront) finished.pause();
                finished.stop().destroy();
                if (wasFront && !screens.isEmpty()) screens.get(screens.size() - 1).resume();
            }
        }
    }

    /** Runs until the condition holds; fails, telling what the screen shows, after the given seconds. */
    public void runUntil(BooleanSupplier condition, int seconds) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("still waiting; the screen shows: " + screen() + "; the backend got " + backend.requests);
            step();
        }
    }

    /** The user goes back from the front screen. */
    public void back() throws Exception {
        front().onBackPressed();
        step();
    }

    /** Runs for the given app time. */
    public void run(int millis) throws Exception {
        for (int i = 0; i < millis / 50; i++) step();
    }

    /** The dialogs showing over the front screen, the latest last. */
    public List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (dialog.isShowing() && owner == front()) showing.add(dialog);
        }
        return showing;
    }

    /** Whether a dialog that showed the text was shown, whether or not it still shows. */
    public boolean wasShown(String text) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> find(dialog.getWindow().getDecorView(), text, false) != null);
    }

    /** The front screen's name and visible texts, then those of each dialog over it. */
    public String screen() {
        StringBuilder text = new StringBuilder(front().getClass().getSimpleName()).append(texts(front().getWindow().getDecorView()));
        for (Dialog dialog : dialogs()) text.append(" | dialog").append(texts(dialog.getWindow().getDecorView()));
        return text.toString();
    }

    public String text(int id) {
        return ((TextView) front().findViewById(id)).getText().toString();
    }

    /** Taps the front screen's view. */
    public void tap(int id) throws Exception {
        front().findViewById(id).performClick();
        step();
    }

    /** Taps the visible view that shows the text, in the latest dialog first. */
    public void tap(String text) throws Exception {
        List<Dialog> dialogs = dialogs();
        View root = dialogs.isEmpty() ? front().getWindow().getDecorView() : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
        View view = find(root, text, true);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + screen());
        view.performClick();
        step();
    }

    private static View find(View view, String text, boolean shownOnly) {
        if (view instanceof TextView && (view.isShown() || !shownOnly) && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, shownOnly);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ProgressBar && view.isShown() && !((ProgressBar) view).isIndeterminate()) {
            text.append(" [progress ").append(((ProgressBar) view).getProgress()).append("%]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
