package ru.talmerio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.talmerio.smartoffice.roomtablet.pwalocker.R;
import ru.talmerio.smartoffice.roomtablet.pwalocker.activity.MainActivity;

/**
 * HOST HARNESS, not part of the app: starts the app under Robolectric, which plays Android here,
 * with the stand-in lock (StandInLock) in range, the way a VIEW link starts it, and prints what the
 * screen shows once the open attempt has ended, then the lock's state.
 * Arguments: the link (pwalocker://open?data=...), lock options (StandInLock.option), and
 * "tap" to tap the lock area again afterwards, "ask" to leave the permissions ungranted, so that
 * the app asks for them; they are then granted.
 */
@RunWith(RobolectricTestRunner.class)
public class LockerApp {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};

    public static void main(String[] args) {
        runUnderRobolectric(LockerApp.class, args);
    }

    /** Runs the class's @Test inside Robolectric's sandbox, which reads args as "locker.args". */
    public static void runUnderRobolectric(Class<?> type, String[] args) {
        System.setProperty("locker.args", String.join("\n", args));
        final Result result = JUnitCore.runClasses(type);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        final StandInLock lock = new StandInLock();
        String link = null;
        boolean tap = false;
        boolean ask = false;
        for (String arg : System.getProperty("locker.args", "").split("\n")) {
            if (arg.equals("tap")) {
                tap = true;
            } else if (arg.equals("ask")) {
                ask = true;
            } else if (!arg.isEmpty() && !lock.option(arg)) {
                link = arg;
            }
        }
        lock.install();
        final Application application = RuntimeEnvironment.getApplication();
        if (!ask) {
            shadowOf(application).grantPermissions(PERMISSIONS);
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (ask) {
            final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            System.out.println("the app asks for: " + String.join(", ", request.requestedPermissions));
            shadowOf(application).grantPermissions(request.requestedPermissions);
            final int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        show(activity, lock);
        if (tap) {
            System.out.println("-- tap on the lock area");
            activity.findViewById(R.id.relative_layout_change_lock_state).performClick();
            show(activity, lock);
        }
    }

    private static void show(MainActivity activity, StandInLock lock) throws InterruptedException {
        final View progress = activity.findViewById(R.id.relative_layout_progress_bar);
        StandInLock.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        final TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        System.out.println("locker number: " + text(activity, R.id.text_view_locker_number));
        System.out.println("locker state: " + text(activity, R.id.text_view_locker_state));
        System.out.println("progress: " + (progress.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("message: " + (message == null ? "none" : message.getText()));
        System.out.println(lock.describe());
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
