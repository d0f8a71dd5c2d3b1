package ru.talmerio.kerong.intefaces;

import ru.talmerio.kerong.enums.LockMessages;
import ru.talmerio.kerong.utility.KerongLockState;

/**
 * Callbacks carry the lock's device name so one listener can serve several locks.
 */
public interface IGattConnectionResultListener {
    void onGattConnectionResult(String deviceName);
    void onKerongLockActionState(KerongLockState kerongLockState, LockMessages lockMessages, String deviceName);
}
