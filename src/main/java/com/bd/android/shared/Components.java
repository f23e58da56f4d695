/*
 * Defines single-bit flags for product components, to be combined with bitwise OR and tested with
 * AND. The two aggregate constants are unions of some of those bits.
 */
package com.bd.android.shared;

public final class Components {
    /**
     * 1984 is the sum 64+128+256+512+1024, so it leaves out ANTITHEFT_SNAP_PHOTO.
     */
    public static final int ANTITHEFT_ALL = 1984;
    public static final int ANTITHEFT_LOCATE = 64;
    public static final int ANTITHEFT_LOCK = 256;
    public static final int ANTITHEFT_SCREAM = 1024;
    public static final int ANTITHEFT_SEND_MESSAGE = 512;
    public static final int ANTITHEFT_SNAP_PHOTO = 4096;
    public static final int ANTITHEFT_WIPE = 128;
    public static final int APP_LOCK = 2048;
    public static final int APP_LOCK_SNAP_PHOTO = 8192;
    public static final int NONE = 0;
    /**
     * 16414 is the sum 2+4+8+16+16384, covering the five scan flags.
     */
    public static final int SCAN_ALL = 16414;
    public static final int SCAN_ON_ACCESS = 8;
    public static final int SCAN_ON_DEMAND = 2;
    public static final int SCAN_ON_DOWNLOAD = 16384;
    public static final int SCAN_ON_MOUNT = 4;
    public static final int SCAN_STORAGE = 16;
    public static final int WEB_SECURITY = 32;
}
