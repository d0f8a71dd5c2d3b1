/*
 * Checks how a SessionOpenLock ends when the lock, the radio or the link fails, each test choosing
 * the failure through a StandInLock option passed to lock(...). failsWith runs the session and
 * lets delayed main-looper work run. It then requires a single ending with the expected message, a
 * still locked lock, no running session and closed links. Two tests check recovery instead: a
 * connection dropped with status 133 is made again, and a second session sent while one runs gets
 * no callback.
 */
package ru.talmerio.kerong.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talmerio.example.KerongLockExample.send;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.talmerio.example.KerongLockExample.Outcome;
import ru.talmerio.kerong.enums.LockMessages;
import ru.talmerio.kerong.enums.LockState;
import ru.talmerio.kerong.intefaces.IGattConnectionResultListener;
import ru.talmerio.kerong.session.SessionOpenLock;
import ru.talmerio.kerong.utility.KerongLockState;
import ru.talmerio.stubs.LockTest;
import ru.talmerio.stubs.StandInLock;

/** How a session ends when the lock or the phone fails. */
public class ConnectorErrorsTest extends LockTest {

    /**
     * Lock name LOCK-1, no MAC, pin 1234, and the login and password the default lock accepts.
     */
    private static SessionOpenLock openLock() {
        return new SessionOpenLock("LOCK-1", null, "1234", "79001234567", "654321", (byte) 2);
    }

    private Outcome failsWith(LockMessages message) throws InterruptedException {
        final Outcome outcome = send(openLock(), false, -100, 8000);
        // Ten seconds of main-looper time after send returns let any delayed callback run, so the
        // endings check also catches a late second ending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, outcome.endings);
        assertEquals(message, outcome.message);
        assertFalse(lock.unlocked);
        assertFalse(KerongLockConnector.getInstance().isSessionRunning());
        assertTrue(linksClosed());
        return outcome;
    }

    @Test
    public void aLockOutOfRangeIsNotFoundAfterTheSearchInterval() throws Exception {
        lock("absent");
        // Even a failed search delivers a state, with the lock state left undefined.
        assertEquals(LockState.STATE_UNDEFINED, failsWith(LockMessages.LOCK_NOT_FOUND).state.getLockState());
    }

    @Test
    public void aWeakSignalIsTooFarOnce() throws Exception {
        // -101 dBm is one below the -100 threshold that failsWith passes, enough to be rejected.
        lock("rssi=-101");
        failsWith(LockMessages.LOCK_IS_TO_FAR);
        // No command reached the lock.
        assertTrue(lock.received.isEmpty());
    }

    @Test
    public void aFailedScanIsAScanError() throws Exception {
        lock("scan-fails");
        failsWith(LockMessages.LOCK_SCAN_ERROR);
    }

    @Test
    public void aPhoneWithoutAnLeScannerIsAScanError() throws Exception {
        lock("airplane");
        failsWith(LockMessages.LOCK_SCAN_ERROR);
    }

    @Test
    public void aDroppedConnectionIsAScanError() throws Exception {
        lock("drop=8");
        assertEquals(LockState.STATE_UNDEFINED, failsWith(LockMessages.LOCK_SCAN_ERROR).state.getLockState());
    }

    @Test
    public void aConnectionDroppedWithStatus133IsMadeAgain() throws Exception {
        lock("drop=133");
        // A null message is the success ending; two links show that the dropped connection was
        // followed by a second one.
        assertEquals(null, send(openLock(), false, -100, 8000).message);
        assertTrue(lock.unlocked);
        assertEquals(2, lock.links.size());
        assertTrue(linksClosed());
    }

    @Test
    public void aLockWithoutTheServiceIsACommunicationError() throws Exception {
        lock("no-service");
        failsWith(LockMessages.LOCK_COMMUNICATION_ERROR);
    }

    @Test
    public void aLockThatStopsAnsweringIsEndedByTheWatchdogAfterARestart() throws Exception {
        lock("silent-after=2");
        final KerongLockConnector connector = KerongLockConnector.getInstance();
        connector.initializeLockConnector(RuntimeEnvironment.getApplication(), false, -100, 8000);
        // Finalizing right after initializing checks that send can start the connector again.
        connector.finalizeLockConnector();
        final Outcome outcome = send(openLock(), false, -100, 8000);
        assertEquals(1, outcome.endings);
        assertEquals(LockMessages.LOCK_COMMUNICATION_ERROR, outcome.message);
        // The lock receives three commands before the session ends with a communication error.
        assertEquals(3, lock.received.size());
        assertTrue(linksClosed());
    }

    @Test
    public void aSecondSessionWhileOneRunsIsIgnored() throws Exception {
        lock();
        final KerongLockConnector connector = KerongLockConnector.getInstance();
        connector.initializeLockConnector(RuntimeEnvironment.getApplication(), false, -100, 8000);
        final int[] endings = new int[2];
        connector.sendSession(openLock(), listener(endings, 0));
        // Sent while the first session runs; its listener must never be called.
        connector.sendSession(openLock(), listener(endings, 1));
        StandInLock.waitFor(() -> endings[0] > 0);
        assertEquals(1, endings[0]);
        assertEquals(0, endings[1]);
        assertTrue(lock.unlocked);
    }

    /**
     * Counts the endings of each listener in endings[index].
     */
    private static IGattConnectionResultListener listener(int[] endings, int index) {
        return new IGattConnectionResultListener() {
            @Override
            public void onGattConnectionResult(String line) {
            }

            @Override
            public void onKerongLockActionState(KerongLockState state, LockMessages message, String log) {
                endings[index]++;
            }
        };
    }
}
