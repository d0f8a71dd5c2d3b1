/*
 * Runs one lock session at a time over Bluetooth LE. sendSession stores the session and listener,
 * then connectToDevice scans with a filter on the MAC address or the device name, and the first
 * result that passes the RSSI check opens a GATT connection. After service discovery, the
 * session's first command is written to the write characteristic. Each notification from the lock
 * is then passed to the session to build the next command, until a command whose second byte is
 * the system exit code ends the exchange. Outcomes are reported through the listener's
 * onKerongLockActionState. A delayed scan-timeout runnable and a fixed-rate watchdog timer stop
 * the flow when the lock is never found or stops answering. initializeLockConnector must be called
 * first, because it supplies the Context and starts the watchdog; finalizeLockConnector stops the
 * watchdog and drops the listener.
 */
package ru.talmerio.kerong.connector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.talmerio.kerong.enums.LockMessages;
import ru.talmerio.kerong.enums.LockState;
import ru.talmerio.kerong.intefaces.IGattConnectionResultListener;
import ru.talmerio.kerong.intefaces.ISession;
import ru.talmerio.kerong.utility.Constants;
import ru.talmerio.kerong.utility.KerongLockState;
import ru.talmerio.kerong.utility.Utility;

/**
 * Public entry point for the Kerong lock flow.
 */
public class KerongLockConnector {
    private static final String TAG = "KerongLock";

    /**
     * Created lazily by getInstance and holds all session state in its fields, so one process can
     * run only one session at a time.
     */
    private static KerongLockConnector instance;

    /**
     * Main-looper handler that receives the watchdog runnable from the Timer thread, so
     * checkLastSuccessCharacteristicChange runs on the main thread.
     */
    private final Handler checkConnectionHandler = new Handler(Looper.getMainLooper());
    private Timer timer;
    /**
     * Replaced on every connectToDevice call and carries the scan-timeout runnable; it is cleared
     * with removeMessages(0) once a device is accepted and in finalizeLockConnector.
     */
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Built once and reused, so every stopScan call passes the same callback object that was given
     * to startScan.
     */
    private ScanCallback scanCallback;
    private Runnable runnable;

    private Context context;
    private IGattConnectionResultListener gattConnectionResultListener;

    /**
     * Threshold in dBm. The RSSI check only applies when this value is negative, so 0 or any
     * positive value accepts every result.
     */
    private int minAcceptableRSSILevel = 0;
    private long cancelSearchingInterval = 8000L;
    /**
     * Shared between the Bluetooth callbacks, the scan-timeout runnable and the watchdog, so it is
     * read and written from more than one thread.
     */
    private volatile boolean isSessionRunning = false;
    private boolean isDebugModeEnabled = false;

    private volatile boolean isConnectorInitialized;
    /**
     * Set when the first command is written and refreshed on every notification. A value of 0
     * means nothing has been written yet, which keeps the watchdog idle.
     */
    private volatile long lastSuccessCharacteristicChangeMillis;

    private ISession session;
    private String deviceName;
    private String deviceMac;
    /**
     * Accumulated across notifications: Utility.getLockState receives the previous value each
     * time, and the result is reported at the exit step.
     */
    private KerongLockState lockState;
    private String fullLog;
    /**
     * True once a scan result passes the RSSI check. It silences the scan timeout and is one of
     * the conditions that let the watchdog act.
     */
    private volatile boolean isDeviceDiscovered = false;

    private KerongLockConnector() {
        // Singleton.
    }

    /**
     * Returns the shared connector instance.
     *
     * @return shared connector instance
     */
    public static synchronized KerongLockConnector getInstance() {
        if (instance == null) {
            instance = new KerongLockConnector();
        }

        return instance;
    }

    /**
     * Initializes the connector configuration.
     *
     * @param context application or activity context
     * @param isDebugModeEnabled true to enable detailed debug logging
     * @param minAcceptableRSSILevel minimum acceptable RSSI level in dBm
     * @param cancelSearchingInterval scan timeout in milliseconds
     */
    public void initializeLockConnector(
            final Context context,
            final boolean isDebugModeEnabled,
            final int minAcceptableRSSILevel,
            final long cancelSearchingInterval) {
        // Repeated calls are ignored until finalizeLockConnector clears the flag, so changing the
        // settings requires finalizing first.
        if (isConnectorInitialized) {
            return;
        }

        // A null context leaves the connector uninitialized and starts no timer.
        if (context != null) {
            this.context = context;
            this.isDebugModeEnabled = isDebugModeEnabled;
            this.minAcceptableRSSILevel = minAcceptableRSSILevel;
            this.cancelSearchingInterval = cancelSearchingInterval;

            // The watchdog starts here and polls for the whole lifetime of the connector,
            // including when no session is running.
            startAutoCheckTimer();

            isConnectorInitialized = true;
        }
    }

