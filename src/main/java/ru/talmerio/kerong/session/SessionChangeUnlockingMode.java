package ru.talmerio.kerong.session;

import ru.talmerio.kerong.utility.Constants;
import ru.talmerio.kerong.utility.Utility;

/**
 * Sequence: pin, random code, auth, then one set-unlocking-mode command. Its 0x6D reply leads to
 * disconnect.
 */
public class SessionChangeUnlockingMode extends AbstractSession {

    private final byte unlockingMode;

    public SessionChangeUnlockingMode(String lockName, String lockMac, String lockPinCode, String login, String password,byte authType, byte unlockingMode) {
        super(lockName, lockMac, lockPinCode, login, password,authType);
        this.unlockingMode = unlockingMode;
    }

    @Override
    public byte[] getCommandFirstStep() {
        return getCommandCheckLockPinCode();
    }

    @Override
    public byte[] getNextStepCommand(byte[] result) {
        // Any missing or failed reply returns null, with no disconnect command.
        if (result == null || result.length == 0 || !Utility.isCommandSuccess(result)) return null;

        // The second byte of a reply is the code of the command it answers
        byte command = result[1];
        byte[] answer;
        switch (command) {
            case Constants.MAIN_COMMAND_BYTE_2_PIN_CODE_VERIFICATION: // pin code check
                answer = getCommandRandomCode();
                break;

            case Constants.MAIN_COMMAND_BYTE_2_GET_RANDOM_CODE: // random code
                // A random code is read only from a 7-byte reply; any other length gives key 0.
                answer = getCommandAuth(result.length == 7 ? result[6] : 0);
                break;

            case Constants.MAIN_COMMAND_BYTE_2_AUTHORITY_AUTHENTICATION: // authorization
                answer = getCommandSetUnlockingMode(unlockingMode);
                break;

            default:
                answer = getCommandDisconnect();
        }
        return answer;
    }
}
