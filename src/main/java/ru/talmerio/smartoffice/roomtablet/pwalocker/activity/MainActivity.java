/*
 * Opens a Bluetooth locker using a Base64-encoded JSON payload carried in the launch URI's query.
 * onCreate decodes the payload into lockerData, records when it was received, shows the locker
 * name, and tries to open the lock once permissions are in place. Tapping the change-lock area
 * repeats that attempt. Each attempt passes through checkAndRequestPermissions; when it has to
 * ask, the permission callback resumes with sendSessionOpenLocker. That method drops a payload
 * older than the allowed delay, sets up the lock connector on first use, sends an open-lock
 * session, and reports the outcome through a snackbar while a progress overlay is shown.
 */
package ru.talmerio.smartoffice.roomtablet.pwalocker.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import ru.talmerio.kerong.connector.KerongLockConnector;
import ru.talmerio.kerong.enums.LockMessages;
import ru.talmerio.kerong.intefaces.IGattConnectionResultListener;
import ru.talmerio.kerong.session.SessionOpenLock;
import ru.talmerio.kerong.utility.KerongLockState;
import ru.talmerio.smartoffice.roomtablet.pwalocker.R;
import ru.talmerio.smartoffice.roomtablet.pwalocker.utils.Constants;
import ru.talmerio.smartoffice.roomtablet.pwalocker.utils.Preference;
import ru.talmerio.smartoffice.roomtablet.pwalocker.utils.Utility;

public class MainActivity extends AppCompatActivity {
    private JSONObject lockerData;
    private KerongLockConnector kerongLockConnector;
    private RelativeLayout relativeLayoutProgressBar;
    private TextView textViewLockerState, textViewUniqueCode;
    private CoordinatorLayout coordinatorLayoutSnakeBar;
    /**
     * Created in a field initializer because AndroidX requires registration before the activity is
     * started; launching it later from a click is allowed. The open attempt resumes only when no
     * requested permission was denied. The loop stops at the first denial, and an empty result map
     * leaves allGranted true.
     */
    private final ActivityResultLauncher<String[]> requestMultiplePermissions = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
                boolean allGranted = true;
                for (Boolean isGranted : permissions.values()) {
                    if (!isGranted) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    sendSessionOpenLocker();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initView must run before setupView, which writes into the text views. initVariable must
        // also run before setupView so that lockerData is already set.
        initView();
        kerongLockConnector = KerongLockConnector.getInstance();
        initVariable();
        setupView();

        if (checkAndRequestPermissions()) {
            sendSessionOpenLocker();
        }
    }

    private void initView() {
        coordinatorLayoutSnakeBar = findViewById(R.id.coordinator_layout_snake_bar);
        // Raised above its sibling views so that snackbars attached to it are drawn on top.
        coordinatorLayoutSnakeBar.bringToFront();
        textViewLockerState = findViewById(R.id.text_view_locker_state);
        textViewUniqueCode = findViewById(R.id.text_view_locker_number);

        relativeLayoutProgressBar = findViewById(R.id.relative_layout_progress_bar);
        findViewById(R.id.relative_layout_change_lock_state).setOnClickListener(v1 -> {
            if (checkAndRequestPermissions()) {
                sendSessionOpenLocker();
            }
        });
    }

    private void initVariable() {
        // The payload arrives as the data query parameter. A missing parameter decodes to an empty
        // string, and empty or non-JSON text throws into the empty catch. In that case lockerData
        // stays null and the receive time is left unchanged.
        final Uri data = getIntent().getData();
        if (data != null) {
            final String sysQueryEncodedData = data.getQueryParameter(Constants.QUERY_DATA);
            try {
                final String sysQueryStringData = Utility.decodeStringToStringBase64(sysQueryEncodedData);
                lockerData = new JSONObject(sysQueryStringData);
                // Stamped only after parsing succeeds; sendSessionOpenLocker measures the
                // payload's age from this time.
                Preference.updateLastReceivedLockerTime();
            } catch (Exception ignored) {
            }
        }

        if (kerongLockConnector == null) {
            kerongLockConnector = KerongLockConnector.getInstance();
        }
    }

    private void setupView() {
        if (lockerData != null) {
            textViewLockerState.setText(getResources().getString(R.string.kerong_lock_description));
            textViewUniqueCode.setText(Utility.getStringFromJSONObject(lockerData, Constants.JSON_KEY_NAME, ""));
        } else {
            textViewLockerState.setText(getResources().getString(R.string.empty_lock_description));
            textViewUniqueCode.setText("");
        }
    }

