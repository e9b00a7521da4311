package com.cyderia.chipmaster;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
