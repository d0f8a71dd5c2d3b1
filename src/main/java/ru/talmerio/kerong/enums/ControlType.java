package ru.talmerio.kerong.enums;

/**
 * Two control modes; nothing in these files switches on them.
 */
public enum ControlType {
    AUTOMATIC,
    MANUAL
}
