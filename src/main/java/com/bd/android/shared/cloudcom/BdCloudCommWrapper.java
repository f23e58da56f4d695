/*
 * Sends JSON-RPC style POST bodies over HttpsURLConnection to a list of servers and wraps each
 * outcome in a BdCloudCommResponse. request tries the servers given to setServers in order and
 * stops at the first HTTP 200. ask handles one server: it first consults CircuitBreaker, which may
 * replay a stored response instead of using the network, then sends the message once, or up to
 * four times with retries on, and reports each success or failure back to CircuitBreaker by
 * service and JSON-RPC method. A failure comes back as a response whose body is {"error": message}
 * and whose code is the HTTP status or a negative value. sendPlainHttpPostRequest is a separate
 * empty-body POST through OkHttp.
 */
package com.bd.android.shared.cloudcom;

import android.text.TextUtils;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.cloudguardian.CircuitBreaker;
import com.bd.android.shared.cloudguardian.IsServiceAliveResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

class BdCloudCommWrapper {
    private static final String TAG = BdCloudCommWrapper.class.getSimpleName();
    static final int DEFAULT_MAX_RETRIES = 0;

    /**
     * With retries on, ask makes MAX_RETRIES + 1 = 4 attempts; with DEFAULT_MAX_RETRIES it makes
     * 1.
     */
    static final int MAX_RETRIES = 3;
    /**
     * Soft cap on how much of an error body is kept as the error message.
     */
    private static final int MAX_ERR_BUFF_READ = 1024;

    private static final int BUFF_SIZE = 4096;

    /**
     * Shared counter giving each request a number that is used only to match up its log lines.
     */
    private static int reqIndex = 0;

    private CopyOnWriteArrayList<String> mServers;
    private int lTimeout = 30000;
    private boolean mUseRetries = false;
    private String mClientID = BdCloudComm.getNimbusClientId();

    /**
     * Both ids are read once, when the wrapper is built, so BdCloudCommSettings must already be
     * initialized by then.
     */
    private String mNimbusUUID = BdCloudCommSettings.getInstance().getNimbusUUID();

    public BdCloudCommWrapper() {}

    /**
     * Default timeout is 30 seconds
     *
     * @param millis
     *            The number of milliseconds to wait
     */
    public void setCommTimeout(long millis) {
        // Used as both the connect timeout and the read timeout on every attempt.
        lTimeout = (int) millis;
    }


    /**
     * Perform the request. Send the given message to the given service and make the request to the
     * configured servers
     *
     * @param service
     * @param msg
     * @param contentType
     *            the contentType of the request
     * @return The answer received from the server
     */
    public BdCloudCommResponse request(final String service, String msg, String contentType) {
        int reqIndex_ = reqIndex++;
        BdCloudCommResponse ret = null;
        BDUtils.logDebugDebug("DISPATCH", "Request in BdCloudCommWrapper...");
        BDUtils.logDebugDebug("DISPATCH", " Dispatched request, mServers = " + mServers);
        // get server answer
        for (String server : mServers) {
            BDUtils.logDebugDebug("DISPATCH", " Making request on " + server + " ..." );
            ret = ask(reqIndex_, server, service, msg, contentType);
            if (ret.getHttpResponseCode() == 200) {
                break;
            }
        }
        // check for errors
        if (ret == null) {
            NullPointerException exc = new NullPointerException("Service : " + service + ", request response is null");
            BdCloudComm.report(exc);
        }
        return ret;
    }

    /**
     * Perform the request. Send the given message to the given service and make the request to the
     * configured servers
     *
     * @param service
     * @param msg
     * @return The answer received from the server
     */
    public BdCloudCommResponse request(String service, String msg) {
        return request(service, msg, "application/json");
    }

    /**
     * Makes the request to the given server for the given service containing the given message
     *
     * @param serverBase
     *            The server to query (hostname/ip)
     * @param service
     *            The service name eg: hiperion
     * @param msg
     *            The message, as a string
     * @return The server answer
     */
    private BdCloudCommResponse ask(final int reqIndex_, String serverBase, String service, String msg, String contentType) {
    	// The JSON-RPC method name lets CircuitBreaker track health per method within a service.
    	String methodFrom = getMethodFrom(msg);

        // While the circuit breaker reports the service as down, answer with the last known response
        if (service != null) {

            IsServiceAliveResponse res = CircuitBreaker.getInstance().isServiceAlive(service, methodFrom);

            // A service marked down without a complete stored code/text pair falls through to a
            // normal network call.
            if (!res.isServiceAlive()) {
                kotlin.Pair<Integer, String> lastResponse = res.getLastResponse();
                if(lastResponse != null && lastResponse.getSecond() != null && lastResponse.getFirst() != null) {
                     String respString = (String) lastResponse.getSecond();
                    BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, new StringBuilder("answer for (").append(reqIndex_).
                            append("); --").append("blocked by cloud guardian with last response--").
                            append(" :").append(respString).toString());
                    return new BdCloudCommResponse((Integer) lastResponse.getFirst(), respString);
                }
            }
        }