    /**
     * @return {@code true} if the connector has already been initialized
     */
    public boolean isConnectorInitialized() {
        return isConnectorInitialized;
    }

    /**
     * Releases timers and callback references.
     */
    public void finalizeLockConnector() {
        // Every onKerongLockActionState call and makeLog check this listener for null, so a
        // session still in flight after this point reports nothing. It is not stopped here,
        // though.
        this.gattConnectionResultListener = null;
        this.isConnectorInitialized = false;

        if (handler != null) {
            // Cancels a pending scan timeout so it cannot fire after finalization.
            handler.removeMessages(0);
        }

        stopAutoCheckTimer();
    }

    /**
     * Starts BLE scanning and performs the lock session.
     *
     * @param session lock session data
     * @param listener callback for lifecycle events
     */
    public void sendSession(final ISession session, final IGattConnectionResultListener listener) {
        // The log is reset even when the request below is rejected.
        fullLog = "";

        // A rejected request returns silently with no callback. A device name is required even
        // when a MAC address is supplied, because the name is the fallback filter.
        if (session != null
                && !TextUtils.isEmpty(session.getDeviceName())
                && listener != null
                && !isSessionRunning()) {
            this.session = session;
            // Resetting the timestamp to 0 keeps the watchdog from judging the new session by the
            // previous session's activity.
            lastSuccessCharacteristicChangeMillis = 0L;
            isSessionRunning = true;
            // Cleared so that Utility.getLockState starts from nothing instead of merging the
            // previous session's state.
            lockState = null;

            deviceName = session.getDeviceName();
            deviceMac = session.getDeviceMac();

            gattConnectionResultListener = listener;

            connectToDevice();
        }
    }

    private void connectToDevice() {
        final List<ScanFilter> filters = new ArrayList<>();
        ScanFilter deviceFilter;
        // The address filter is preferred. If normalizing the MAC or building the address filter
        // throws, the scan falls back to matching by device name.
        if (!TextUtils.isEmpty(deviceMac)) {
            try {
                deviceFilter = new ScanFilter.Builder()
                        .setDeviceAddress(Utility.normalizeMacAddress(deviceMac))
                        .build();
            } catch (Exception e) {
                deviceFilter = new ScanFilter.Builder()
                        .setDeviceName(deviceName)
                        .build();
            }
        } else {
            deviceFilter = new ScanFilter.Builder().setDeviceName(deviceName).build();
        }

        filters.add(deviceFilter);

        final ScanSettings scanSettings;
        // setMatchMode only exists from API 23, so older devices get the same settings without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .build();
        } else {
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();
        }

