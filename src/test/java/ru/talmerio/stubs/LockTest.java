package ru.talmerio.stubs;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ru.talmerio.kerong.connector.KerongLockConnector;

/** Each test gets a new connector and a stand-in lock with an admin (1) and a user account. */
@RunWith(RobolectricTestRunner.class)
public abstract class LockTest {
    protected StandInLock lock;

    @Before
    public void newConnector() {
        ReflectionHelpers.setStaticField(KerongLockConnector.class, "instance", null);
    }

    @After
    public void stopConnector() {
        KerongLockConnector.getInstance().finalizeLockConnector();
    }

    protected StandInLock lock(String... options) {
        lock = new StandInLock();
        lock.option("account=1:111111:1");
        lock.option("account=79001234567:654321:2");
        for (String option : options) {
            lock.option(option);
        }
        return lock.install();
    }

    /** True when every GATT link that the phone made to the lock is closed. */
    protected boolean linksClosed() {
        return lock.openLinks() == 0;
    }

    /** The command codes that the lock received, in order. */
    protected List<Integer> commands() {
        final List<Integer> codes = new ArrayList<>();
        for (byte[] frame : lock.received) {
            codes.add(frame[1] & 0xFF);
        }
        return codes;
    }
}
