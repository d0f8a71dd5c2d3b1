/*
 * Drives a lock-opening session one reply at a time. getCommandFirstStep starts with the PIN
 * check, and each lock reply passed to getNextStepCommand yields the next frame: PIN check, random
 * code request, authentication, status read, then open or a disconnect. The reply's second byte
 * names the step that just finished, so the lock's answers choose the sequence and no progress is
 * stored between calls.
 */
package ru.talmerio.kerong.session;

import ru.talmerio.kerong.enums.LockState;
import ru.talmerio.kerong.utility.Constants;
import ru.talmerio.kerong.utility.KerongLockState;
import ru.talmerio.kerong.utility.Utility;

public class SessionOpenLock extends AbstractSession {

    public SessionOpenLock(String lockName, String lockMac, String lockPinCode, String login,
                           String password, byte authType) {

        super(lockName, lockMac, lockPinCode, login, password, authType);
    }

    @Override
    public byte[] getCommandFirstStep() {
        return getCommandCheckLockPinCode();
    }

    @Override
    public byte[] getNextStepCommand(byte[] response) {
        // An absent or empty reply ends the session instead of retrying.
        if (response == null || response.length == 0) {
           return getCommandDisconnect();
        } else if (Utility.isCommandSuccess(response)) {
            final byte responseCommand = response[1];
            switch (responseCommand) {
                case Constants.MAIN_COMMAND_BYTE_2_PIN_CODE_VERIFICATION:
                    return getCommandRandomCode();

                case Constants.MAIN_COMMAND_BYTE_2_GET_RANDOM_CODE:
                    // The random code is read only from a reply of exactly seven bytes; any other
                    // length, such as eight, sends the default zero byte instead.
                    final byte randomCode = response.length == 7 ? response[6] : Constants.BYTE_3_DEFAULT_RESPONSE;
                    return getCommandAuth(randomCode);

                case Constants.MAIN_COMMAND_BYTE_2_AUTHORITY_AUTHENTICATION:
                    return getCommandLockStatus();

                case Constants.COMMAND_BYTE_2_GET_LOCK_STATUS:
                case Constants.UPLOADING_BYTE_2_LOCK_STATUS:
                    final KerongLockState state = Utility.getLockState(response, null);
                    if (state == null) {
                        return getCommandDisconnect();
                    }
                    // An already unlocked lock is left alone, and any other parsed state gets the
                    // open/close command. The lock's reply to that command reaches the default
                    // branch and disconnects.
                    if (state.getLockState() == LockState.STATE_UNLOCKED) {
                        return getCommandDisconnect();
                    } else {
                        return getCommandOpenCloseLock();
                    }

                default:
                    return getCommandDisconnect();
            }
        } else if (response[0] == Constants.BYTE_1_DATA_HEAD) {
            return getCommandDisconnect();
        } else {
            return getCommandFirstStep();
        }
    }
}
