package ru.talmerio.kerong.enums;

/**
 * Same constants as HookState, kept as a distinct type.
 */
public enum LockState {
    STATE_LOCKED,
    STATE_UNLOCKED,
    STATE_UNDEFINED
}
