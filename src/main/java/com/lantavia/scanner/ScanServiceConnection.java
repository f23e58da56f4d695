/*
 * Binds one scan request to the scanning service. Once connected, it sends a start message (what
 * 1) carrying the request parameters and a reply messenger, then registers itself with the
 * ScanClient; stopScan sends a stop message (what 2) for the same request id. The client clears
 * the connection when the service disconnects.
 */
package com.lantavia.scanner;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.server.AbstractScanRequestParams;

public class ScanServiceConnection<P extends AbstractScanRequestParams> implements ServiceConnection {
    boolean mBound;
    Messenger mMessenger;
    ScanClient mClient;

    public P params;
    public IResponseScan callback;

    public ScanServiceConnection(ScanClient client, P p, IResponseScan callback) {
        mClient = client;
        params = p;
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        mMessenger = new Messenger(service);
        mBound = true;

        // start scan request
        Message msg = Message.obtain(null, 1, 0, 0);
        // replyTo routes the service's progress and result messages back to the client's response
        // messenger.
        msg.replyTo = mClient.getScanResponseMessenger();
        msg.setData(params.toBundle());

        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            if (BDUtils.isVerboseLoggingEnabled())
                e.printStackTrace();
        }

        mClient.registerConnection(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        mBound = false;
        mMessenger = null;
        BDUtils.logToFirebase(Scanner.getInstance().getCrashReporter(), String.format("Service disconnected for %d", params.requestId));
        mClient.clearConnection(this);
    }

    public void stopScan() {
        // stop scan request
        Message msg = Message.obtain(null, 2, 0, 0);
        Bundle data = new Bundle();
        data.putInt("request_id", params.requestId);
        msg.setData(data);
        try {
            // mMessenger is set only between onServiceConnected and onServiceDisconnected, so
            // stopScan depends on an active connection.
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
