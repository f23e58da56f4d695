package com.lantavia.websecurity.accessibility;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bd.android.shared.BDUtils;
import com.lantavia.websecurity.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

/**
 * Per-browser URL reader. Subclasses supply the view ids to search; collectData fills lastURL from
 * the current node tree.
 */
public abstract class Browser {

    static final String ABOUT_BLANK = "about:blank";
    int appVersionCode = 0;
    private AccessibilityNodeInfo mCloseButton;

    private String lastURL = null;
    private boolean isEditing = false;

    private void resetValues() {
        lastURL = null;
    }

    /**
     * A null result from the lookup counts as not found.
     */
    private boolean safeFindElementById(BrowserMonitor.NodeInfo rootNode, String id) {
        List<AccessibilityNodeInfo> l = rootNode.findAccessibilityNodeInfosByViewId(id);
        if (l == null) {
            return false;
        }
        return !l.isEmpty();
    }

    /**
     * Texts are deduplicated and sorted by the TreeSet; empty texts are dropped.
     */
    private Set<String> safeTransformElementsById(BrowserMonitor.NodeInfo rootNode, String id) {
        List<AccessibilityNodeInfo> l = rootNode.findAccessibilityNodeInfosByViewId(id);
        if (l == null) {
            return Collections.emptySet();
        }

        Set<String> result = new TreeSet<>();
        for (AccessibilityNodeInfo node : l) {
            CharSequence text = node.getText();
            if (!TextUtils.isEmpty(text)) {
                result.add(text.toString());
            }
        }
        return result;
    }

    public abstract String getTag();
    public abstract String[] getUrlBarId();
    public abstract String[] getProgressBarId();
    public abstract String getPackageName();

    public String[] getDeleteButtonId() {
        return new String[] {""};
    }

    public boolean canDetectLoading() {
        return true;
    }

    /**
     * appVersionCode stays 0 when the browser is not installed.
     */
    public void init(PackageManager packageManager) {
        try {
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            if (info != null) {
                appVersionCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            BDUtils.logDebugError(getTag(), getPackageName() + " browser is not installed");
        }
    }

    /**
     * lastURL is cleared first, so a null node or a failed search leaves getURL returning null.
     */
    public void collectData(BrowserMonitor.NodeInfo info) {
        resetValues();
        if (info == null) {
            return;
        }

        boolean progressBarFound = false;
        String[] progressBarIds = getProgressBarId();
        for (String id : progressBarIds) {
            if (safeFindElementById(info, id)) {
                BDUtils.logDebugDebug(getTag(), "Progress Bar Found");
                progressBarFound = true;
                break;
            }
        }
        if (!progressBarFound) {
            BDUtils.logDebugError(getTag(), "Progress Bar Not Found");
        }

        // For browsers that cannot report page loading, a visible delete button means the URL is
        // being edited, so the bar text is left unread.
        if (!canDetectLoading()) {
            BDUtils.logDebugDebug(getTag(), "Cannot detect loading of pages, scanning for delete button");
            isEditing = false;
            for (String id : getDeleteButtonId()) {
                if (safeFindElementById(info, id)) {
                    BDUtils.logDebugDebug(getTag(), "Delete button found, user editing url");
                    isEditing = true;
                    break;
                }
            }
            if (!isEditing) {
                BDUtils.logDebugDebug(getTag(), "Delete button not found");
            } else {
                return;
            }
        }

        // look in url bar for its text value
        String[] urlBarIds = getUrlBarId();
        boolean found = false;
        // Elements are visited in sorted order; a later match overwrites an earlier one. Any
        // non-empty element marks the bar found, even when no URL matched.
        for (String id : urlBarIds) {
            Set<String> urlElements = safeTransformElementsById(info, id);
            if (!urlElements.isEmpty()) {
                for (String url : urlElements) {
                    Matcher m = Patterns.WEB_URL.matcher(url);
                    if (m.find()) {
                        lastURL = m.group();
                        BDUtils.logDebugDebug(getTag(), "find url = " + lastURL);
                    } else {
                        if (url.equalsIgnoreCase(ABOUT_BLANK)) {
                            lastURL = ABOUT_BLANK;
                            BDUtils.logDebugDebug(getTag(), "find url = " + lastURL);
                        }
                    }
                    found = true;
                }
                // Stops at the first id that yields text.
                if (found) break;
            }
        }
        if (!found) {
            BDUtils.logDebugDebug(getTag(), "URL bar not found.");
        }
    }

    public String getURL() {
        if(TextUtils.isEmpty(lastURL)) return lastURL;

        if (!lastURL.equalsIgnoreCase(ABOUT_BLANK) && !Utils.isValidUrl(lastURL)) {
            lastURL = "http://" + lastURL;
        }
        return lastURL;
    }

}
