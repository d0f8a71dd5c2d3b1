/*
 * Runs each session type through KerongLockConnector against a StandInLock set up by lock(...). It
 * checks the single ending, the command codes the lock received in order, and the settings the
 * lock holds afterwards. A null message in assertEnded is the success ending. Some tests run two
 * sessions on one lock and change or clear its fields in between, so that the second run starts
 * from a known point.
 */
package ru.talmerio.kerong.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.talmerio.example.KerongLockExample.send;

import java.util.Arrays;

import org.junit.Test;

import ru.talmerio.example.KerongLockExample.Outcome;
import ru.talmerio.kerong.enums.ControlType;
import ru.talmerio.kerong.enums.HookState;
import ru.talmerio.kerong.enums.LockMessages;
import ru.talmerio.kerong.enums.LockState;
import ru.talmerio.kerong.session.AbstractSession;
import ru.talmerio.kerong.session.SessionAddUser;
import ru.talmerio.kerong.session.SessionAddUserAndSetupLock;
import ru.talmerio.kerong.session.SessionChangeLockingMode;
import ru.talmerio.kerong.session.SessionChangeUnlockingMode;
import ru.talmerio.kerong.session.SessionCheckUser;
import ru.talmerio.kerong.session.SessionGetLockStatus;
import ru.talmerio.kerong.session.SessionOpenCloseLock;
import ru.talmerio.kerong.session.SessionOpenLock;
import ru.talmerio.kerong.session.SessionRedBatteryLevelOpenLock;
import ru.talmerio.kerong.session.SessionSetupLock;
import ru.talmerio.stubs.LockTest;

/** Each session run through KerongLockConnector against the stand-in lock. */
public class SessionsTest extends LockTest {

    /**
     * Debug off, minimum RSSI -100 and an 8000 ms search.
     */
    private static Outcome run(ru.talmerio.kerong.intefaces.ISession session) throws InterruptedException {
        return send(session, false, -100, 8000);
    }

    /**
     * Exactly one ending, with the given message; null means success.
     */
    private static void assertEnded(Outcome outcome, LockMessages message) {
        assertEquals(1, outcome.endings);
        assertEquals(message, outcome.message);
    }

    @Test
    public void openLockOpensALockedLockOnly() throws Exception {
        lock();
        // Debug is on here so the debug lines include the found-device line checked below.
        final Outcome outcome = send(new SessionOpenLock("LOCK-1", null, "1234", "79001234567", "654321", (byte) 2),
                true, -100, 8000);
        assertEnded(outcome, null);
        assertTrue(lock.unlocked);
        // The codes the lock received, in order; the second run below must give the same list
        // without 0x61.
        assertEquals(Arrays.asList(0x0F, 0x20, 0x21, 0x60, 0x61, 0x6F), commands());
        assertEquals("OPEN_CLOSE_LOCK success", outcome.state.getOpenMessage());
        assertEquals("LOCK-1", outcome.state.getDeviceName());
        assertEquals("A1:B2:C3:D4:E5:F6", outcome.state.getDeviceMacAddress());
        assertTrue(outcome.debugLines.contains("Found device: LOCK-1 | A1:B2:C3:D4:E5:F6"));

        // Cleared so that commands() lists only the next run.
        lock.received.clear();
        assertEnded(run(new SessionOpenLock("LOCK-1", null, "1234", "79001234567", "654321", (byte) 2)), null);
        // The lock is already unlocked, so this run sends five codes, leaving out 0x61, and still
        // ends in success.
        assertEquals(Arrays.asList(0x0F, 0x20, 0x21, 0x60, 0x6F), commands());
        assertTrue(lock.unlocked);
    }

    @Test
    public void sendsAPinOfThreeOrSixDigitsWhole() throws Exception {
        lock("pin=123");
        assertEnded(run(new SessionOpenLock("LOCK-1", null, "123", "79001234567", "654321", (byte) 2)), null);
        assertTrue(lock.unlocked);
        // Setting the lock's pin field directly lets the second run try a six-digit pin on the
        // same lock; unlocked is reset so the check shows a fresh opening.
        lock.pin = "123456";
        lock.unlocked = false;
        assertEnded(run(new SessionOpenLock("LOCK-1", null, "123456", "79001234567", "654321", (byte) 2)), null);
        assertTrue(lock.unlocked);
    }

    @Test
    public void findsTheLockByItsMacWhateverTheName() throws Exception {
        lock();
        // The name OTHER does not match, but the bare lowercase MAC is enough to find the lock,
        // which then reports its own name.
        final Outcome outcome = run(new SessionOpenLock("OTHER", "a1b2c3d4e5f6", "1234", "79001234567", "654321", (byte) 2));
        assertEnded(outcome, null);
        assertTrue(lock.unlocked);
        assertEquals("LOCK-1", outcome.state.getDeviceName());
    }

    @Test
    public void openCloseLockToggles() throws Exception {
        // Starts unlocked, so the toggle must lock it.
        lock("unlocked");
        assertEnded(run(new SessionOpenCloseLock("LOCK-1", null, "1234", "79001234567", "654321", (byte) 2)), null);
        assertFalse(lock.unlocked);
    }