    private void sendSessionOpenLocker() {
        // For example, a payload received and then used six minutes later gives 360000 ms, which
        // is more than 300000, so lockerData is cleared and the screen falls back to the empty
        // description.
        if ((new Date().getTime() - Preference.getLastReceivedLockerTime()) > Constants.MAX_RECEIVE_LOCKER_DELAY_MILLISECONDS) {
            lockerData = null;
        }
        if (lockerData == null) {
            setupView();
            return;
        }
        // The connector is set up with this activity on the first attempt only; later attempts
        // skip this step.
        if (!kerongLockConnector.isConnectorInitialized()) {
            kerongLockConnector.initializeLockConnector(this,
                    false,
                    Constants.KERONG_MIN_RSSI_LEVEL,
                    Constants.KERONG_CANCEL_SEARCHING_INTERVAL_MILLISECONDS);
        }
        // The overlay is shown before the credentials are checked, so every path below must hide
        // it again.
        showProgressBar(true);
        final String bluetoothName = Utility.getStringFromJSONObject(lockerData, Constants.JSON_KEY_BLUETOOTH_NAME);
        final String bluetoothPin = Utility.getStringFromJSONObject(lockerData, Constants.JSON_KEY_BLUETOOTH_PIN);
        final String bluetoothUserLogin = Utility.getStringFromJSONObject(lockerData, Constants.JSON_KEY_BLUETOOTH_USER_LOGIN);
        final String bluetoothUserPassword = Utility.getStringFromJSONObject(lockerData, Constants.JSON_KEY_BLUETOOTH_USER_PASSWORD);
        // All four credential fields are required. A missing key gives null from the two-argument
        // helper, and TextUtils.isEmpty treats null as empty, so the attempt ends silently with
        // the overlay hidden.
        if (TextUtils.isEmpty(bluetoothName)
                || TextUtils.isEmpty(bluetoothPin)
                || TextUtils.isEmpty(bluetoothUserLogin)
                || TextUtils.isEmpty(bluetoothUserPassword)) {
            showProgressBar(false);
            return;
        }

        // The session carries the locker's name, pin and user login and password, with
        // AUTH_TYPE_USER as the authentication type.
        kerongLockConnector.sendSession(
                new SessionOpenLock(bluetoothName,
                        null,
                        bluetoothPin,
                        bluetoothUserLogin,
                        bluetoothUserPassword,
                        SessionOpenLock.AUTH_TYPE_USER),

                new IGattConnectionResultListener() {
                    @Override
                    public void onKerongLockActionState(final KerongLockState kerongLockState,
                                                        final LockMessages lockMessages,
                                                        final String fullLog) {

                        // Each message is mapped to a string resource through
                        // Utility.getLockNotificationMessage. The overlay is hidden on every state
                        // callback, whether or not a message is shown.
                        if (lockMessages != null) {
                            final int resourceId = Utility.getLockNotificationMessage(lockMessages);
                            // -5000 means there is no message to show
                            if (resourceId != -5000) {
                                runOnUiThread(() -> showNotification(getString(resourceId)));
                            }
                        }
                        showProgressBar(false);
                    }

                    @Override
                    public void onGattConnectionResult(final String message) {
                    }
                });
    }

    /**
     * Returns true when nothing is missing. Otherwise it launches a single request for all missing
     * permissions and returns false, leaving the retry to the result callback. Below Android 12
     * (API 31) only location is checked; from that level on, Bluetooth scan and connect are
     * checked as well.
     */
    private boolean checkAndRequestPermissions() {
        final boolean localFineLocationPermission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        final List<String> permissionsToRequest = new ArrayList<>();
        if (!localFineLocationPermission) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            requestMultiplePermissions.launch(permissionsToRequest.toArray(new String[0]));
            return false;
        }
        return true;
    }

    private void showProgressBar(final boolean show) {
        // Posted to the UI thread so that it can be called from any thread, including the lock
        // callbacks.
        runOnUiThread(() -> {
            if (relativeLayoutProgressBar != null) {
                relativeLayoutProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Null or empty messages are dropped. The snackbar is attached to the coordinator layout,
     * restyled with the app's background drawable and text color, and its text is limited to three
     * lines.
     */
    public void showNotification(final String message) {
        if (!TextUtils.isEmpty(message)) {
            runOnUiThread(() -> {
                final Snackbar snackbar = Snackbar
                        .make(coordinatorLayoutSnakeBar,
                                message,
                                Snackbar.LENGTH_LONG);
                final View sbView = snackbar.getView();
                sbView.setBackground(ContextCompat.getDrawable(this, R.drawable.background_snack_bar));
                final TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
                textView.setMaxLines(3);
                textView.setTextColor(ContextCompat.getColor(this, R.color.snake_bar_text_color));
                snackbar.show();
            });
        }
    }
}
