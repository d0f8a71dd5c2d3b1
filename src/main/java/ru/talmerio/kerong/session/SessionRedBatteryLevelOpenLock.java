/*
 * Steps an admin session from authentication to an open command, choosing each step from the
 * reply's second byte. A full run goes PIN check, random code, authentication, then status. If the
 * locking mode reads automatic, it sets manual mode, and that reply triggers another status read.
 * Once the mode reads manual, the open/close command is sent; its reply falls to the default
 * branch and disconnects. Null, empty and head-led failure replies disconnect, and other
 * unrecognised frames restart from the PIN check.
 */
package ru.talmerio.kerong.session;

import ru.talmerio.kerong.enums.ControlType;
import ru.talmerio.kerong.utility.Constants;
import ru.talmerio.kerong.utility.KerongLockState;
import ru.talmerio.kerong.utility.Utility;

/**
 * Same handshake as SessionOpenLock, with the auth type fixed at admin. It forces manual locking mode
 * first, then opens without checking whether the lock is already unlocked.
 */
public class SessionRedBatteryLevelOpenLock extends AbstractSession {

    public SessionRedBatteryLevelOpenLock(String lockName, String lockMac, String lockPinCode, String login, String password) {
        super(lockName, lockMac, lockPinCode, login, password, AUTH_TYPE_ADMIN);
    }

    @Override
    public byte[] getCommandFirstStep() {
        return getCommandCheckLockPinCode();
    }

    @Override
    public byte[] getNextStepCommand(byte[] response) {
        if (response == null || response.length == 0) {
            return getCommandDisconnect();
        } else if (Utility.isCommandSuccess(response)) {
            final byte responseCommand = response[1];
            switch (responseCommand) {
                case Constants.MAIN_COMMAND_BYTE_2_PIN_CODE_VERIFICATION:
                    return getCommandRandomCode();

                case Constants.MAIN_COMMAND_BYTE_2_GET_RANDOM_CODE:
                    // Only a reply of exactly seven bytes supplies its seventh byte as the random
                    // code; other lengths fall back to zero.
                    final byte randomCode = response.length == 7 ? response[6] : Constants.BYTE_3_DEFAULT_RESPONSE;
                    return getCommandAuth(randomCode);

                case Constants.MAIN_COMMAND_BYTE_2_AUTHORITY_AUTHENTICATION:
                // The locking-mode reply leads back to a status read, so the open decision rests
                // on the mode the lock now reports.
                case Constants.COMMAND_BYTE_2_LOCKING_MODE_SETTING_AND_CHECKING:
                    return getCommandLockStatus();

                case Constants.UPLOADING_BYTE_2_LOCK_STATUS:
                case Constants.COMMAND_BYTE_2_GET_LOCK_STATUS:
                    // getLockState yields null for frames it cannot parse, such as a status reply
                    // shorter than sixteen bytes, and that disconnects.
                    final KerongLockState state = Utility.getLockState(response, null);
                    if (state == null) {
                        return getCommandDisconnect();
                    } else if (state.getLockingMode() == ControlType.AUTOMATIC) {
                        return getCommandSetLockingMode(Constants.LOCKING_MODE_MANUAL);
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
