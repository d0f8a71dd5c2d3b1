package ru.talmerio.kerong.session;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import ru.talmerio.kerong.utility.Constants;
import ru.talmerio.kerong.utility.Utility;

/**
 * Full setup sequence: pin, random code, admin auth, time sync, add user, set password, then
 * locking, unlocking, alarm and buzzer modes. The 0x75 reply falls through to disconnect.
 */
@SuppressWarnings("unused")
public class SessionAddUserAndSetupLock extends AbstractSession {

    private final String userLogin;
    private final String userPassword;
    private final String adminLogin;
    private final String adminPassword;
    private final String deviceName;
    private String temporaryUserPassword;

    public SessionAddUserAndSetupLock(String deviceName, String lockPinCode, String adminLogin, String adminPassword, String userLogin, String userPassword) {
        // There is no MAC for this session; the device name identifies the lock.
        super(deviceName, null, lockPinCode, adminLogin, adminPassword, AUTH_TYPE_ADMIN);
        this.adminLogin = adminLogin;
        this.adminPassword = adminPassword;
        // Stored unnormalized; it is normalized at each use, and getUserLogin returns the raw
        // value.
        this.userLogin = userLogin;
        this.userPassword = userPassword;
        this.deviceName =deviceName;
    }

    @Override
    public byte[] getCommandFirstStep() {
        return getCommandCheckLockPinCode();
    }

    @Override
    public byte[] getNextStepCommand(byte[] result) {
        if (result == null || result.length == 0) return null;

        if (!Utility.isCommandSuccess(result)) {
            // A failed reply that is still a framed 0xF5 message ends the session. Anything else
            // restarts from the pin check.
            if (result[0] == Constants.BYTE_1_DATA_HEAD) {
                return getCommandDisconnect();
            } else {
                return getCommandFirstStep();
            }
        }

        // The second byte of a reply is the code of the command it answers
        byte command = result[1];
        byte[] answer;
        String password;
        switch (command) {
            case Constants.MAIN_COMMAND_BYTE_2_PIN_CODE_VERIFICATION: // pin code check
                answer = getCommandRandomCode();
                break;

            case Constants.MAIN_COMMAND_BYTE_2_GET_RANDOM_CODE: // random code
                answer = getCommandAuth(result.length == 7 ? result[6] : 0);
                break;

            case Constants.MAIN_COMMAND_BYTE_2_AUTHORITY_AUTHENTICATION: // authorization
                answer = getCommandSetLockTime();
                break;

            case Constants.COMMAND_BYTE_2_TIME_SETTINGS: // set lock time
                answer = getCommandAddUser(Utility.normalizePhoneNumber(userLogin));
                break;

            case Constants.COMMAND_BYTE_2_USER_CODE_APPLICATION: // add user, ends with the temporary password
                // The last 6 characters of the reply become the temporary password. Shorter
                // replies leave it unset, so the next command is null.
                password = new String(result, StandardCharsets.UTF_8);
                if (password.length() >= 6) {
                    temporaryUserPassword = password.substring(password.length() - 6);
                }
                answer = getCommandChangeUserPassword(Utility.normalizePhoneNumber(userLogin), temporaryUserPassword, userPassword);
                break;

            case Constants.COMMAND_BYTE_2_USER_CODE_CHECKING_AND_CHANGING: // change user password
                // After the password change, the four mode commands run in a fixed order, each
                // triggered by the previous reply's code.
                answer = getCommandSetLockingMode(AbstractSession.LOCKING_MODE_AUTOMATIC);
                break;

            case Constants.COMMAND_BYTE_2_LOCKING_MODE_SETTING_AND_CHECKING: // set locking mode
                try {
                    // Blocks the calling thread for 500 ms before each following mode command.
                    Thread.sleep(500);
                } catch (Exception ex) {
                    Log.e("SessionSetupLock", ex.fillInStackTrace().toString());
                }

                answer = getCommandSetUnlockingMode(AbstractSession.UNLOCKING_MODE_AUTOMATIC);
                break;

            case Constants.COMMAND_BYTE_2_UNLOCKING_MODE_SETTING_AND_CHECKING: // set unlocking mode
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                    Log.e("SessionSetupLock", ex.fillInStackTrace().toString());
                }

                answer = getCommandSetAlarmMode(ALARM_MODE_DISABLE);
                break;

            case Constants.COMMAND_BYTE_2_ALARM_SETTING_AND_CHECKING: // set alarm mode
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                    Log.e("SessionSetupLock", ex.fillInStackTrace().toString());
                }

                answer = getCommandSetBuzzerMode(BUZZER_MODE_DISABLE);
                break;

            default:
                answer = getCommandDisconnect();
        }
        return answer;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    public String getTemporaryUserPassword() {
        return temporaryUserPassword;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getAdminLogin() {
        return adminLogin;
    }

    public String getAdminPassword() {
        return adminPassword;
    }
}
