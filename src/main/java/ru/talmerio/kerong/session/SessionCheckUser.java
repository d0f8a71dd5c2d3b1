package ru.talmerio.kerong.session;

import ru.talmerio.kerong.utility.Constants;
import ru.talmerio.kerong.utility.Utility;

/**
 * Authenticates as admin, then sends checkUser for the given login. Its 0x6A reply leads to
 * disconnect.
 */
public class SessionCheckUser extends AbstractSession {

    private final String userLogin;

    public SessionCheckUser(String deviceName,String lockPinCode, String adminLogin, String adminPassword, String userLogin) {
        super(deviceName, null, lockPinCode, adminLogin, adminPassword, AUTH_TYPE_ADMIN);
        this.userLogin = userLogin;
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
                // The login is normalized here because the constructor keeps it raw.
                answer = checkUser(Utility.normalizePhoneNumber(userLogin));
                break;

            default:
                answer = getCommandDisconnect();
        }
        return answer;
    }
}
