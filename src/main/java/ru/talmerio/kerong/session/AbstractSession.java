package ru.talmerio.kerong.session;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.talmerio.kerong.intefaces.ISession;
import ru.talmerio.kerong.utility.Constants;
import ru.talmerio.kerong.utility.Utility;

// Every command starts with a 6-byte header: 0xF5, command code, 0, payload length, 0x5F, checksum.
@SuppressWarnings("unused")
public abstract class AbstractSession implements ISession {

    /**
     * Mode bytes go into the single payload byte of the matching set command; for alarm and
     * buzzer, 0 enables.
     */
    public static final byte ALARM_MODE_ENABLED = 0;
    public static final byte ALARM_MODE_DISABLE = 1;

    public static final byte BUZZER_MODE_ENABLED = 0;
    public static final byte BUZZER_MODE_DISABLE = 1;

    public static final byte LOCKING_MODE_AUTOMATIC = 0;
    public static final byte LOCKING_MODE_MANUAL = 1;

    /**
     * Unlocking mode uses the reverse mapping from locking mode: here 1 means automatic, there 0
     * does.
     */
    public static final byte UNLOCKING_MODE_AUTOMATIC = 1;
    public static final byte UNLOCKING_MODE_MANUAL = 0;

    /**
     * PERIODICAL_PASSWORD shares the value 2 with AUTH_TYPE_USER; getCommandAddUser sends it as
     * the new user's type byte.
     */
    public static final byte AUTH_TYPE_ADMIN = 1;
    public static final byte AUTH_TYPE_USER = 2;
    public static final byte ONE_TIME_PASSWORD = 3;
    public static final byte PERIODICAL_PASSWORD = 2;
    public static final byte AUTH_TYPE_EMERGENCY = 4;

    private final String lockMac;
    private final String lockName;
    private final String lockPinCode;
    private final String login;
    private final String password;
    private final byte authType;

    public AbstractSession(String lockName, String lockMac, String lockPinCode, String login, String password, byte authType) {
        this.lockName = lockName;
        this.lockMac = lockMac;
        this.lockPinCode = lockPinCode;
        // The login is normalized once here; getCommandAuth sends this normalized form.
        this.login = Utility.normalizePhoneNumber(login);
        this.password = password;
        // An auth type of 0 is treated as admin, so callers can pass 0 for the default.
        this.authType = (authType == 0) ? AUTH_TYPE_ADMIN : authType;
    }

    @Override
    public String getDeviceName() {
        return lockName;
    }

    @Override
    public String getDeviceMac() {
        return lockMac;
    }

