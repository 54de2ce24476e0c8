package com.tencent.FileManager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
