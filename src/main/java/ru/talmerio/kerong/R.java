package ru.talmerio.kerong;

public final class R {
    private R() {
    }
}
