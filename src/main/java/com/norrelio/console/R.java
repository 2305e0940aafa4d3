package com.norrelio.console;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
    	public static final int mainLayout=0x7f060000;
    }
    public static final class layout {
    	public static final int autorecover=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class raw {
    	public static final int keystore=0x7f040000;
    	public static final int realm_properties=0x7f040001;
    	public static final int webdefault=0x7f040002;
    }
    public static final class string {
    	public static final int app_name=0x7f050000;
    	public static final int autorecoverer_name=0x7f050001;
    }
}
