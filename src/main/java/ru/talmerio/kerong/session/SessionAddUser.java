package ru.talmerio.kerong.session;

import java.nio.charset.StandardCharsets;

import ru.talmerio.kerong.utility.Constants;
import ru.talmerio.kerong.utility.Utility;

/**
 * Sequence: pin check, random code, admin auth, add user, then replace the temporary password the
 * lock issued.
 */
@SuppressWarnings("unused")
public class SessionAddUser extends AbstractSession {

    private final String newUserLogin;
    private final String newUserPassword;
    private String temporaryUserPassword;


    public SessionAddUser(String lockName, String lockMac, String lockPinCode, String login, String password, String newUserLogin, String newUserPassword) {
        super(lockName, lockMac, lockPinCode, login, password, AUTH_TYPE_ADMIN);
        this.newUserLogin = Utility.normalizePhoneNumber(newUserLogin);
        this.newUserPassword = newUserPassword;
    }

    @Override
    public byte[] getCommandFirstStep() {
        return getCommandCheckLockPinCode();
    }

    @Override
    public byte[] getNextStepCommand(byte[] result) {
        // Any missing or failed reply ends the sequence with null; nothing is retried.
        if (result == null || result.length == 0 || !Utility.isCommandSuccess(result)) return null;

        // The second byte of a reply is the code of the command it answers
        byte command = result[1];
        byte[] answer;
        switch (command) {
            case Constants.MAIN_COMMAND_BYTE_2_PIN_CODE_VERIFICATION: // pin code check
                answer = getCommandRandomCode();
                break;

            case Constants.MAIN_COMMAND_BYTE_2_GET_RANDOM_CODE: // random code
                // The random code is taken only from a 7-byte reply; any other length keys the
                // auth command with 0.
                answer = getCommandAuth(result.length == 7 ? result[6] : 0);
                break;

            case Constants.MAIN_COMMAND_BYTE_2_AUTHORITY_AUTHENTICATION: // authorization
                answer = getCommandAddUser(newUserLogin);
                break;

            case Constants.COMMAND_BYTE_2_USER_CODE_APPLICATION: // add user, ends with the temporary password
                // The temporary password is taken as the last 6 characters of the reply decoded as
                // UTF-8.
                String password = new String(result, StandardCharsets.UTF_8);
                if (password.length() >= 6) {
                    temporaryUserPassword = password.substring(password.length() - 6);
                }
                // If the reply was under 6 characters, the temporary password stays unset, and
                // getCommandChangeUserPassword then returns null.
                answer = getCommandChangeUserPassword(newUserLogin, temporaryUserPassword, newUserPassword);
                break;

            default:
                answer = getCommandDisconnect();
        }
        return answer;
    }
}
