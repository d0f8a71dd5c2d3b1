package ru.talmerio.kerong.session;

import ru.talmerio.kerong.utility.Constants;
import ru.talmerio.kerong.utility.Utility;

/**
 * Sequence: pin, random code, auth, then one set-locking-mode command. Its 0x64 reply falls to
 * disconnect.
 */
public class SessionChangeLockingMode extends AbstractSession {

    private final byte lockingMode;

    public SessionChangeLockingMode(String lockName, String lockMac, String lockPinCode, String login, String password,byte authType, byte lockingMode) {
        super(lockName, lockMac, lockPinCode, login, password,authType);
        this.lockingMode = lockingMode;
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
                answer = getCommandSetLockingMode(lockingMode);
                break;

            default:
                answer = getCommandDisconnect();
        }
        return answer;
    }
}