        // Reset before the new timeout is scheduled, so a discovery in an earlier session cannot
        // silence it.
        isDeviceDiscovered = false;

        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                // enable only requests that the radio be turned on. The scanner check below may
                // still find no scanner and take the scan-error branch.
                bluetoothAdapter.enable();
            }

            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                if (scanCallback == null) {
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(final int callbackType, final ScanResult result) {
                            super.onScanResult(callbackType, result);

                            makeLog(String.format(Locale.getDefault(), "Found device: %s | %s",
                                    result.getDevice().getName(), result.getDevice().getAddress()));

                            if (result.getDevice() != null) {
                                // With a threshold of -70, a result at -80 dBm fails because -70 >
                                // -80, and the session ends with LOCK_IS_TO_FAR. A result at -60
                                // dBm goes to the else branch and connects.
                                if (minAcceptableRSSILevel < 0 && minAcceptableRSSILevel > result.getRssi()) {
                                    // When the listener or context is null, scanning continues and
                                    // the session stays running, so the scan timeout is what ends
                                    // it.
                                    if (gattConnectionResultListener != null && context != null) {
                                        isSessionRunning = false;
                                        bluetoothAdapter.getBluetoothLeScanner().stopScan(this);
                                        makeLog(String.format(Locale.getDefault(), "Min rssi level: %s", result.getRssi()));
                                        gattConnectionResultListener.onKerongLockActionState(null, LockMessages.LOCK_IS_TO_FAR, fullLog);
                                    }
                                } else {
                                    // Set before the timeout is removed, so even a timeout that
                                    // still runs finds the device discovered and does nothing.
                                    isDeviceDiscovered = true;
                                    if (handler != null) {
                                        handler.removeMessages(0);
                                    }

                                    // Scanning stops before connecting, so further advertisements
                                    // do not start a second connection attempt.
                                    bluetoothAdapter.getBluetoothLeScanner().stopScan(this);
                                    makeLog(String.format(Locale.getDefault(), "Start connection device: %s", result.getDevice()));

                                    startGattConnection(result.getDevice());
                                }
                            }
                        }

                        @Override
                        public void onBatchScanResults(final List<ScanResult> results) {
                            super.onBatchScanResults(results);
                        }

                        @Override
                        public void onScanFailed(final int errorCode) {
                            super.onScanFailed(errorCode);
                            // A scan failure ends the session with LOCK_SCAN_ERROR.
                            isSessionRunning = false;
                            bluetoothAdapter.disable();

                            makeLog(String.format(Locale.getDefault(), "Scan error code: %d", errorCode));

                            if (gattConnectionResultListener != null) {
                                gattConnectionResultListener.onKerongLockActionState(null, LockMessages.LOCK_SCAN_ERROR, fullLog);
                            }
                        }
                    };
                }

                // The timeout re-checks both flags when it fires, so it does nothing if the device
                // was found or the session already ended another way.
                handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    if (!isDeviceDiscovered && isSessionRunning()) {
                        isSessionRunning = false;

                        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                        }

                        if (gattConnectionResultListener != null) {
                            final KerongLockState state = new KerongLockState();
                            state.setLockState(LockState.STATE_UNDEFINED);
                            makeLog(String.format(Locale.getDefault(), "Lock: %s not found, stop search by timer", !TextUtils.isEmpty(deviceName) ? deviceName : "empty name"));
                            gattConnectionResultListener.onKerongLockActionState(state, LockMessages.LOCK_NOT_FOUND, fullLog);
                        }
                    }
                }, cancelSearchingInterval);

                // Scanning starts only after the timeout is scheduled, so every started scan has a
                // deadline of cancelSearchingInterval milliseconds.
                bluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
            } else {
                makeLog("bluetoothAdapter.getBluetoothLeScanner() != null");
                // With no LE scanner available, for example while the adapter is still off, the
                // session ends at once with LOCK_SCAN_ERROR.
                isSessionRunning = false;
                if (gattConnectionResultListener != null) {
                    gattConnectionResultListener.onKerongLockActionState(null, LockMessages.LOCK_SCAN_ERROR, fullLog);
                }

            }
        } else {
            makeLog("BluetoothAdapter is null");
            isSessionRunning = false;
            if (gattConnectionResultListener != null) {
                gattConnectionResultListener.onKerongLockActionState(null, LockMessages.LOCK_SCAN_ERROR, fullLog);
            }

        }
    }

    /**
     * Builds a fresh GATT callback for each attempt; the callback captures bluetoothDevice for
     * retries and for the final result.
     */
    private void startGattConnection(final BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice != null) {
            final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                    super.onConnectionStateChange(gatt, status, newState);

                    // Service discovery is requested as soon as the link is up; its result arrives
                    // in onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (gatt != null) {
                            gatt.discoverServices();
                        }

                        makeLog("State connected");
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        makeLog("State disconnected");
                        // Status 133 is a transient GATT error; close this client and retry the
                        // connection.
                        if (status == 133) {
                            if (gatt != null) {
                                gatt.close();
                            }
                            // The retry uses the same device and opens a new connection. Retries
                            // are not counted.
                            startGattConnection(bluetoothDevice);
                            makeLog("State reconnect: status 133");
                        } else {
                            // Any other disconnect ends the session and is reported as
                            // LOCK_SCAN_ERROR with an undefined lock state.
                            isSessionRunning = false;

                            if (gatt != null) {
                                gatt.close();
                            }

                            if (gattConnectionResultListener != null) {
                                final KerongLockState state = new KerongLockState();
                                state.setLockState(LockState.STATE_UNDEFINED);
                                makeLog(String.format(Locale.getDefault(), "Connection closed, status %d, newState %d", status, newState));
                                gattConnectionResultListener.onKerongLockActionState(state, LockMessages.LOCK_SCAN_ERROR, fullLog);
                            }

                        }
                    }
                }

                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                    super.onServicesDiscovered(gatt, status);
                    makeLog("onServicesDiscovered");

                    // Stays false when discovery failed or the lock service is absent; the session
                    // then ends with LOCK_COMMUNICATION_ERROR.
                    boolean isServiceFound = false;
                    if (status == BluetoothGatt.GATT_SUCCESS && gatt != null) {
                        for (BluetoothGattService service : gatt.getServices()) {
                            if (Constants.BLE_LOCK_SERVICE_UUID.equals(service.getUuid())) {
                                isServiceFound = true;
                                makeLog(String.format(Locale.getDefault(), "Service UUID: %s", service.getUuid().toString()));

                                // Enables local delivery of the notification characteristic's
                                // updates, so the lock's responses reach onCharacteristicChanged.
                                gatt.setCharacteristicNotification(gatt.getService(Constants.BLE_LOCK_SERVICE_UUID)
                                        .getCharacteristic(Constants.BLE_LOCK_CHARACTERISTIC_NOTIFICATION_UUID), true);

                                final BluetoothGattCharacteristic characteristic = gatt.getService(Constants.BLE_LOCK_SERVICE_UUID)
                                        .getCharacteristic(Constants.BLE_LOCK_CHARACTERISTIC_WRITE_UUID);
                                // The session supplies the opening command; all later commands
                                // come from getNextStepCommand in onCharacteristicChanged.
                                characteristic.setValue(session.getCommandFirstStep());
                                makeLog(String.format(Locale.getDefault(), "Command: %s", Utility.byteArrayToHexString(session.getCommandFirstStep(), "|")));
                                gatt.writeCharacteristic(characteristic);

                                // Arms the watchdog. From here on, a gap without notifications
                                // longer than the inactivity interval ends the session.
                                lastSuccessCharacteristicChangeMillis = System.currentTimeMillis();
                            }
                        }
                    }

                    // This cleanup and report only happen when a listener is present.
                    if (!isServiceFound && gattConnectionResultListener != null) {
                        isSessionRunning = false;
                        if (gatt != null) {
                            gatt.close();
                        }
                        final KerongLockState state = new KerongLockState();
                        state.setLockState(LockState.STATE_UNDEFINED);

                        makeLog("Service not found, connection closed");
                        gattConnectionResultListener.onKerongLockActionState(state, LockMessages.LOCK_COMMUNICATION_ERROR, fullLog);
                    }
                }

                @Override
                public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                }

                @Override
                public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);

                    if (characteristic != null) {
                        makeLog(String.format(Locale.getDefault(), "onCharacteristicWrite result: %s", Utility.byteArrayToHexString(characteristic.getValue(), ":")));
                    }
                }

                @Override
                public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    // The timestamp is refreshed before the guard below, so any notification
                    // counts as activity for the watchdog.
                    lastSuccessCharacteristicChangeMillis = System.currentTimeMillis();

                    if (gattConnectionResultListener != null && characteristic != null && gatt != null) {
                        // Merges this response into the accumulated state before the next command
                        // is chosen.
                        lockState = Utility.getLockState(characteristic.getValue(), lockState);

                        makeLog(String.format(Locale.getDefault(), "onCharacteristicChanged result: %s", Utility.byteArrayToHexString(characteristic.getValue(), ":")));

                        final BluetoothGattCharacteristic writeCharacteristic = gatt.getService(Constants.BLE_LOCK_SERVICE_UUID)
                                .getCharacteristic(Constants.BLE_LOCK_CHARACTERISTIC_WRITE_UUID);

                        // Logging only. The length check asks for more than 3 bytes, although only
                        // bytes 1 and 2 are read.
                        if (characteristic.getValue() != null
                                && characteristic.getValue().length > 3
                                && characteristic.getValue()[1] == Constants.COMMAND_BYTE_2_BUZZER_SETTING_AND_CHECKING
                                && characteristic.getValue()[2] == Constants.RESPONSE_BYTE_3_CORRECT_OPERATION) {
                            makeLog("\n*********OK********\n");
                        }

                        // The session owns the protocol steps and derives the next command from
                        // the raw response bytes.
                        byte[] nextCommand = session.getNextStepCommand(characteristic.getValue());

                        makeLog(String.format(Locale.getDefault(), "Command: %s", Utility.byteArrayToHexString(nextCommand, ":")));
                        // The command is written even when it is the exit command, so the lock
                        // receives the exit before the client is closed below.
                        writeCharacteristic.setValue(nextCommand);

                        gatt.writeCharacteristic(writeCharacteristic);

                        // A next command whose second byte is the system exit code is the last step.
                        // The GATT is closed and exactly one final result is reported.
                        if (nextCommand != null && nextCommand[1] == Constants.COMMAND_BYTE_2_SYSTEM_EXIT) {
                            gatt.close();
                            isSessionRunning = false;

                            if (lockState != null) {
                                // The device's address and name are attached to the state only at
                                // the final step.
                                lockState.setDeviceMacAddress(bluetoothDevice.getAddress());
                                lockState.setDeviceName(bluetoothDevice.getName());
                            }

                            // An error message inside the state makes the result
                            // LOCK_COMMUNICATION_ERROR. A null state or a state without an error
                            // message is reported with a null message.
                            if (lockState != null && lockState.getErrorMessage() != null) {
                                gattConnectionResultListener.onKerongLockActionState(lockState, LockMessages.LOCK_COMMUNICATION_ERROR, fullLog);
                            } else {
                                gattConnectionResultListener.onKerongLockActionState(lockState, null, fullLog);
                            }

                        }
                    } else {
                        // When the listener, characteristic or GATT is missing, the connection is
                        // closed and the session ends without a report.
                        if (gatt != null) {
                            gatt.close();
                        }

                        isSessionRunning = false;
                    }
                }

                @Override
                public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                }
            };

            // The four-argument connectGatt with TRANSPORT_LE only exists from API 23 and forces a
            // Bluetooth LE link on dual-mode devices.
            BluetoothGatt gatt;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                gatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback);
            } else {
                gatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            }

            // Kept so the inactivity watchdog can close it.
            bluetoothGatt = gatt;
            // Requests the high-priority connection interval, which shortens the round trips of
            // the command-and-response exchange.
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } else {
            isSessionRunning = false;
        }
    }

    /**
     * Messages are produced only in debug mode. They go to the listener's onGattConnectionResult
     * with a leading newline, and to logcat.
     */
    private void makeLog(final String message) {
        if (isDebugModeEnabled) {
            if (message != null && gattConnectionResultListener != null) {
                gattConnectionResultListener.onGattConnectionResult(String.format(Locale.getDefault(), "\n%s", message));
            }

            Log.i(TAG, message);
        }
    }

    /**
     * The watchdog acts only after a device was accepted and a first command was written. If the
     * interval were 5000 ms and the last activity was at 10000 ms, a check at 15001 ms would end
     * the session with LOCK_COMMUNICATION_ERROR.
     */
    private void checkLastSuccessCharacteristicChange() {
        if (isSessionRunning()
                && isDeviceDiscovered
                && lastSuccessCharacteristicChangeMillis > 0
                && lastSuccessCharacteristicChangeMillis + Constants.MINIMUM_LOCK_INACTIVITY_INTERVAL_MILLISECONDS < System.currentTimeMillis()) {
            isSessionRunning = false;

            if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }

            // bluetoothGatt holds the most recently opened client, including one opened by a
            // status 133 retry.
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
            }

            if (gattConnectionResultListener != null) {
                final KerongLockState state = new KerongLockState();
                state.setLockState(LockState.STATE_UNDEFINED);

                makeLog("timer stop connection");
                gattConnectionResultListener.onKerongLockActionState(state, LockMessages.LOCK_COMMUNICATION_ERROR, fullLog);
            }
        }
    }

    private void startAutoCheckTimer() {
        // The runnable is created here so that stopAutoCheckTimer can remove the same instance
        // from the main handler.
        runnable = this::checkLastSuccessCharacteristicChange;

        try {
            if (timer == null) {
                timer = new Timer();
            }

            // The first check runs at once, then one runs every
            // CHECK_CONNECTION_TIMER_INTERVAL_MILLISECONDS; a scheduling failure is only logged.
            timer.scheduleAtFixedRate(new CheckConnectionTimerTask(), 0, Constants.CHECK_CONNECTION_TIMER_INTERVAL_MILLISECONDS);
        } catch (Exception e) {
            Log.e(TAG, e.fillInStackTrace().toString());
        }
    }

    private void stopAutoCheckTimer() {
        if (timer != null) {
            // A cancelled java.util.Timer cannot schedule again, so the field is nulled to let the
            // next initialization create a new one.
            timer.cancel();
            timer = null;
            // Also removes a check that is already posted to the main thread but has not run yet.
            checkConnectionHandler.removeCallbacks(runnable);
        }
    }

    /**
     * @return {@code true} while a scan or GATT session is active
     */
    public boolean isSessionRunning() {
        return isSessionRunning;
    }

    /**
     * Runs on the Timer's own thread and only posts the check to the main-thread handler, so the
     * session fields are inspected on the main thread.
     */
    class CheckConnectionTimerTask extends TimerTask {
        @Override
        public void run() {
            checkConnectionHandler.post(runnable);
        }
    }
}