    /**
     * Returns null when the lock name or pin is empty or the pin is shorter than 3 characters,
     * which lets a session end before anything is sent.
     */
    public byte[] getCommandCheckLockPinCode() {
        if (TextUtils.isEmpty(lockName) || TextUtils.isEmpty(lockPinCode) || lockPinCode.length() < 3) {
            return null;
        }

        byte[] pinBytes = lockPinCode.getBytes(StandardCharsets.UTF_8);
        // The payload carries every pin byte, as many as the length byte says
        byte[] command = new byte[6 + pinBytes.length];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.MAIN_COMMAND_BYTE_2_PIN_CODE_VERIFICATION;
        command[2] = 0;
        command[3] = (byte) pinBytes.length;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        System.arraycopy(pinBytes, 0, command, 6, pinBytes.length);
        // Byte 5 is still zero when the checksum is taken over the whole array, so the checksum
        // must be written after every other byte.
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    /**
     * Asks the lock for the one-byte random code that getCommandAuth needs as its key.
     */
    public byte[] getCommandRandomCode() {
        byte[] command = new byte[6];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.MAIN_COMMAND_BYTE_2_GET_RANDOM_CODE;
        command[2] = 0;
        command[3] = 0;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    /**
     * Returns null if the login or password is empty. The random code must come from this
     * connection's 0x20 reply, because both login and password are keyed with it.
     */
    public byte[] getCommandAuth(byte randomCode) {
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(login)) return null;
        // The password uses the platform default charset, UTF-8 on Android.
        byte[] passwordBytes = Utility.xorWithKey(password.getBytes(), randomCode);
        byte[] loginBytes = Utility.hexStringToByteArray(login);
        byte[] loginXorBytes = new byte[1 + loginBytes.length];
        // The auth type leads the login block and is keyed along with it.
        loginXorBytes[0] = authType;
        int loginBytesIndex = 1;
        for (byte loginByte : loginBytes) {
            loginXorBytes[loginBytesIndex] = loginByte;
            loginBytesIndex++;
        }

        loginXorBytes = Utility.xorWithKey(loginXorBytes, randomCode);
        byte[] command = new byte[6 + loginXorBytes.length + passwordBytes.length];
        int commandIndex = 0;
        command[commandIndex] = Constants.BYTE_1_DATA_HEAD;
        commandIndex++;
        command[commandIndex] = Constants.MAIN_COMMAND_BYTE_2_AUTHORITY_AUTHENTICATION;
        commandIndex++;
        command[commandIndex] = 0;
        commandIndex++;
        // Payload length fits one byte and wraps above 255. Example: a login that parses to 5
        // bytes gives a 6-byte login block; with a 6-byte password the length byte is 12 and the
        // command is 18 bytes.
        command[commandIndex] = (byte) (loginXorBytes.length + passwordBytes.length);
        commandIndex++;
        command[commandIndex] = Constants.BYTE_5_DATA_FOOTER;
        commandIndex++;
        command[commandIndex] = 0;
        commandIndex++;

        for (byte loginXorByte : loginXorBytes) {
            command[commandIndex] = loginXorByte;
            commandIndex++;
        }

        for (byte passwordByte : passwordBytes) {
            command[commandIndex] = passwordByte;
            commandIndex++;
        }

        // The checksum is taken after both payload blocks are copied in, so it covers them.
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    /**
     * Returns null for an empty login. The payload is the type byte, the parsed login, then a
     * fixed 10-byte block sent unchanged for every user.
     */
    public byte[] getCommandAddUser(String userLogin) {
        if (TextUtils.isEmpty(userLogin)) return null;
        byte[] availableDate = new byte[]{
                0x21, 0x03, 0x13, 0x11, 0x08,
                0x30, 0x03, 0x13, 0x11, 0x08
        };
        byte[] userLoginBytes = Utility.hexStringToByteArray(userLogin);

        byte[] loginData = new byte[1 + userLoginBytes.length];
        loginData[0] = PERIODICAL_PASSWORD;

        int loginBytesIndex = 1;
        for (byte loginByte : userLoginBytes) {
            loginData[loginBytesIndex] = loginByte;
            loginBytesIndex++;
        }

        // The length byte covers both the login data and the fixed block.
        byte[] command = new byte[6 + loginData.length + availableDate.length];
        int commandIndex = 0;
        command[commandIndex] = Constants.BYTE_1_DATA_HEAD;
        commandIndex++;
        command[commandIndex] = Constants.COMMAND_BYTE_2_USER_CODE_APPLICATION;
        commandIndex++;
        command[commandIndex] = 0;
        commandIndex++;
        command[commandIndex] = (byte) (loginData.length + availableDate.length);
        commandIndex++;
        command[commandIndex] = Constants.BYTE_5_DATA_FOOTER;
        commandIndex++;
        command[commandIndex] = 0;
        commandIndex++;

        for (byte loginDatum : loginData) {
            command[commandIndex] = loginDatum;
            commandIndex++;
        }

        for (byte datum : availableDate) {
            command[commandIndex] = datum;
            commandIndex++;
        }

        command[5] = Utility.getSumOfByteArray(command);

        return command;
    }

    /**
     * Returns null if any argument is empty. The payload is the login, then the temporary
     * password, then the new password, with no separators and no keying.
     */
    public byte[] getCommandChangeUserPassword(String userLogin, String temporaryPassword, String newPassword) {
        if (TextUtils.isEmpty(userLogin) || TextUtils.isEmpty(temporaryPassword) || TextUtils.isEmpty(newPassword))
            return null;
        byte[] oldPasswordBytes = temporaryPassword.getBytes();
        byte[] userLoginBytes = Utility.hexStringToByteArray(userLogin);
        byte[] newPasswordBytes = newPassword.getBytes();


        byte[] command = new byte[6 + userLoginBytes.length + oldPasswordBytes.length + newPasswordBytes.length];
        int commandIndex = 0;
        command[commandIndex] = Constants.BYTE_1_DATA_HEAD;
        commandIndex++;
        command[commandIndex] = Constants.COMMAND_BYTE_2_USER_CODE_CHECKING_AND_CHANGING;
        commandIndex++;
        command[commandIndex] = 0;
        commandIndex++;
        // This single length byte is the only length sent; the split between the three fields is
        // not encoded.
        command[commandIndex] = (byte) (userLoginBytes.length + oldPasswordBytes.length + newPasswordBytes.length);
        commandIndex++;
        command[commandIndex] = Constants.BYTE_5_DATA_FOOTER;
        commandIndex++;
        command[commandIndex] = 0;
        commandIndex++;

        for (byte loginByte : userLoginBytes) {
            command[commandIndex] = loginByte;
            commandIndex++;
        }

        for (byte oldPasswordByte : oldPasswordBytes) {
            command[commandIndex] = oldPasswordByte;
            commandIndex++;
        }

        for (byte newPasswordByte : newPasswordBytes) {
            command[commandIndex] = newPasswordByte;
            commandIndex++;
        }

        command[5] = Utility.getSumOfByteArray(command);

        return command;
    }

    /**
     * Sessions send this for any reply code they do not handle, which ends the exchange.
     */
    public byte[] getCommandDisconnect() {
        byte[] command = new byte[6];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.COMMAND_BYTE_2_SYSTEM_EXIT;
        command[2] = 0;
        command[3] = 0;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        command[5] = Utility.getSumOfByteArray(command);

        return command;
    }

    /**
     * The payload is always the single ASCII byte '4' (0x34).
     */
    public byte[] getCommandOpenCloseLock() {
        byte[] command = new byte[6 + 1];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.COMMAND_BYTE_2_OPEN_CLOSE_LOCK;
        command[2] = 0;
        command[3] = 1;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        // This byte is added before the checksum is taken.
        command[6] = Constants.BYTE_7_LOCK_UNLOCK_COMMAND;
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    public byte[] getCommandLockStatus() {
        byte[] command = new byte[6];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.COMMAND_BYTE_2_GET_LOCK_STATUS;
        command[2] = 0;
        command[3] = 0;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    /**
     * Uses the same code 0x64 as getCommandCheckLockingMode; only the payload length, 1 versus 0,
     * tells the two apart.
     */
    public byte[] getCommandSetLockingMode(byte mode) {
        byte[] command = new byte[6 + 1];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.COMMAND_BYTE_2_LOCKING_MODE_SETTING_AND_CHECKING;
        command[2] = 0;
        command[3] = 1;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        command[6] = mode;
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    /**
     * The reply carries the same 0x64 code as a reply to the set command, so a session cannot tell
     * the two replies apart.
     */
    public byte[] getCommandCheckLockingMode() {
        byte[] command = new byte[6];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.COMMAND_BYTE_2_LOCKING_MODE_SETTING_AND_CHECKING;
        command[2] = 0;
        command[3] = 0;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    /**
     * Shares code 0x6D with getCommandCheckUnlockingMode; the payload length selects set versus
     * check.
     */
    public byte[] getCommandSetUnlockingMode(byte mode) {
        byte[] command = new byte[6 + 1];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.COMMAND_BYTE_2_UNLOCKING_MODE_SETTING_AND_CHECKING;
        command[2] = 0;
        command[3] = 1;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        command[6] = mode;
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    public byte[] getCommandCheckUnlockingMode() {
        byte[] command = new byte[6];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.COMMAND_BYTE_2_UNLOCKING_MODE_SETTING_AND_CHECKING;
        command[2] = 0;
        command[3] = 0;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    /**
     * Shares code 0x74 with getCommandCheckAlarmMode; the payload length selects set versus check.
     */
    public byte[] getCommandSetAlarmMode(byte mode) {
        byte[] command = new byte[6 + 1];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.COMMAND_BYTE_2_ALARM_SETTING_AND_CHECKING;
        command[2] = 0;
        command[3] = 1;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        command[6] = mode;
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    public byte[] getCommandCheckAlarmMode() {
        byte[] command = new byte[6];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.COMMAND_BYTE_2_ALARM_SETTING_AND_CHECKING;
        command[2] = 0;
        command[3] = 0;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    /**
     * Shares code 0x75 with getCommandCheckBuzzerMode; the payload length selects set versus
     * check.
     */
    public byte[] getCommandSetBuzzerMode(byte mode) {
        byte[] command = new byte[6 + 1];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.COMMAND_BYTE_2_BUZZER_SETTING_AND_CHECKING;
        command[2] = 0;
        command[3] = 1;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        command[6] = mode;
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    public byte[] getCommandCheckBuzzerMode() {
        byte[] command = new byte[6];
        command[0] = Constants.BYTE_1_DATA_HEAD;
        command[1] = Constants.COMMAND_BYTE_2_BUZZER_SETTING_AND_CHECKING;
        command[2] = 0;
        command[3] = 0;
        command[4] = Constants.BYTE_5_DATA_FOOTER;
        command[5] = 0;
        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    public byte[] getCommandSetLockTime() {
        // Uses local time and ASCII digits. The 12 digits go through the same hex parser as
        // logins, and the length byte follows whatever that parser returns.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        byte[] dateAndTimeBytes = Utility.hexStringToByteArray(dateFormat.format(new Date()));

        byte[] command = new byte[6 + dateAndTimeBytes.length];
        int commandIndex = 0;
        command[commandIndex] = Constants.BYTE_1_DATA_HEAD;
        commandIndex++;
        command[commandIndex] = Constants.COMMAND_BYTE_2_TIME_SETTINGS;
        commandIndex++;
        command[commandIndex] = 0;
        commandIndex++;
        command[commandIndex] = (byte) (dateAndTimeBytes.length);
        commandIndex++;
        command[commandIndex] = Constants.BYTE_5_DATA_FOOTER;
        commandIndex++;
        command[commandIndex] = 0;
        commandIndex++;

        for (byte dateAndTimeByte : dateAndTimeBytes) {
            command[commandIndex] = dateAndTimeByte;
            commandIndex++;
        }

        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

    /**
     * Shares code 0x6A with the change-password command; a login-only payload is what separates
     * them.
     */
    public byte[] checkUser(String userLogin) {
        byte[] userLoginBytes = Utility.hexStringToByteArray(userLogin);

        byte[] command = new byte[6 + userLoginBytes.length];
        int commandIndex = 0;
        command[commandIndex] = Constants.BYTE_1_DATA_HEAD;
        commandIndex++;
        command[commandIndex] = Constants.COMMAND_BYTE_2_USER_CODE_CHECKING_AND_CHANGING;
        commandIndex++;
        command[commandIndex] = 0;
        commandIndex++;
        command[commandIndex] = (byte) (userLoginBytes.length);
        commandIndex++;
        command[commandIndex] = Constants.BYTE_5_DATA_FOOTER;
        commandIndex++;
        command[commandIndex] = 0;
        commandIndex++;

        for (byte userLoginByte : userLoginBytes) {
            command[commandIndex] = userLoginByte;
            commandIndex++;
        }

        command[5] = Utility.getSumOfByteArray(command);
        return command;
    }

}
