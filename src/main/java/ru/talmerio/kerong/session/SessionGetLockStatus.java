package ru.talmerio.kerong.session;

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
            if (result[0] == (byte) 0xF5) {
                return getCommandDisconnect();
            } else {
                return getCommandFirstStep();
            }
        }

        // The second byte of a reply is the code of the command it answers
        byte command = result[1];
        byte[] answer;
        switch (command) {

            case 0x0F: // pin code check
                answer = getCommandRandomCode();
                break;

            case 0x20: // random code
                answer = getCommandAuth(result.length == 7 ? result[6] : 0);
                break;

            case 0x21: // authorization
                // The lock time is set before every status query.
                answer = getCommandSetLockTime();
                break;

            case 0x62: // set lock time
                answer = getCommandLockStatus();
                break;

            default:
                answer = getCommandDisconnect();
        }
        return answer;
    }
}