    @Test
    public void redBatteryLevelOpenLockSetsManualLockingFirst() throws Exception {
        lock("locking=0");
        assertEnded(run(new SessionRedBatteryLevelOpenLock("LOCK-1", null, "1234", "1", "111111")), null);
        // With locking=0 the session sends 0x60, 0x64 and 0x60 again before 0x61, and leaves the
        // lock in manual locking mode.
        assertEquals(Arrays.asList(0x0F, 0x20, 0x21, 0x60, 0x64, 0x60, 0x61, 0x6F), commands());
        assertEquals(AbstractSession.LOCKING_MODE_MANUAL, lock.lockingMode);
        assertTrue(lock.unlocked);
    }

    @Test
    public void getLockStatusReadsTheStatusAndSetsTheClock() throws Exception {
        lock("battery=3100", "hook-unlocked", "locking=0", "unlocking=1");
        final Outcome outcome = run(new SessionGetLockStatus("LOCK-1", null, "1234", "79001234567", "654321", (byte) 2));
        assertEnded(outcome, null);
        assertEquals(LockState.STATE_LOCKED, outcome.state.getLockState());
        assertEquals(HookState.STATE_UNLOCKED, outcome.state.getHookState());
        assertEquals(3100, outcome.state.getBatteryVoltageLevel());
        assertEquals(ControlType.AUTOMATIC, outcome.state.getLockingMode());
        assertEquals(ControlType.MANUAL, outcome.state.getUnlockingMode());
        // The session also sets the lock's clock, kept as twelve digits.
        assertTrue(lock.clock.matches("\\d{12}"));
    }

    @Test
    public void setupLockSetsTheModes() throws Exception {
        lock();
        assertEnded(run(new SessionSetupLock("LOCK-1", null, "1234", "1", "111111", (byte) 1)), null);
        // Locking, unlocking, alarm and buzzer modes, in that order.
        assertEquals(Arrays.asList(0, 1, 1, 1),
                Arrays.asList((int) lock.lockingMode, (int) lock.unlockingMode, (int) lock.alarmMode, (int) lock.buzzerMode));
    }

    @Test
    public void changeLockingModeSetsIt() throws Exception {
        lock();
        assertEnded(run(new SessionChangeLockingMode("LOCK-1", null, "1234", "79001234567", "654321", (byte) 2,
                AbstractSession.LOCKING_MODE_AUTOMATIC)), null);
        assertEquals(AbstractSession.LOCKING_MODE_AUTOMATIC, lock.lockingMode);
    }

    @Test
    public void changeUnlockingModeSetsIt() throws Exception {
        lock();
        assertEnded(run(new SessionChangeUnlockingMode("LOCK-1", null, "1234", "79001234567", "654321", (byte) 2,
                AbstractSession.UNLOCKING_MODE_AUTOMATIC)), null);
        assertEquals(AbstractSession.UNLOCKING_MODE_AUTOMATIC, lock.unlockingMode);
    }

    @Test
    public void addUserLetsTheNewUserOpenWithTheNewPassword() throws Exception {
        lock();
        assertEnded(run(new SessionAddUser("LOCK-1", null, "1234", "1", "111111", "5551234", "424242")), null);
        // The account key is the phone number padded with zeros to twelve digits: 5551234 has
        // seven, so five zeros give 000005551234.
        assertEquals("424242", lock.accounts.get("000005551234").password);
        // The new user then opens the lock with the added password.
        assertEnded(run(new SessionOpenLock("LOCK-1", null, "1234", "5551234", "424242", (byte) 2)), null);
        assertTrue(lock.unlocked);
    }

    @Test
    public void addUserAndSetupLockAddsTheUserAndSetsTheLockUp() throws Exception {
        lock();
        assertEnded(run(new SessionAddUserAndSetupLock("LOCK-1", "1234", "1", "111111", "5551234", "424242")), null);
        // One connection carries the whole setup as eleven codes, after which the account, the
        // clock and the modes are all checked.
        assertEquals(Arrays.asList(0x0F, 0x20, 0x21, 0x62, 0x68, 0x6A, 0x64, 0x6D, 0x74, 0x75, 0x6F), commands());
        assertEquals("424242", lock.accounts.get("000005551234").password);
        assertTrue(lock.clock.matches("\\d{12}"));
        assertEquals(Arrays.asList(0, 1, 1, 1),
                Arrays.asList((int) lock.lockingMode, (int) lock.unlockingMode, (int) lock.alarmMode, (int) lock.buzzerMode));
    }

    @Test
    public void checkUserTellsAKnownUserFromAnUnknownOne() throws Exception {
        lock();
        assertEnded(run(new SessionCheckUser("LOCK-1", "1234", "1", "111111", "79001234567")), null);
        // 5550000 has no account on the lock.
        final Outcome unknown = run(new SessionCheckUser("LOCK-1", "1234", "1", "111111", "5550000"));
        assertEnded(unknown, LockMessages.LOCK_COMMUNICATION_ERROR);
        // The unknown user ends as a communication error that carries the lock's own error text,
        // with no open message set.
        assertEquals("USER_CODE_CHECKING_AND_CHANGING NO_USER_INFORMATION_IN_LOCK_SYSTEM", unknown.state.getErrorMessage());
        assertNull(unknown.state.getOpenMessage());
    }
}
