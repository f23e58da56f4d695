/*
 * Wraps the HTTP status code and raw response text of one cloud call, and parses that text on
 * demand into JSON views: the whole object, its result object or array, a top-level array, or its
 * error object. Each getter parses the stored text again and returns null when the text is missing
 * or is not the expected JSON, logging the parse failure. The error accessors all build on
 * getErrorResponse. The constructor uses it too, so creating a response can post an
 * InvalidCredentials event on the default EventBus.
 */
package com.bd.android.shared.cloudcom;

import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.eventbus.Events;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BdCloudCommResponse {
    private static final String JKEY_CODE = "code";
    private static final String JKEY_DATA = "data";
    private static final String JKEY_MESSAGE = "message";
    private static final String JKEY_REASON = "reason";
    /**
     * Error code inside the error object that makes the constructor announce invalid credentials.
     */
    public static final int WRONG_CREDENTIALS_CODE = 32004;
    private String tag = "cloudcomm";
    private int mHttpResultCode;
    private String mJsonResponse;


    public BdCloudCommResponse(int code, String json) {
        mHttpResultCode = code;
        mJsonResponse = json;
        JSONObject errorResp = getErrorResponse();
        // For {"error":{"code":32004,"data":{"reason":"x"}}} the event carries "x". Without a data
        // object the reason stays null, and with data but no reason optString gives an empty
        // string.
        if (errorResp != null &&  errorResp.optInt(JKEY_CODE) == WRONG_CREDENTIALS_CODE) {
            JSONObject data = errorResp.optJSONObject(JKEY_DATA);
            String reason = null;
            if(data != null)
                reason = data.optString(JKEY_REASON);
            EventBus.getDefault().post(new Events.InvalidCredentials(reason));
            BDUtils.logDebugError("EVENTBUS", "BDCloudCommResponse posted an Invalid Credentials event");
        }
    }

    /**
     * A code inside error.data overrides error.code, and a result of 0 or no error object at all
     * maps to -101. For example, {"error":{"code":-32000,"data":{"code":1004}}} gives 1004, and
     * {"error":{}} gives -101.
     */
    public int getErrorCodeFromJsonRPC() {
        JSONObject errorResp = getErrorResponse();
        if (errorResp != null) {
            int code = errorResp.optInt(JKEY_CODE);
            JSONObject data = errorResp.optJSONObject(JKEY_DATA);
            if (data == null) {
                if (code != 0)
                    return code;
                else
                    return -101;
            }
            if(data.has(JKEY_CODE)) {
                code = data.optInt(JKEY_CODE);
            }

            if (code != 0)
                return code;
            else
                return -101;

        } else
            return -101;
    }

    /**
     * When error.data exists, only its message is used and the top-level message is ignored. The
     * fallback strings tell which part was missing.
     */
    public String getErrorMessageFromJsonRPC() {
        JSONObject errorResp = getErrorResponse();
        if (errorResp != null) {
            String err = "data+msg_response_null";
            String msg = errorResp.optString(JKEY_MESSAGE);
            JSONObject data = errorResp.optJSONObject(JKEY_DATA);
            if( data == null ) {
                if (!msg.isEmpty())
                    return msg;
                else
                    return err;
            } else {
                err = data.optString(JKEY_MESSAGE);
                if (!err.isEmpty())
                    return err;
                else
                    return "msg_response_null";
            }
        } else
            return "error_response_null";
    }

    /**
     * Returns the "error" member as an object. When it is a string instead, that string is itself
     * parsed as JSON, so {"error":"{\"code\":5}"} yields {"code":5}. A missing member, unparsable
     * text or a plain-text error string gives null.
     */
    public JSONObject getErrorResponse() {

        JSONObject jsonObj = null;
        if (mJsonResponse == null)
            return null;

        try {
            jsonObj = new JSONObject(mJsonResponse);
            if (jsonObj.has("error") == false)
                return null;

            return jsonObj.getJSONObject("error");
        } catch (JSONException e) {
            // Reached when the body is not JSON, in which case jsonObj stays null, or when "error"
            // is not an object; only the second case gets another parse attempt.
            try {

                if(jsonObj != null)
                    return new JSONObject(jsonObj.getString("error"));

            } catch (JSONException e1) {
                BDUtils.logDebugError(tag, "JSONException:" + Log.getStackTraceString(e1));
            }
            BDUtils.logDebugError(tag, "JSONException for json: " + mJsonResponse+" error: "+e.toString());
        }
        return null;
    }

    public int getHttpResponseCode() {
        return mHttpResultCode;
    }

    public JSONArray getJSONArrayResponse() {
        if (mJsonResponse == null)
            return null;

        try {
            return new JSONArray(mJsonResponse);
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, "JSONException : " + Log.getStackTraceString(e));
        }
        return null;
    }

    public JSONObject getJsonRpcResponse() {
        if (mJsonResponse == null)
            return null;

        try {
            return new JSONObject(mJsonResponse);
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, "JSONException : " + Log.getStackTraceString(e));
        }
        return null;
    }

    public String getPlainTextResponse() {
        return mJsonResponse;
    }

    public JSONArray getResultListResponse() {
        if (mJsonResponse == null)
            return null;

        try {
            // optJSONArray gives null, without throwing, when "result" is absent or is not an
            // array.
            return new JSONObject(mJsonResponse).optJSONArray("result");
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, "JSONException : " + Log.getStackTraceString(e));
        }
        return null;
    }

    public JSONObject getResultResponse() {
        if (mJsonResponse == null)
            return null;

        try {
            return new JSONObject(mJsonResponse).optJSONObject("result");
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, "JSONException for json: " + mJsonResponse +" error: "+e.toString());
        }
        return null;
    }

}
