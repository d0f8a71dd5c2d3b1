package ru.talmerio.kerong.enums;

/**
 * Failure reasons passed with a lock action to IGattConnectionResultListener.
 */
public enum LockMessages {
    LOCK_NOT_FOUND,
    LOCK_IS_TO_FAR,
    LOCK_SCAN_ERROR,
    LOCK_COMMUNICATION_ERROR
}
