package com.norrelio.console;

public final class BuildConfig {
    public final static boolean DEBUG 
    		= false
    		;
}
