package com.lantavia.scanner;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

import com.lantavia.scanner.server.AbstractScanRequestParams;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends scan requests to a scanning service, one binding per request. A connection is known to
 * the client from the moment it is connected until its scan finishes.
 */
public class ScanClient<P extends AbstractScanRequestParams> {

    /**
     * Shared by all clients of the process, so result files of different clients never share a
     * request id.
     */
    private static final AtomicInteger sNextRequestId = new AtomicInteger(1);

    private final Context mContext;
    private final Messenger mResponseMessenger;
    private final Class<? extends Service> mServiceClass;
    private final ConcurrentHashMap<Integer, ScanServiceConnection<P>> mConnections = new ConcurrentHashMap<>();

    public ScanClient(Context context, Handler responseHandler, Class<? extends Service> serviceClass) {
        mContext = context.getApplicationContext();
        mResponseMessenger = new Messenger(responseHandler);
        mServiceClass = serviceClass;
    }

    public void startScanRequest(P params, IResponseScan callback) {
        params.requestId = sNextRequestId.getAndIncrement();
        mContext.bindService(new Intent(mContext, mServiceClass),
                new ScanServiceConnection<>(this, params, callback), Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the service to stop every request of this callback. The connection stays until the
     * service reports the stopped scan as finished.
     */
    public void stopScanRequest(IResponseScan callback) {
        for (ScanServiceConnection<P> connection : mConnections.values()) {
            if (connection.callback == callback && connection.mBound) {
                connection.stopScan();
            }
        }
    }

    public Messenger getScanResponseMessenger() {
        return mResponseMessenger;
    }

    public void registerConnection(ScanServiceConnection<P> connection) {
        mConnections.put(connection.params.requestId, connection);
    }

    /**
     * Called when the service went away: the request is dropped and its binding released.
     */
    public void clearConnection(ScanServiceConnection<P> connection) {
        if (mConnections.remove(connection.params.requestId, connection)) {
            mContext.unbindService(connection);
        }
    }

    public IResponseScan getCallbackById(int requestId) {
        ScanServiceConnection<P> connection = mConnections.get(requestId);
        return connection != null ? connection.callback : null;
    }

    public void scanFinished(int requestId) {
        ScanServiceConnection<P> connection = mConnections.remove(requestId);
        if (connection != null) {
            mContext.unbindService(connection);
        }
    }

    public ConcurrentHashMap<Integer, ScanServiceConnection<P>> getScanRequestsCloneList() {
        return new ConcurrentHashMap<>(mConnections);
    }
}
