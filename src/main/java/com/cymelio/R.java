package com.cymelio;

public final class R {
    private R() {}
}
