package com.lantavia.scanner.server;

import android.os.Bundle;

/**
 * Parameters that travel between the scanner client and the scanning services in a bundle. Every
 * bundle carries "request_id".
 */
public abstract class AbstractScanRequestParams {
    public int requestId;

    public abstract Bundle toBundle();
}
