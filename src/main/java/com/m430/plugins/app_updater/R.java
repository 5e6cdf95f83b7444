package com.m430.plugins.app_updater;

public final class R {
    private R() {
        // Prevent instantiation
    }
}
