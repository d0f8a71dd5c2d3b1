package ru.talmerio.kerong.session;

import ru.talmerio.kerong.utility.Constants;
import ru.talmerio.kerong.utility.Utility;

/**
 * Sequence: pin, random code, auth, time sync, status query. The 0x60 reply leads to disconnect.
 */
public class SessionGetLockStatus extends AbstractSession {

    public SessionGetLockStatus(String lockName, String lockMac, String lockPinCode, String login, String password, byte authType) {
        super(lockName, lockMac, lockPinCode, login, password, authType);
    }

    @Override
    public byte[] getCommandFirstStep() {
        return getCommandCheckLockPinCode();
    }

    @Override
    public byte[] getNextStepCommand(byte[] result) {
        if (result == null || result.length == 0) return null;

        // A failed framed 0xF5 reply disconnects. Any other failed data restarts from the pin
        // check.
        if (!Utility.isCommandSuccess(result)) {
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
                // The lock time is set before every status query.
                answer = getCommandSetLockTime();
                break;

            case Constants.COMMAND_BYTE_2_TIME_SETTINGS: // set lock time
                answer = getCommandLockStatus();
                break;

            default:
                answer = getCommandDisconnect();
        }
        return answer;
    }
}
