package ru.talmerio.kerong.session;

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
                // The login is normalized here because the constructor keeps it raw.
                answer = checkUser(Utility.normalizePhoneNumber(userLogin));
                break;

            default:
                answer = getCommandDisconnect();
        }
        return answer;
    }
}
