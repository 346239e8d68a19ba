package com.qualatec.nciyuan.hd;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
