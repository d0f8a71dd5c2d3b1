package ru.talmerio.kerong.enums;

/**
 * Same three constants as LockState, but a separate type, so values do not convert between them.
 */
public enum HookState {
    STATE_LOCKED,
    STATE_UNLOCKED,
    STATE_UNDEFINED
}