        String livingServerAnswer = "";

        // get server address
        String target = CloudCommUtils.createServiceURL(serverBase, service);

        // just send the request to the server
        BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, "making POST request (" + reqIndex_ + ") to: " + target + " \n with payload: " + msg);

        String errMsg = "";
        int tries = mUseRetries ? MAX_RETRIES : DEFAULT_MAX_RETRIES;
        int responseCode = -1;

        // The post-decrement test runs the body tries + 1 times: a starting value of 0 gives one
        // attempt and ends at -1, and 3 gives four attempts.
        while (tries-- >= 0) {

            BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, new StringBuilder().
                    append("attempt #").
                    append(mUseRetries ? MAX_RETRIES - tries : DEFAULT_MAX_RETRIES - tries).
                    append(" for query(").
                    append(reqIndex_).
                    append(")").toString());


            // get the connection
            HttpsURLConnection conn = getConnection(target);
            // A null connection still uses up an attempt.
            if (conn == null) {
                errMsg = "UNKNOWN error while getting HTTP url connection";
                continue;
            }

            // instruct that we send and we are waiting for response
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Headers are set on every attempt because each attempt opens a new connection.
            if (mClientID != null) {
                conn.setRequestProperty("X-Nimbus-ClientId", mClientID);
            }
            if (mNimbusUUID != null) {
                conn.setRequestProperty("X-Nimbus-UUID", mNimbusUUID);
            }
            conn.setRequestProperty("Content-type", contentType);

            String userAgent = CloudCommUtils.buildUserAgentHeader(BdCloudCommSettings.getInstance().getContext());
            if (userAgent != null){
                conn.setRequestProperty("User-Agent", userAgent);
            }

            conn.setConnectTimeout(lTimeout);
            conn.setReadTimeout(lTimeout);
            if (BDUtils.isVerboseLoggingEnabled()) {
                BDUtils.logDebugDebug(TAG, "===========Request Headers============");
                Map<String, List<String>> headers = conn.getRequestProperties();
                for (String headerName : headers.keySet()) {
                    List<String> headerValues = headers.get(headerName);
                    BDUtils.logDebugDebug(TAG, headerName + " : " + TextUtils.join(",", headerValues));
                }
                BDUtils.logDebugDebug(TAG, "======================================");
            }

            // send the actual question
            try {
                OutputStream out = conn.getOutputStream();
                out.write(msg.getBytes());
                out.close();
            } catch (SSLHandshakeException e) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                errMsg = "ssl handshake exception";
                continue;
            } catch (UnknownHostException e) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                errMsg = "unable to resolve host";
                // -102 marks a DNS failure and keeps it out of the circuit breaker below. The
                // errMsg and responseCode left by the last failed attempt are what the caller
                // sees.
                responseCode = -102;
                continue;
            } catch (IOException e) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                errMsg = "IO exception when writing to server";
                conn.disconnect();
                continue;
            }

            // wait for answer from server
            try {
                // This call completes the exchange and reads the status line.
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                BDUtils.logDebugError(TAG, Log.getStackTraceString(e));

                errMsg = "IO exception when getting HTTP response code";
                conn.disconnect();
                continue;
            }

            // server answer buffer
            byte buffer[] = new byte[BUFF_SIZE];
            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedInputStream input;
                try {
                    input = new BufferedInputStream(conn.getInputStream());
                } catch (IOException e) {
                    BDUtils.logDebugError(TAG, Log.getStackTraceString(e));

                    errMsg = "IO exception when getting URL input stream";
                    continue;
                }
                ByteArrayOutputStream byteBuffOutput = new ByteArrayOutputStream();
                int l;
                try {
                    while ((l = input.read(buffer, 0, buffer.length)) != -1) {
                        byteBuffOutput.write(buffer, 0, l);
                    }
                    input.close();
                    byteBuffOutput.close();
                    conn.disconnect();
                    // The bytes are decoded as UTF-8 only after all of them are collected, so a
                    // multi-byte character split across two 4096-byte reads stays intact.
                    livingServerAnswer = new String(byteBuffOutput.toByteArray(), "UTF-8");

                    BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, "server answer for (" + reqIndex_ + "): " + livingServerAnswer);
                    // Building the response can post an InvalidCredentials event from its
                    // constructor.
                    BdCloudCommResponse response = new BdCloudCommResponse(responseCode, livingServerAnswer);

                    if (service != null){
                        // JSON-RPC error responses go to the error counter, the rest to the success counter
                        if( response.getErrorResponse() != null ) {
                            // The reply text and its JSON-RPC code are passed along; the HTTP
                            // status slot is null here.
                            CircuitBreaker.getInstance().addErrorEvent(service, methodFrom, DateTime.now().getMillis(), livingServerAnswer,
                                    response.getErrorCodeFromJsonRPC(),null);
                        } else {
                            CircuitBreaker.getInstance().addSuccessEvent(service, methodFrom, DateTime.now().getMillis());
                        }
                    }

                    return response;
                } catch (IOException e) {
                    errMsg = "IO exception while reading server response";
                    conn.disconnect();
                    continue;
                }
            } else {
                // error => stop reading once MAX_ERR_BUFF_READ bytes have been read
                InputStream input;
                // Non-200 status: the error body becomes errMsg and the loop goes on to the next
                // attempt, if there is one.
                input = new BufferedInputStream(conn.getErrorStream());
                ByteArrayOutputStream byteBuffOutput = new ByteArrayOutputStream();
                int l;
                int readBytes = 0;
                try {
                    // The cap is tested before each read is kept, so a first chunk is kept whole:
                    // a 3000-byte body that arrives in one read is kept entirely.
                    while ((l = input.read(buffer, 0, buffer.length)) != -1 && readBytes < MAX_ERR_BUFF_READ) {
                        readBytes += l;
                        byteBuffOutput.write(buffer, 0, l);
                    }
                    input.close();
                    byteBuffOutput.close();
                    errMsg = new String(byteBuffOutput.toByteArray(), "UTF-8").trim();
                } catch (IOException e) {
                    errMsg = "error while reading http status line";
                    continue;
                }
            }
        }

        // Reached only when every attempt failed. errMsg comes from the last attempt, and
        // responseCode stays -1 when no status was ever read.
        JSONObject result = new JSONObject();
        try {
            result.put("error", errMsg);
        } catch (JSONException e) {
        }
        // The HTTP status, or -1, is recorded in place of a JSON-RPC code.
        if (service != null && responseCode != -102) {
            CircuitBreaker.getInstance().addErrorEvent(service, methodFrom, DateTime.now().getMillis(), errMsg,null,responseCode);
        }

        // getErrorResponse parses this {"error":"..."} body further only when the message is
        // itself JSON text.
        return new BdCloudCommResponse(responseCode, result.toString());
    }

    /**
     * Returns null on a malformed URL or a failure to open. Nothing is sent until the streams or
     * the response code are used.
     */
    private HttpsURLConnection getConnection(String target) {
        URL url;
        try {
            url = new URL(target);
            return (HttpsURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
            return null;
        } catch (IOException e) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * @param msg The json-rpc message.
     * @return The String method or an empty String if method is not recognized
     */
    private String getMethodFrom(String msg) {
        if(TextUtils.isEmpty(msg))
            return "";
    	// Captures the value of the first "method" key in the raw text; for example,
    	// {"method":"getStatus","params":{}} gives "getStatus". A value with characters outside
    	// the class does not match and gives "".
    	Pattern p = Pattern.compile("\"method\"\\s*:\\s*\"([a-zA-Z0-9-_]*)\".*");
    	Matcher m = p.matcher(msg);
    	if(m.find() && m.groupCount() > 0){
    		return m.group(1);
    	}
    	return "";
    }

    public BdCloudCommResponse sendPlainHttpPostRequest(String url, Map<String, String> headersMap) {
        // Posts an empty body with the given headers and skips null header values. -109 with empty
        // text is returned when the call throws IOException before giving a status.
        OkHttpClient client = new OkHttpClient();
        byte[] requestBody = new byte[]{};
        Headers.Builder headers = new Headers.Builder();
        for (String headerName : headersMap.keySet()){
            String headerValue = headersMap.get(headerName);
            if (headerValue != null){
                headers.add(headerName, headerValue);
            }
        }
        Request request = new Request.Builder().
                url(url).
                method("POST", RequestBody.create(requestBody)).
                headers(headers.build()).
                build();
        Call call = client.newCall(request);
        int responseCode = -109;
        String responseText = "";
        BDUtils.logDebugDebug(TAG, "Making post request to " + url + "with headers " + headers.build());

        try {
            Response response = call.execute();
            responseCode = response.code();
            responseText = response.body().string();
        } catch (IOException e) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(e));

        }
        return new BdCloudCommResponse(responseCode, responseText);

    }

    /**
     * Replaces the list contents but keeps the same list instance.
     */
    public void setServers(List<String> servers) {
        if (mServers == null) {
            mServers = new CopyOnWriteArrayList<String>();
        } else {
            mServers.clear();
        }
        mServers.addAll(servers);
    }

    public void setUseRetries(boolean b) {
        mUseRetries = b;
    }
}
