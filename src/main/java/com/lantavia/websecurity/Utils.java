/*
 * Provides stateless helpers for the scan flow. They check the license before work starts,
 * normalize and validate URL text, and extract a URL's domain. They also turn the cloud JSON reply
 * into numeric threat codes and category strings. Results, including error results, are packed
 * into a ResultInfo and sent as a local broadcast.
 */
package com.lantavia.websecurity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.SharedUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Returns true only for the code 200. Any other code is broadcast as an error result with a
     * null URL before the method returns false.
     */
    public static boolean canStart(Context cntxt) {
        int code = LicenseActivator.getInstance().CanStartSDK();

        if (200 != code) {
            sendErrorBroadcast(cntxt, code, null);
            return false;
        }

        return true;
    }

    public static String decodeString(String rawString) {
        String result = null;
        try {
            // The text is percent-encoded, lowercased so the hex matches the lowercase pattern,
            // stripped of that one encoded sequence, and decoded again. Decoding turns '+' into a
            // space, so spaces are turned back into '+', and apostrophes are re-escaped. Example:
            // "A b" → "A%20b" → "a%20b" → "a b" → "a+b". The whole string comes out lowercase, and
            // the method returns null if decoding throws.
            result = URLDecoder.decode(Uri.encode(rawString).toLowerCase(Locale.ENGLISH).replaceAll("%e2%80%8e", ""), "UTF-8")
                    .replace(" ", "+")
                    .replace("'", "%27");
        } catch (UnsupportedEncodingException e) {
            BDUtils.logDebugError(TAG,"WebSecuritySDK - AccessibilityUtils - decodeString: " + rawString + ". Error: " + Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Returns an empty list when "categories" is missing or is not an array. Array entries for
     * which optString gives null are skipped, and order is kept.
     */
    public static ArrayList<String> getCategoriesForUrl(JSONObject jsonUrl) {
        ArrayList<String> categories = new ArrayList<>();

        JSONArray jArray = jsonUrl.optJSONArray("categories");
        if (jArray == null) {
            return categories;
        }

        for (int i = 0; i < jArray.length(); i++) {
            String item = jArray.optString(i, null);
            if (item != null) {
                categories.add(item);
            }
        }

        return categories;
    }

    public static String getDomainFromUrl(String str) {
        try {
            String temp;
            int index1 = str.indexOf("//www.");
            if (index1 != -1) {
                temp = str.substring(index1 + 6);
                int index2 = temp.indexOf("/");
                if (index2 != -1) {
                    temp = temp.substring(0, index2);
                }
                return temp;
            } else {
                int index = str.indexOf("//");
                if (index != -1) {
                    temp = str.substring(index + 2);
                    int index2 = temp.indexOf("/");
                    if (index2 != -1) {
                        temp = temp.substring(0, index2);
                    }
                    return temp;
                } else
                    return "";
            }
        } catch (IndexOutOfBoundsException e) {
            BDUtils.logDebugError(TAG,"WebSecuritySDK - AccessibilityUtils - getDomainFromUrl: " + Log.getStackTraceString(e));
            return "";
        }
    }

    /**
     * Code 1 is the same code getStatusUrl gives for status_code 0, so results from a whitelist
     * hit and from a clean cloud reply look the same to the caller's contains(1) check.
     */
    public static ArrayList<Integer> getResultCleanUrl() {
        ArrayList<Integer> toReturn = new ArrayList<>();

        toReturn.add(1);

        return toReturn;
    }

    /**
     * status_code 0 gives [1]. status_code 1 adds one code for each substring found in
     * status_message, in the fixed order of the checks. For example, "phishing malware" gives [4,
     * 5] and "spam and fraud" gives [6, 7]. Any other status code, a missing key or a non-numeric
     * value (caught as JSONException) gives an empty list.
     */
    public static ArrayList<Integer> getStatusUrl(JSONObject jo) {
        ArrayList<Integer> toReturn = new ArrayList<>();

        try {
            if (jo.has("status_code")) {
                int status_code = jo.getInt("status_code");

                switch (status_code) {
                    case 0:
                        toReturn.add(1);
                        break;
                    case 1:
                        // With status 1 and no message, no code is added, so the list stays empty.
                        String status_message = jo.optString("status_message", null);
                        if (status_message != null) {
                            if (status_message.contains("fraud")) {
                                toReturn.add(6);
                            }
                            if (status_message.contains("spam")) {
                                toReturn.add(7);
                            }
                            if (status_message.contains("malware")) {
                                toReturn.add(4);
                            }
                            if (status_message.contains("phishing")) {
                                toReturn.add(5);
                            }
                            if (status_message.contains("untrusted")) {
                                toReturn.add(3);
                            }
                            if (status_message.contains("pua")) {
                                toReturn.add(9);
                            }
                            if (status_message.contains("miner")) {
                                toReturn.add(8);
                            }
                        }

                        break;
                    default:
                        break;
                }
            }

        } catch (JSONException e) {
            BDUtils.logDebugError(TAG,"WebSecuritySDK - AccessibilityUtils - getStatusUrl: " + Log.getStackTraceString(e));
        }

        return toReturn;
    }

    public static boolean isBrowserInstalled(Context context, String pkg) {
        return SharedUtils.isAppInstalled(context, pkg);
    }

    public static boolean isValidUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("http%3A%2F%2F") || url.startsWith("https%3A%2F%2F");
    }

    /**
     * Synchronized on the Utils class. LocalBroadcastManager delivers only to receivers registered
     * in this process for this action.
     */
    public static synchronized void sendBroadcast(Context context, ResultInfo result) {
        Intent intent = new Intent("com.lantavia.websecurity.URL_SCAN_RESULT");
        intent.putExtra("URL_RESULT", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Error results have a null resultUrl and null categories, with the code in resultConnection.
     */
    public static void sendErrorBroadcast(Context cntxt, int code, String url) {
        ResultInfo result = new ResultInfo();
        result.resultConnection = code;
        result.resultUrl = null;
        result.sUrl = url;
        Utils.sendBroadcast(cntxt, result);
    }
}
