package ru.talmerio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import ru.talmerio.kerong.utility.Constants;

/**
 * STAND-IN for the Bluetooth LE lock, a device that is not rebuilt here. It plays one lock inside
 * Robolectric's Bluetooth shadows: it advertises its name to the LE scans whose filters match it,
 * takes GATT connections with the lock service, and works out the answer to every frame written to
 * it from its own state (pin, accounts, lock and hook state, battery, modes, clock). Frames are
 * 0xF5, command, result (0x10 on success, else an error code), payload length, 0x5F, checksum,
 * payload. It can also be out of range, too far, or fail in the ways a real lock or phone does.
 */
public class StandInLock {
    static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    static final byte OK = Constants.RESPONSE_BYTE_3_CORRECT_OPERATION;
    static final byte WRONG_OPERATION = Constants.RESPONSE_BYTE_3_WRONG_OPERATION;
    static final byte UNKNOWN_COMMAND = Constants.RESPONSE_BYTE_3_UNKNOWN_COMMAND;
    static final byte FAIL_CHECKSUM = Constants.RESPONSE_BYTE_3_FAIL_CHECKSUM;
    static final byte UNAUTHENTICATED = Constants.RESPONSE_BYTE_3_UNAUTHENTICATED_AUTHORITY;
    static final byte UNAUTHORIZED_ACCOUNT = Constants.RESPONSE_BYTE_3_UNAUTHORIZED_OR_FAILED_ACCOUNT;
    static final byte WRONG_PASSWORD = Constants.RESPONSE_BYTE_3_WRONG_PASSWORD;
    static final byte NO_USER = Constants.RESPONSE_BYTE_3_NO_USER_INFORMATION_IN_LOCK_SYSTEM;
    static final byte NEW_PASSWORD_FORMAT_ERROR = Constants.RESPONSE_BYTE_3_NEW_PASSWORD_FORMAT_ERROR;
    static final byte PIN_NOT_VERIFIED = Constants.RESPONSE_BYTE_3_PAIRING_PASSWORD_IS_NOT_VERIFIED;
    static final byte PIN_FAILED = Constants.RESPONSE_BYTE_3_FAILED_PAIRING_PASSWORD_VERIFICATION;

    /** A login as the 12 digits that the sessions send, its password and its auth type. */
    public static class Account {
        public final String login;
        public String password;
        public final byte type;

        Account(String login, String password, byte type) {
            this.login = login;
            this.password = password;
            this.type = type;
        }
    }

    public String name = "LOCK-1";
    public String mac = "A1:B2:C3:D4:E5:F6";
    public String pin = "1234";
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public boolean unlocked;
    public boolean hookUnlocked;
    public int batteryMillivolts = 3300;
    public byte lockingMode = 1;
    public byte unlockingMode = 0;
    public byte alarmMode = 0;
    public byte buzzerMode = 0;
    public String clock = "never set";
    public int rssi = -60;
    /** Out of range: it does not advertise. */
    public boolean absent;
    /** The phone has no Bluetooth at all. */
    public boolean noBluetooth;
    /** The phone is in airplane mode, so Bluetooth stays off and it has no LE scanner. */
    public boolean airplane;
    /** The phone's LE scan fails. */
    public boolean scanFails;
    /** The lock lacks the lock service. */
    public boolean withoutService;
    /** A GATT status that ends each connection as it is made; 133 ends only the first one. */
    public int dropStatus;
    /** The lock stops answering after this many replies; -1 never. */
    public int repliesBeforeSilence = -1;
    /** Every GATT link that the phone made to the lock, in order. */
    public final List<BluetoothGatt> links = new ArrayList<>();
    /** Every frame written to the lock, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private BluetoothLeScanner scanner;
    private int replies;
    private boolean pinChecked;
    private Byte randomCode;
    private Account signedIn;

    /**
     * Takes one option of the form key=value or a flag; false if it is not a lock option.
     * Keys: name, mac, pin, account=login:password[:type], rssi, battery, locking, unlocking,
     * alarm, buzzer, drop, silent-after; flags: unlocked, hook-unlocked, absent, no-bluetooth,
     * airplane, scan-fails, no-service.
     */
    public boolean option(String option) {
        final String[] pair = option.split("=", 2);
        final String value = pair.length > 1 ? pair[1] : "";
        switch (pair[0]) {
            case "name": name = value; break;
            case "mac": mac = value; break;
            case "pin": pin = value; break;
            case "account":
                final String[] account = value.split(":");
                addAccount(account[0], account[1], account.length > 2 ? Byte.parseByte(account[2]) : 2);
                break;
            case "rssi": rssi = Integer.parseInt(value); break;
            case "battery": batteryMillivolts = Integer.parseInt(value); break;
            case "locking": lockingMode = Byte.parseByte(value); break;
            case "unlocking": unlockingMode = Byte.parseByte(value); break;
            case "alarm": alarmMode = Byte.parseByte(value); break;
            case "buzzer": buzzerMode = Byte.parseByte(value); break;
            case "drop": dropStatus = Integer.parseInt(value); break;
            case "silent-after": repliesBeforeSilence = Integer.parseInt(value); break;
            case "unlocked": unlocked = true; break;
            case "hook-unlocked": hookUnlocked = true; break;
            case "absent": absent = true; break;
            case "no-bluetooth": noBluetooth = true; break;
            case "airplane": airplane = true; break;
            case "scan-fails": scanFails = true; break;
            case "no-service": withoutService = true; break;
            default: return false;
        }
        return true;
    }

