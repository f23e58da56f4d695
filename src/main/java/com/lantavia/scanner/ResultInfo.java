package com.lantavia.scanner;

import java.io.Serializable;

/**
 * Result for one scanned package or file. Serializable because it travels in bundles and intent
 * extras; plain public fields so Gson can write and read it.
 * result: 0 clean, 1 malware, 2 aggressive adware, 4 adware, 8 PUA, negative values are errors.
 */
public class ResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int result;

    /** Package name, or the absolute path of a scanned file. */
    public String sPackage;

    public String sPath;

    public String sThreatName;

    public String md5;

    /** Set when the sample should be sent for upload. */
    public boolean snd;

    public String bundleId;
}
