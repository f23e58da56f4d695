/*
 * Carries a client's legacy scan result for one request between processes. toBundle stores the
 * request id under "request_id" and the ResultInfo as a Serializable under "result", and the
 * Bundle constructor reads the same keys back.
 */
package com.lantavia.scanner.server;

import android.os.Bundle;

import com.lantavia.scanner.ResultInfo;

public class LegacyResponseParams extends AbstractScanRequestParams {
    public ResultInfo result;

    public LegacyResponseParams(int requestId, ResultInfo resultInfo) {
        this.requestId = requestId;
        this.result = resultInfo;
    }

    public LegacyResponseParams(Bundle bundle) {
        this.requestId = bundle.getInt("request_id");
        this.result = (ResultInfo) bundle.getSerializable("result");
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putInt("request_id", requestId);
        bundle.putSerializable("result", this.result);

        return bundle;
    }
}
