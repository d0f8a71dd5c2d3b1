package ru.talmerio.kerong.intefaces;

import ru.talmerio.kerong.enums.LockMessages;
import ru.talmerio.kerong.utility.KerongLockState;

/**
 * onGattConnectionResult gets each debug log message; onKerongLockActionState gets the session's
 * result with the full log.
 */
public interface IGattConnectionResultListener {
    void onGattConnectionResult(String message);
    void onKerongLockActionState(KerongLockState kerongLockState, LockMessages lockMessages, String fullLog);
}
