/*
 * Drives MainActivity under Robolectric with pwalocker links whose data parameter is Base64 JSON
 * describing a locker. It checks the locker texts, the progress bar, the snackbar text and what
 * the StandInLock received. start sets up the lock, grants the permissions, builds the activity
 * from the link and waits for the progress bar to hide. tap repeats the lock action from the
 * screen. Failures show up only as snackbar texts, which are compared with string resources.
 */
package ru.talmerio.smartoffice.roomtablet.pwalocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import ru.talmerio.kerong.connector.KerongLockConnector;
import ru.talmerio.smartoffice.roomtablet.pwalocker.R;
import ru.talmerio.smartoffice.roomtablet.pwalocker.utils.Constants;
import ru.talmerio.stubs.LockTest;
import ru.talmerio.stubs.LockerApp;
import ru.talmerio.stubs.StandInLock;

public class MainActivityTest extends LockTest {
    /**
     * Locker data as a link carries it: shown name, Bluetooth name, pin, and the login and
     * password the default lock accepts.
     */
    static final String LOCKER = "{\"name\":\"A-17\",\"bluetoothName\":\"LOCK-1\",\"bluetoothPin\":\"1234\","
            + "\"bluetoothUserLogin\":\"79001234567\",\"bluetoothUserPassword\":\"654321\"}";

    private MainActivity activity;
    private boolean progressShownAtStart;

    /**
     * SnackbarManager keeps a static instance; clearing it before each test keeps a snackbar from
     * an earlier test out of this one's checks.
     */
    @Before
    public void noSnackbarOfAnEarlierTest() throws Exception {
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"),
                "snackbarManager", null);
    }

    private static Uri link(String json) {
        // NO_WRAP keeps the Base64 text on one line, so it fits in the query parameter.
        return Uri.parse("pwalocker://open?data=" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    private void start(Uri link, String... lockOptions) throws InterruptedException {
        lock(lockOptions);
        // Permissions are granted before the activity is built, so it goes straight to the lock
        // instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LockerApp.PERMISSIONS);
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // Read right after setup, before settle waits for the progress bar to hide.
        progressShownAtStart = progressShown();
        settle();
    }

    private void settle() throws InterruptedException {
        // Fails the test if the progress bar is still shown when waitFor gives up.
        assertTrue(StandInLock.waitFor(() -> !progressShown()));
    }

    private void tap() throws InterruptedException {
        activity.findViewById(R.id.relative_layout_change_lock_state).performClick();
        settle();
    }

    private boolean progressShown() {
        return activity.findViewById(R.id.relative_layout_progress_bar).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String message() {
        final TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // null when no snackbar is on screen.
        return snackbar == null ? null : snackbar.getText().toString();
    }

    private void assertNoLocker() {
        assertEquals(activity.getString(R.string.empty_lock_description), text(R.id.text_view_locker_state));
        assertEquals("", text(R.id.text_view_locker_number));
        assertTrue(lock.received.isEmpty());
    }

    @Test
    public void opensTheLockerFromItsLink() throws Exception {
        start(link(LOCKER));
        assertEquals("A-17", text(R.id.text_view_locker_number));
        assertEquals(activity.getString(R.string.kerong_lock_description), text(R.id.text_view_locker_state));
        assertTrue(progressShownAtStart);
        assertTrue(lock.unlocked);
        assertFalse(progressShown());
        assertNull(message());
    }

    @Test
    public void sendsNoOpenCommandToAnUnlockedLock() throws Exception {
        start(link(LOCKER), "unlocked");
        assertFalse(commands().isEmpty());
        assertFalse(commands().contains(0x61));
        assertTrue(lock.unlocked);
        assertNull(message());
    }

    @Test
    public void tellsThatTheLockerIsNotFound() throws Exception {
        start(link(LOCKER), "absent");
        assertEquals(activity.getString(R.string.locker_not_found), message());
    }

    @Test
    public void tellsThatTheLockerIsTooFar() throws Exception {
        start(link(LOCKER), "rssi=-110");
        assertEquals(activity.getString(R.string.locker_is_to_far), message());
        assertTrue(lock.received.isEmpty());
    }

    @Test
    public void tellsThatBluetoothCannotScan() throws Exception {
        start(link(LOCKER), "no-bluetooth");
        assertEquals(activity.getString(R.string.bluetooth_scan_error), message());
        assertFalse(KerongLockConnector.getInstance().isSessionRunning());
    }

    @Test
    public void tellsOfAWrongPinOrPassword() throws Exception {
        start(link(LOCKER), "pin=9999");
        assertEquals(activity.getString(R.string.communication_error), message());
        // Five seconds of main-looper time let the snackbar go, so the next check starts with no
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(message());
        lock.pin = "1234";
        // The pin now matches, but the account for the link's login is set anew, so the login
        // check fails instead.
        lock.option("account=79001234567:000000:2");
        tap();
        assertEquals(activity.getString(R.string.communication_error), message());
        assertFalse(lock.unlocked);
    }

    @Test
    public void hasNoLockerWithoutALinkOrWithDataThatIsNotBase64Json() throws Exception {
        // Each start builds a new activity within the same test: no link, data that is not Base64,
        // then Base64 that is not JSON.
        start(null);
        assertNoLocker();
        start(Uri.parse("pwalocker://open?data=%%%not-base64"));
        assertNoLocker();
        start(link("not json"));
        assertNoLocker();
    }

    @Test
    public void hasNoLockerOnceTheLinkIsOverFiveMinutesOld() throws Exception {
        start(link(LOCKER));
        lock.received.clear();
        lock.unlocked = false;
        // Sets the time the link was received to six minutes ago, 360000 ms, past the five-minute
        // limit.
        activity.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putLong(Constants.PREFERENCE_KEY_LAST_RECEIVED_LOCKER_TIME, System.currentTimeMillis() - 6 * 60 * 1000)
                .commit();
        // The tap finds the stored locker too old, clears it and sends nothing.
        tap();
        assertNoLocker();
        assertFalse(lock.unlocked);
    }

    @Test
    public void sendsNothingWhenTheLinkLacksAField() throws Exception {
        // Blanks the pin: the locker is still shown, but no session starts.
        start(link(LOCKER.replace("\"1234\"", "\"\"")));
        assertEquals("A-17", text(R.id.text_view_locker_number));
        assertFalse(progressShown());
        assertTrue(lock.received.isEmpty());
    }

    @Test
    public void tapOnTheLockOpensAgain() throws Exception {
        start(link(LOCKER));
        lock.unlocked = false;
        tap();
        assertTrue(lock.unlocked);
        assertNull(message());
    }

    @Test
    public void asksForMissingPermissionsThenOpens() throws Exception {
        lock();
        // Built without granting permissions first, so the activity asks for them and sends
        // nothing yet.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link(LOCKER))).setup().get();
        settle();
        assertTrue(lock.received.isEmpty());
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        final int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Robolectric does not answer the request by itself, so the result is delivered by hand
        // after granting.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        settle();
        assertTrue(lock.unlocked);
    }
}
