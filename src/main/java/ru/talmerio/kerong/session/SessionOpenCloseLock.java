package ru.talmerio.kerong.session;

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
                answer = getCommandLockStatus();
                break;

            case 0x60: // lock status
            // -128 is the signed byte 0x80; a reply with that code also triggers the open/close
            // command.
            case -128:
                answer = getCommandOpenCloseLock();
                break;

            default:
                answer = getCommandDisconnect();
        }
        return answer;
    }
}
