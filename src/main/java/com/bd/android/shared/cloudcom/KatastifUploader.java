package com.bd.android.shared.cloudcom;

import com.bd.android.shared.BDHashing;
import com.bd.android.shared.BDUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a sample file to Katastif storage: the "add" request registers its md5 and metadata,
 * then the file goes to the uri returned by that request.
 */
public class KatastifUploader {
    private static final String TAG = "KatastifUploader";

    private static final String SERVICE_KATASTIF = "katastif/manager";
    private static final String METHOD_ADD = "add";
    private static final String CONTENT_TYPE = "application/octet-stream";

    /**
     * Returns the add request's response when it is not 200 or carries no uri (for example an
     * error whose data is "file_exists"), otherwise the upload's response.
     */
    public static BdCloudCommResponse upload(String service, File file, JSONObject accountSource, JSONObject portalProperties) {
        String md5 = BDHashing.file_md5(file.getAbsolutePath());
        if (BDHashing.DIGEST_ERROR.equals(md5)) {
            return new BdCloudCommResponse(-101, "Cannot read file");
        }
        JSONObject dataObj = new JSONObject();
        try {
            JSONObject metadataObj = new JSONObject();
            metadataObj.put("content_type", CONTENT_TYPE);
            metadataObj.put("file_name", file.getName());
            if (portalProperties != null && portalProperties.length() > 0) {
                metadataObj.put("properties", portalProperties);
            }
            dataObj.put("metadata", metadataObj);
            dataObj.put("service", service);
            dataObj.put("md5", md5.toUpperCase(Locale.ENGLISH));
        } catch (JSONException e) {
            return new BdCloudCommResponse(-106, e.toString());
        }

        BdCloudComm cloudComm = new BdCloudComm();
        BdCloudCommResponse response = cloudComm.request(SERVICE_KATASTIF, METHOD_ADD, dataObj, accountSource);
        if (response == null || response.getHttpResponseCode() != HttpURLConnection.HTTP_OK) {
            return response;
        }
        JSONObject result = response.getResultResponse();
        String url = result != null ? result.optString("uri") : null;
        if (url == null || url.isEmpty()) {
            return response;
        }
        BDUtils.logDebugDebug(TAG, "uploading " + file.getName() + " to " + url);
        return cloudComm.requestToNonDefaultUrl(url, file, CONTENT_TYPE);
    }
}
