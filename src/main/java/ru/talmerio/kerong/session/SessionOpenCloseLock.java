package ru.talmerio.kerong.session;

import ru.talmerio.kerong.utility.Constants;
import ru.talmerio.kerong.utility.Utility;

/**
 * Sequence: pin, random code, auth, status, then toggle. The 0x61 reply leads to disconnect.
 */
public class SessionOpenCloseLock extends AbstractSession {

    public SessionOpenCloseLock(String lockName, String lockMac, String lockPinCode, String login, String password, byte authType) {
        super(lockName, lockMac, lockPinCode, login, password, authType);
    }

    @Override
    public byte[] getCommandFirstStep() {
        return getCommandCheckLockPinCode();
    }

    @Override
    public byte[] getNextStepCommand(byte[] result) {
        // Unlike the other sessions, a missing or empty reply sends a disconnect instead of
        // returning null.
        if (result == null || result.length == 0) return getCommandDisconnect();

        if (!Utility.isCommandSuccess(result)) {
            // A failed framed 0xF5 reply disconnects. Any other failed data restarts from the pin
            // check.
            if (result[0] == Constants.BYTE_1_DATA_HEAD) {
                return getCommandDisconnect();
            } else {
                return getCommandFirstStep();
            }
        }

        // The second byte of a reply is the code of the command it answers
        byte command = result[1];
        byte[] answer;
        switch (command) {
            case Constants.MAIN_COMMAND_BYTE_2_PIN_CODE_VERIFICATION: // pin code check
                answer = getCommandRandomCode();
                break;

            case Constants.MAIN_COMMAND_BYTE_2_GET_RANDOM_CODE: // random code
                answer = getCommandAuth(result.length == 7 ? result[6] : 0);
                break;

            case Constants.MAIN_COMMAND_BYTE_2_AUTHORITY_AUTHENTICATION: // authorization
                answer = getCommandLockStatus();
                break;

            case Constants.COMMAND_BYTE_2_GET_LOCK_STATUS: // lock status
            // A lock status upload also triggers the open/close command.
            case Constants.UPLOADING_BYTE_2_LOCK_STATUS:
                answer = getCommandOpenCloseLock();
                break;

            default:
                answer = getCommandDisconnect();
        }
        return answer;
    }
}