    /** The login is padded with zeros to the 12 digits that the lock keeps. */
    public void addAccount(String login, String password, byte type) {
        final String digits = String.format(Locale.ROOT, "%12s", login).replace(' ', '0');
        accounts.put(digits, new Account(digits, password, type));
    }

    /** Puts the lock in range of the phone that Robolectric plays; call it inside the sandbox. */
    public StandInLock install() {
        if (noBluetooth) {
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
            return this;
        }
        if (airplane) {
            Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
            return this;
        }
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        scanner = adapter.getBluetoothLeScanner();
        handler.postDelayed(this::advertise, 100);
        return this;
    }

    /** One advertisement every 100 ms, seen by each running scan whose filters match it. */
    private void advertise() {
        final ShadowBluetoothLeScanner radio = shadowOf(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(radio.getActiveScans())) {
            final ScanCallback callback = scan.scanCallback();
            if (callback == null) {
                continue;
            }
            if (scanFails) {
                scanner.stopScan(callback);
                callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            } else if (!absent) {
                final ScanResult result = new ScanResult(device, advertisement(), rssi, 0);
                boolean matches = scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters()) {
                    matches |= filter.matches(result);
                }
                if (matches) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        handler.postDelayed(this::advertise, 100);
    }

    /** The advertising data: flags, then the complete local name. */
    private ScanRecord advertisement() {
        final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        data.write(nameBytes.length + 1);
        data.write(0x09);
        data.write(nameBytes, 0, nameBytes.length);
        return ScanRecord.parseFromBytes(data.toByteArray());
    }

    private void connect(final BluetoothGatt gatt) {
        links.add(gatt);
        pinChecked = false;
        randomCode = null;
        signedIn = null;
        final ShadowBluetoothGatt link = shadowOf(gatt);
        final BluetoothGattCallback phone = link.getGattCallback();
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(Constants.BLE_LOCK_CHARACTERISTIC_NOTIFICATION_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        link.addDiscoverableService(new BluetoothGattService(GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        if (!withoutService) {
            final BluetoothGattService service = new BluetoothGattService(Constants.BLE_LOCK_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(Constants.BLE_LOCK_CHARACTERISTIC_WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            link.addDiscoverableService(service);
            link.allowCharacteristicNotification(notify);
        }
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final byte[] command = characteristic.getValue() == null ? null : characteristic.getValue().clone();
                phone.onCharacteristicWrite(g, characteristic, status);
                receive(gatt, phone, notify, command);
            }
        });
        handler.post(() -> {
            if (dropStatus != 0 && (dropStatus != 133 || links.size() == 1)) {
                phone.onConnectionStateChange(gatt, dropStatus, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                link.notifyConnection(device.getAddress());
            }
        });
    }

    /** The reply goes out as a notification, after the write has returned. */
    private void receive(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic notify, byte[] command) {
        if (command == null) {
            return;
        }
        received.add(command);
        final byte[] reply = answer(command);
        if (reply == null || (repliesBeforeSilence >= 0 && replies >= repliesBeforeSilence)) {
            return;
        }
        replies++;
        handler.post(() -> {
            if (!shadowOf(gatt).isClosed()) {
                notify.setValue(reply);
                phone.onCharacteristicChanged(gatt, notify);
            }
        });
    }

    /** The lock's answer to one frame, or null where it sends none (disconnect). */
    byte[] answer(byte[] command) {
        if (command.length < 6 || command[0] != (byte) 0xF5 || command[4] != 0x5F) {
            return frame(command.length > 1 ? command[1] : 0, WRONG_OPERATION);
        }
        final byte code = command[1];
        final byte[] unsummed = command.clone();
        unsummed[5] = 0;
        if (sum(unsummed) != command[5]) {
            return frame(code, FAIL_CHECKSUM);
        }
        final byte[] payload = Arrays.copyOfRange(command, 6, command.length);
        if (code == 0x6F) {
            pinChecked = false;
            signedIn = null;
            return null;
        }
        if (code == 0x0F) {
            pinChecked = Arrays.equals(payload, pin.getBytes(StandardCharsets.UTF_8));
            return frame(code, pinChecked ? OK : PIN_FAILED);
        }
        if (!pinChecked) {
            return frame(code, PIN_NOT_VERIFIED);
        }
        if (code == 0x20) {
            randomCode = (byte) random.nextInt(256);
            return frame(code, OK, randomCode);
        }
        if (code == 0x21) {
            return authenticate(payload);
        }
        if (signedIn == null) {
            return frame(code, UNAUTHENTICATED);
        }
        switch (code) {
            case 0x60:
                return frame(code, OK, (byte) (unlocked ? 1 : 0), (byte) (hookUnlocked ? 1 : 0),
                        (byte) (batteryMillivolts >> 8), (byte) batteryMillivolts, 0, 0, 0, 0, unlockingMode, lockingMode);
            case 0x61:
                unlocked = !unlocked;
                return frame(code, OK);
            case 0x62:
                clock = hex(payload, 0, payload.length);
                return frame(code, OK);
            case 0x64:
                lockingMode = payload.length > 0 ? payload[0] : lockingMode;
                return frame(code, OK, lockingMode);
            case 0x6D:
                unlockingMode = payload.length > 0 ? payload[0] : unlockingMode;
                return frame(code, OK, unlockingMode);
            case 0x74:
                alarmMode = payload.length > 0 ? payload[0] : alarmMode;
                return frame(code, OK, alarmMode);
            case 0x75:
                buzzerMode = payload.length > 0 ? payload[0] : buzzerMode;
                return frame(code, OK, buzzerMode);
            case 0x68:
                return addUser(payload);
            case 0x6A:
                return checkOrChangeUser(payload);
            default:
                return frame(code, UNKNOWN_COMMAND);
        }
    }

    /** Login block (type and 6 login bytes) and password, both XORed with the random code. */
    private byte[] authenticate(byte[] payload) {
        if (randomCode == null || payload.length < 7) {
            return frame((byte) 0x21, UNAUTHENTICATED);
        }
        final byte[] plain = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            plain[i] = (byte) (payload[i] ^ randomCode);
        }
        randomCode = null;
        final Account account = accounts.get(hex(plain, 1, 7));
        if (account == null || account.type != plain[0]) {
            return frame((byte) 0x21, UNAUTHORIZED_ACCOUNT);
        }
        if (!account.password.equals(new String(plain, 7, plain.length - 7, StandardCharsets.UTF_8))) {
            return frame((byte) 0x21, WRONG_PASSWORD);
        }
        signedIn = account;
        return frame((byte) 0x21, OK);
    }

    /** Type, 6 login bytes, 10 bytes of validity; the answer ends with a temporary password. */
    private byte[] addUser(byte[] payload) {
        if (signedIn.type != Constants.AUTHENTICATION_DATA_TYPE_ADMIN) {
            return frame((byte) 0x68, UNAUTHORIZED_ACCOUNT);
        }
        if (payload.length < 7) {
            return frame((byte) 0x68, WRONG_OPERATION);
        }
        final String temporary = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        final String login = hex(payload, 1, 7);
        accounts.put(login, new Account(login, temporary, payload[0]));
        return frame((byte) 0x68, OK, temporary.getBytes(StandardCharsets.US_ASCII));
    }

    /** 6 login bytes alone check the user; followed by old and new password they change it. */
    private byte[] checkOrChangeUser(byte[] payload) {
        if (signedIn.type != Constants.AUTHENTICATION_DATA_TYPE_ADMIN) {
            return frame((byte) 0x6A, UNAUTHORIZED_ACCOUNT);
        }
        if (payload.length < 6) {
            return frame((byte) 0x6A, WRONG_OPERATION);
        }
        final Account account = accounts.get(hex(payload, 0, 6));
        if (account == null) {
            return frame((byte) 0x6A, NO_USER);
        }
        if (payload.length == 6) {
            return frame((byte) 0x6A, OK);
        }
        final String passwords = new String(payload, 6, payload.length - 6, StandardCharsets.UTF_8);
        if (!passwords.startsWith(account.password)) {
            return frame((byte) 0x6A, WRONG_PASSWORD);
        }
        if (passwords.length() == account.password.length()) {
            return frame((byte) 0x6A, NEW_PASSWORD_FORMAT_ERROR);
        }
        account.password = passwords.substring(account.password.length());
        return frame((byte) 0x6A, OK);
    }

    private static byte[] frame(byte code, byte result, byte... payload) {
        final byte[] frame = new byte[6 + payload.length];
        frame[0] = (byte) 0xF5;
        frame[1] = code;
        frame[2] = result;
        frame[3] = (byte) payload.length;
        frame[4] = 0x5F;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        frame[5] = sum(frame);
        return frame;
    }

    private static byte[] frame(byte code, byte result, int... payload) {
        final byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        return frame(code, result, bytes);
    }

    private static byte sum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xFF;
        }
        return (byte) sum;
    }

    private static String hex(byte[] bytes, int from, int to) {
        final StringBuilder hex = new StringBuilder();
        for (int i = from; i < to; i++) {
            hex.append(String.format(Locale.ROOT, "%02x", bytes[i]));
        }
        return hex.toString();
    }

    /**
     * Lets Robolectric's clock run in 100 ms steps until done, then 1 s more; the search interval
     * runs on that clock. Past 15 s of it, real time goes by too, as the inactivity watchdog runs on
     * a Timer. False if not done within 20 s of real time.
     */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        final long start = System.currentTimeMillis();
        for (int step = 0; !done.getAsBoolean(); step++) {
            if (System.currentTimeMillis() - start > 20000) {
                return false;
            }
            looper.idleFor(Duration.ofMillis(100));
            if (step > 150) {
                Thread.sleep(50);
            }
        }
        looper.idleFor(Duration.ofSeconds(1));
        return true;
    }

    /** The lock's settings and accounts, one per line. */
    public String describe() {
        final StringBuilder text = new StringBuilder();
        text.append("lock ").append(name).append(" (").append(mac).append(")\n")
                .append("  lock: ").append(unlocked ? "unlocked" : "locked")
                .append(", hook: ").append(hookUnlocked ? "unlocked" : "locked")
                .append(", battery: ").append(batteryMillivolts).append(" mV\n")
                .append("  locking mode: ").append(lockingMode).append(", unlocking mode: ").append(unlockingMode)
                .append(", alarm: ").append(alarmMode).append(", buzzer: ").append(buzzerMode)
                .append(", clock: ").append(clock).append('\n');
        for (Account account : accounts.values()) {
            text.append("  account ").append(account.login).append(" password ").append(account.password)
                    .append(" type ").append(account.type).append('\n');
        }
        text.append("  frames received: ").append(received.size()).append(", GATT links open: ").append(openLinks());
        return text.toString();
    }

    /** How many of the phone's GATT links to the lock are still open. */
    public int openLinks() {
        int open = 0;
        for (BluetoothGatt link : links) {
            open += shadowOf(link).isClosed() ? 0 : 1;
        }
        return open;
    }
}
