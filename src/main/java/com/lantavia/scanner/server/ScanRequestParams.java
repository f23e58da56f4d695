package com.lantavia.scanner.server;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Scan type (1 installed package, 2 file path, 3 all packages, 4 storage, 5 all, 6 list), engine
 * flags and the targets of types 1, 2 and 6.
 */
public class ScanRequestParams extends AbstractScanRequestParams {
    public int scanType;
    public int scanFlags;
    public ArrayList<String> packages;

    public ScanRequestParams(int scanType, int scanFlags, ArrayList<String> packages) {
        this.scanType = scanType;
        this.scanFlags = scanFlags;
        this.packages = packages;
    }

    /**
     * A bundle holding only "request_id" (a stop message) gives type 0 and no packages.
     */
    public ScanRequestParams(Bundle bundle) {
        this.requestId = bundle.getInt("request_id");
        this.scanType = bundle.getInt("scan_type");
        this.scanFlags = bundle.getInt("scan_flags");
        this.packages = bundle.getStringArrayList("packages");
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("request_id", requestId);
        bundle.putInt("scan_type", scanType);
        bundle.putInt("scan_flags", scanFlags);
        bundle.putStringArrayList("packages", packages);
        return bundle;
    }
}
