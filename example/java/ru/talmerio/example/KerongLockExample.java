/*
 * Builds one lock session by reflection from text arguments, runs it through the
 * KerongLockConnector singleton and prints how it ended. The run test reads the locker.args
 * property and turns the leading arguments into the session's constructor arguments. It turns the
 * rest into connector settings or StandInLock options, then installs the lock and calls send. send
 * fills an Outcome from the listener's callbacks and blocks until the first ending; the tests
 * reuse send and Outcome directly.
 */
package ru.talmerio.example;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talmerio.kerong.connector.KerongLockConnector;
import ru.talmerio.kerong.enums.LockMessages;
import ru.talmerio.kerong.intefaces.IGattConnectionResultListener;
import ru.talmerio.kerong.intefaces.ISession;
import ru.talmerio.kerong.utility.KerongLockState;
import ru.talmerio.stubs.LockerApp;
import ru.talmerio.stubs.StandInLock;

/**
 * EXAMPLE of the lock library ru.talmerio.kerong, run under Robolectric against the stand-in lock:
 * runs one session, chosen by its class name, through KerongLockConnector and prints the final
 * onKerongLockActionState, the debug lines and the lock's settings afterwards.
 * Arguments: the session's class name, its constructor's arguments in order ("-" for null), then
 * "debug", "min-rssi=DBM" (-100), "search=MILLIS" (8000) and lock options (StandInLock.option).
 */
@RunWith(RobolectricTestRunner.class)
public class KerongLockExample {

    /** What one session ended with. */
    public static class Outcome {
        /**
         * Each line passed to onGattConnectionResult, trimmed, in arrival order.
         */
        public final List<String> debugLines = new ArrayList<>();
        /**
         * state and message hold the latest onKerongLockActionState values and stay null until one
         * arrives.
         */
        public KerongLockState state;
        public LockMessages message;
        /**
         * Counts onKerongLockActionState calls; the tests expect exactly one per session.
         */
        public int endings;
    }

    public static void main(String[] args) {
        LockerApp.runUnderRobolectric(KerongLockExample.class, args);
    }

    /** Initializes the connector, sends the session and waits for the session's end. */
    public static Outcome send(ISession session, boolean debug, int minRssi, long searchMillis)
            throws InterruptedException {
        // The connector is initialized again before every session, with the Robolectric
        // application as its Context, so each call applies its own debug, RSSI and search
        // settings.
        final KerongLockConnector connector = KerongLockConnector.getInstance();
        connector.initializeLockConnector(RuntimeEnvironment.getApplication(), debug, minRssi, searchMillis);
        final Outcome outcome = new Outcome();
        connector.sendSession(session, new IGattConnectionResultListener() {
            @Override
            public void onGattConnectionResult(String line) {
                outcome.debugLines.add(line.trim());
            }

            @Override
            public void onKerongLockActionState(KerongLockState state, LockMessages message, String log) {
                outcome.state = state;
                outcome.message = message;
                outcome.endings++;
            }
        });
        // Blocks until the listener has recorded an ending; the result of waitFor is not used
        // here, so callers check endings themselves.
        StandInLock.waitFor(() -> outcome.endings > 0);
        return outcome;
    }

    /** A session of ru.talmerio.kerong.session from its class name and constructor arguments. */
    public static ISession session(String name, List<String> args) throws Exception {
        // Only the first entry of getConstructors() is used, and each parameter takes the argument
        // at its own position.
        final Constructor<?> constructor = Class.forName("ru.talmerio.kerong.session." + name).getConstructors()[0];
        final Class<?>[] types = constructor.getParameterTypes();
        final Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            final String arg = args.get(i);
            // byte parameters go through Byte.parseByte, any other gets the text, with "-" meaning
            // null: LOCK-1, -, 1234, 79001234567, 654321, 2 give SessionOpenLock("LOCK-1", null,
            // "1234", "79001234567", "654321", (byte) 2); too few arguments make args.get throw.
            values[i] = types[i] == byte.class ? (Object) Byte.parseByte(arg) : ("-".equals(arg) ? null : arg);
        }
        return (ISession) constructor.newInstance(values);
    }

    @Test
    public void run() throws Exception {
        // Arguments are separated by newlines; an unset property gives one empty name, for which
        // Class.forName fails.
        final List<String> args = Arrays.asList(System.getProperty("locker.args", "").split("\n"));
        final ISession session = session(args.get(0), args.subList(1, args.size()));
        // The same constructor's parameter count tells where the options begin: with six
        // parameters they start at index 7.
        final int count = session.getClass().getConstructors()[0].getParameterCount();
        final StandInLock lock = new StandInLock();
        boolean debug = false;
        int minRssi = -100;
        long search = 8000;
        for (String option : args.subList(1 + count, args.size())) {
            if (option.equals("debug")) {
                debug = true;
            } else if (option.startsWith("min-rssi=")) {
                // 9 and 7 are the lengths of the prefixes "min-rssi=" and "search=".
                minRssi = Integer.parseInt(option.substring(9));
            } else if (option.startsWith("search=")) {
                search = Long.parseLong(option.substring(7));
            } else if (!lock.option(option)) {
                throw new IllegalArgumentException("unknown option: " + option);
            }
        }
        // Every option reaches the lock before it is installed, and it is installed before the
        // session is sent.
        lock.install();
        final Outcome outcome = send(session, debug, minRssi, search);
        for (String line : outcome.debugLines) {
            System.out.println("debug: " + line);
        }
        final KerongLockState state = outcome.state;
        System.out.println("sessions ended: " + outcome.endings + ", message: " + outcome.message);
        if (state == null) {
            System.out.println("state: none");
        } else {
            System.out.println("state: lock " + state.getLockState() + ", hook " + state.getHookState()
                    + ", battery " + state.getBatteryVoltageLevel() + ", locking mode " + state.getLockingMode()
                    + ", unlocking mode " + state.getUnlockingMode());
            System.out.println("open message: " + state.getOpenMessage() + ", error message: " + state.getErrorMessage());
            System.out.println("device: " + state.getDeviceName() + " " + state.getDeviceMacAddress());
        }
        System.out.println(lock.describe());
    }
}
