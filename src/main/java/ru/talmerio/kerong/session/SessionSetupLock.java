/*
 * Advances a lock configuration session one reply at a time, choosing the next command from the
 * reply's second byte until the buzzer reply leads to a disconnect. Unlike the open sessions, an
 * empty or failed reply yields null rather than a disconnect or a restart. So one rejected setting
 * stops the chain with no further command from here.
 */
package ru.talmerio.kerong.session;

import android.util.Log;

import ru.talmerio.kerong.utility.Constants;
import ru.talmerio.kerong.utility.Utility;

/**
 * Configures a lock after authentication: automatic locking, manual unlocking, alarm and buzzer
 * disabled, then disconnect.
 */
public class SessionSetupLock extends AbstractSession {

    public SessionSetupLock(String lockName, String lockMac, String lockPinCode, String login, String password, byte authType) {
        super(lockName, lockMac, lockPinCode, login, password, authType);
    }

    @Override
    public byte[] getCommandFirstStep() {
        return getCommandCheckLockPinCode();
    }

    @Override
    public byte[] getNextStepCommand(byte[] response) {
        if (response == null || response.length == 0) {
            return null;
        } else if (Utility.isCommandSuccess(response)) {
            final byte responseCommand = response[1];
            switch (responseCommand) {
                case Constants.MAIN_COMMAND_BYTE_2_PIN_CODE_VERIFICATION:
                    return getCommandRandomCode();

                case Constants.MAIN_COMMAND_BYTE_2_GET_RANDOM_CODE:
                    // Here any reply of seven bytes or more supplies its seventh byte as the
                    // random code; shorter replies use zero.
                    final byte randomCode = response.length >= 7 ? response[6] : Constants.BYTE_3_DEFAULT_RESPONSE;
                    return getCommandAuth(randomCode);

                case Constants.MAIN_COMMAND_BYTE_2_AUTHORITY_AUTHENTICATION:
                    return getCommandSetLockingMode(Constants.LOCKING_MODE_AUTOMATIC);

                case Constants.COMMAND_BYTE_2_LOCKING_MODE_SETTING_AND_CHECKING:
                    // Blocks the calling thread for 500 ms before the unlocking-mode command is
                    // built. An interruption is only logged, and the step still goes ahead.
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        Log.e("SessionSetupLock", ex.fillInStackTrace().toString());
                    }
                    return getCommandSetUnlockingMode(Constants.UNLOCKING_MODE_MANUAL);

                case Constants.COMMAND_BYTE_2_UNLOCKING_MODE_SETTING_AND_CHECKING:
                    return getCommandSetAlarmMode(ALARM_MODE_DISABLE);

                case Constants.COMMAND_BYTE_2_ALARM_SETTING_AND_CHECKING:
                    return getCommandSetBuzzerMode(BUZZER_MODE_DISABLE);

                // The buzzer reply falls through to the default branch, so it and any unexpected
                // command both disconnect.
                case Constants.COMMAND_BYTE_2_BUZZER_SETTING_AND_CHECKING:

                default:
                    return getCommandDisconnect();
            }
        } else {
            return null;
        }
    }
}
