// Plays the phone's part for the app under Robolectric, its host here: starts the launcher
// activity from the manifest, opens the activities the app starts for a result and hands their
// results back, lets the main thread run, and reads what a screen shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dorlaren.android.wynnetrans.OnTimeActivity;
import dorlaren.android.wynnetrans.R;

public final class Phone {
    /**
     * Static, so it outlives one test; close() empties it. Every lifecycle step goes through the
     * controller that made the activity.
     */
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves the MAIN/LAUNCHER activity from the manifest.
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Opens the activity that the app asked to start next, or returns null if none. */
    public static Activity open(Activity caller) {
        // getNextStartedActivity takes the intent off the queue, so each started activity is
        // opened at most once.
        Intent next = shadowOf(caller).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    private static Activity start(Intent intent) {
        try {
            // The intent needs an explicit component naming a class on the classpath.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            running.add(controller);
            // setup runs create, start, resume and the rest before the activity is handed back.
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the result of a finished activity back to the one that started it. */
    public static void returnResult(Activity caller, Activity finished) {
        // The finished activity's intent is the one the caller started, which lets receiveResult
        // find the request; idle then runs what onActivityResult posted.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /**
     * Types the name into the charter field, presses OK and waits for the answer, which every
     * outcome marks by clearing the loading indicator; false if none came in time.
     */
    public static boolean enterCharter(Activity charterEntry, String name) {
        ((EditText) charterEntry.findViewById(R.id.charter_name)).setText(name);
        charterEntry.findViewById(R.id.ok).performClick();
        ViewGroup loading = charterEntry.findViewById(R.id.loadingHolderCharterEntryFragment);
        // Waits at most 10 seconds.
        return waitUntil(() -> loading.getChildCount() == 0, 10000);
    }

    /** Picks an item of the activity's options menu, as a tap on it in the action bar or overflow. */
    public static void pressMenu(Activity activity, int itemId) {
        // Reaches onOptionsItemSelected as a real tap would; idle runs what it posts.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
        idle();
    }

    /** The user leaves the activity (pause, stop) and comes back to it (restart, resume). */
    public static void leaveAndReturn(Activity activity) {
        // Nothing is idled after, so work posted on resume waits for the next idle or wait.
        controllerOf(activity).pause().stop().restart().resume();
    }

    /** The user turns the phone: the activity is destroyed and made again from its saved state. */
    public static Activity turn(Activity activity) {
        Activity turned = controllerOf(activity).recreate().get();
        idle();
        return turned;
    }

    /** The activity now in the place of one started here, which the app may have recreated since. */
    public static Activity current(Activity activity) {
        return controllerOf(activity).get();
    }

    /** The controller that started the activity, found by its intent, which a recreation keeps. */
    private static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : running) {
            // Compared by identity: a recreated activity keeps the same Intent object, so it still
            // maps to its controller.
            if (controller.getIntent() == activity.getIntent()) {
                return controller;
            }
        }
        throw new IllegalArgumentException("not started here: " + activity);
    }

    /** Lets the main thread run, as the phone would, until the condition holds or time runs out. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // idle only runs tasks that are due; network answers come from other threads, so real
            // time must pass between checks.
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller and reports the condition as not met.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may have been dismissed since; only one still showing counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static GoogleMap map(Activity activity) {
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentByTag("MapFragment");
        // Null before the fragment is added, as while the Play Services error dialog shows.
        return fragment == null ? null : fragment.getMap();
    }

    /** Pauses and stops every activity started here, which ends their refresh timers. */
    public static void close() {
        for (ActivityController<? extends Activity> controller : running) {
            // Skips activities already destroyed; after a recreate, get() gives the newest
            // instance.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop();
            }
        }
        // Emptied so the next test cannot reach this test's controllers.
        running.clear();
    }

    /** What the screen shows: the activity, an open dialog, a toast, the charter field's message, the map. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : "") + "\n");
        // peek leaves the intent queued, so describing does not use up what open would start.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            out.append("Opens: ").append(next.getComponent().getShortClassName()).append("\n");
        }
        Dialog dialog = openDialog();
        if (dialog instanceof AlertDialog) {
            out.append("Dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append(" - ")
                    .append(shadowOf((AlertDialog) dialog).getMessage()).append("\n");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        TextView message = activity.findViewById(R.id.message);
        if (message != null) {
            out.append("Message: ").append(message.getText()).append("\n");
        }
        GoogleMap map = map(activity);
        if (map != null) {
            out.append("Map: centre ").append(map.getCameraPosition().target).append(", zoom ")
                    .append(map.getCameraPosition().zoom).append(", type ").append(map.getMapType())
                    .append("\n");
            for (Marker marker : map.getMarkers()) {
                // Compared by identity with the shared arrow bitmaps; any other icon counts as a
                // label.
                String kind = marker.getIcon().getBitmap() == OnTimeActivity.DIRECTION_UP ? "up arrow"
                        : marker.getIcon().getBitmap() == OnTimeActivity.DIRECTION_DOWN ? "down arrow"
                        : "label";
                out.append("Marker: ").append(kind).append(" at ").append(marker.getPosition())
                        .append(", rotation ").append(marker.getRotation())
                        .append(marker.isVisible() ? ", visible" : ", hidden").append("\n");
            }
        }
        return out.toString();
    }
}
