/*
 * Filters accessibility events from supported browsers and hands each remaining one to a single
 * background thread, which reads the URL shown in the browser and sends it for a web security
 * check. onAccessibilityEvent runs the cheap checks on the calling thread: accessibility in use,
 * package in the supported list, license module, and event type. It then queues a
 * CheckAccessibilityEventRunnable. The runnable finds the active window's root node and lets the
 * matching Browser read it. It then recycles the nodes and uses mPreviousVerifiedURL to decide
 * whether the URL needs checking. initialize must run before getInstance, and
 * onAccessibilityServiceCreate must supply the service before getRootInActiveWindow can be used.
 */
package com.lantavia.websecurity.accessibility;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.lantavia.websecurity.ResultInfo;
import com.lantavia.websecurity.WebSecurity;
import com.lantavia.websecurity.WebSecurityTasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class BrowserMonitor {
    private static final String TAG = BrowserMonitor.class.getSimpleName();

    /**
     * Minimum gap, compared against SystemClock.elapsedRealtime differences, before the same URL
     * is checked again after a result other than 1.
     */
    private static final long DELAY_BETWEEN_THE_SAME_INFECTED_URL = 1000;  // miliseconds

    /**
     * Set by the first initialize call; later calls keep that instance.
     */
    private static BrowserMonitor mInstance = null;
    /**
     * Read once at construction; events from any other package are dropped in
     * onAccessibilityEvent.
     */
    private List<String> mSupportedBrowsers;

    private BdAccessibilityService mBdAccessibilityService = null;

    /**
     * A single-thread executor runs the runnables one at a time in submission order, so their
     * reads and writes of mPreviousVerifiedURL never overlap.
     */
    private Executor mThreadExecutor;
    private Context mContext;
    /**
     * Starts with a null url, result 0 and timestamp 0, so the first non-empty URL always passes
     * checkAgainstPreviousUrl.
     */
    private PreviousCheckedUrl mPreviousVerifiedURL;

    /**
     * Mutable record whose fields the runnable writes directly after each handled URL.
     */
    public static class PreviousCheckedUrl {
        String url;
        int result;
        long timeStamp;

        private PreviousCheckedUrl() {
        }
    }

    private BrowserMonitor(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to a
        // shorter-lived context.
        mContext = context.getApplicationContext();
        mThreadExecutor = Executors.newSingleThreadExecutor();
        mPreviousVerifiedURL = new PreviousCheckedUrl();
        mSupportedBrowsers = AccessibilityUtils.getInstance(mContext).getSupportedBrowsersPackageNames();
    }

    /**
     * A null context throws; once an instance exists, further calls, even with another context,
     * are ignored.
     */
    public static void initialize(Context context) {
        if (context == null)
            throw new IllegalArgumentException();

        if (mInstance == null)
            mInstance = new BrowserMonitor(context);
    }

    public static boolean isInitialized() {
        return mInstance != null;
    }

    /**
     * Throws NotInitializedException until initialize has been called.
     */
    public static BrowserMonitor getInstance() {
        if (mInstance == null) {
            throw new NotInitializedException("BrowserMonitor not initialized");
        }
        return mInstance;
    }

    /**
     * Runs the cheapest rejections first and returns silently on each; only events that pass every
     * test reach the executor.
     */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null)
            return;

        if (!AccessibilityUtils.getInstance(mContext).useAccessibility()) {
            return;
        }

        if (event.getPackageName() == null)
            return;

        String packageName = event.getPackageName().toString();
        if (!mSupportedBrowsers.contains(packageName)) {
            return;
        }

        LicenseActivator licenseActivator = LicenseActivator.getInstance();
        // Stops unless the license module numbered 32 reports OK.
        if (!licenseActivator.moduleOK(32))
            return;

        // Only click, window-state-changed and window-content-changed events go on.
        if (!AccessibilityUtils.eventMatchesAnyType(event.getEventType(),
                AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                        | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
            return;

        // click events are only handled for Firefox
        if ((event.getEventType() & AccessibilityEvent.TYPE_VIEW_CLICKED) == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            if (!Firefox.PACKAGE_NAME.equals(packageName)) {
                return;
            }
        }

        AccessibilityNodeInfo eventSource;
        // getSource can throw IllegalStateException; the exception is reported and the event
        // dropped.
        try {
            eventSource = event.getSource();
        } catch (IllegalStateException e) {
            BDUtils.reportToFirebase(WebSecurity.getCrashReporter(), e);
            return;
        }

        // The needed fields are copied into a WebprotectionAccessibilityEvent so the background
        // task never reads the AccessibilityEvent after this callback returns.
        mThreadExecutor.execute(new CheckAccessibilityEventRunnable(
                new WebprotectionAccessibilityEvent(packageName, event.getClassName(),
                        eventSource, event.getWindowId(), event.getEventType())));
    }

    /**
     * A null service throws; the stored service is what getRootNode asks for the active window's
     * root.
     */
    public void onAccessibilityServiceCreate(BdAccessibilityService service) {
        if (service == null) throw new IllegalArgumentException();
        mBdAccessibilityService = service;
    }

    /**
     * Afterwards getRootNode fails inside its try and returns null. Runnables then see an active
     * window id of 0 and stop unless the event's window id is also 0.
     */
    public void onAccessibilityServiceDestroy() {
        mBdAccessibilityService = null;
    }

    /**
     * Wraps a node together with its release rule, so callers can always call recycle() whatever
     * the node's origin.
     */
    @TargetApi(22)
    public abstract class NodeInfo {
        AccessibilityNodeInfo mAccessibilityNodeInfo;

        public NodeInfo(AccessibilityNodeInfo accessibilityNodeInfo) {
            mAccessibilityNodeInfo = accessibilityNodeInfo;
        }

        public abstract void recycle();

        /**
         * Expects a fully qualified view id, such as the browsers' URL_ID entries; an
         * IllegalStateException yields an empty list instead of propagating.
         */
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String pkg) {
            try {
                return mAccessibilityNodeInfo.findAccessibilityNodeInfosByViewId(pkg);
            } catch (IllegalStateException e) {
                return Collections.emptyList();
            }
        }

        public int getWindowId() {
            return mAccessibilityNodeInfo.getWindowId();
        }
    }

    /**
     * Wraps a root reached by walking up parents; that node belongs to this code, so recycle
     * releases it.
     */
    public class RecyclableNodeInfo extends NodeInfo {
        public RecyclableNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo) {
            super(accessibilityNodeInfo);
        }

        @Override
        public void recycle() {
            recycleNode(mAccessibilityNodeInfo);
        }

    }

    /**
     * Wraps the root returned by getRootInActiveWindow; because its recycle does nothing,
     * recycleNodes releases the source node itself.
     */
    public class RootInActiveWindowNodeInfo extends NodeInfo {
        public RootInActiveWindowNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo) {
            super(accessibilityNodeInfo);
        }

        @Override
        public void recycle() {
            // Do not recycle root node
        }
    }

    /**
     * Yields 0 when no root can be found.
     */
    private int getActiveWindowId(AccessibilityNodeInfo source) {
        NodeInfo root = getRootNode(source);
        return root == null ? 0 : root.getWindowId();
    }

    /**
     * Prefers the service's active-window root and falls back to walking up from source. Any
     * exception, including one from a missing service, gives null.
     */
    private NodeInfo getRootNode(AccessibilityNodeInfo source) {
        try {
            AccessibilityNodeInfo root = mBdAccessibilityService.getRootInActiveWindow();
            return root == null ? getRoot(source) : new RootInActiveWindowNodeInfo(root);
        } catch (Exception e) {
            BDUtils.logDebugError(TAG, e.getMessage());
            return null;
        }
    }

    // walks up the parents to the topmost node, recycling the nodes passed on the way
    private NodeInfo getRoot(AccessibilityNodeInfo source) {
        AccessibilityNodeInfo result = null;
        AccessibilityNodeInfo current = source;

        // Example: source A with parent B, and B without a parent. The first pass sets result to
        // A. The second recycles A and sets result to B, and B is returned. A null source returns
        // null.
        while (current != null) {
            if (result != null) {
                result.recycle();
            }
            result = current;
            current = result.getParent();
        }

        return result == null ? null : new RecyclableNodeInfo(result);
    }

    /**
     * Null is ignored. An IllegalStateException, as thrown for an already recycled node, is logged
     * with the node's hash code and reported, not rethrown.
     */
    private void recycleNode(AccessibilityNodeInfo node) {
        if (node == null) {
            return;
        }

        try {
            node.recycle();
        } catch (IllegalStateException e) {
            BDUtils.logToFirebase(WebSecurity.getCrashReporter(), "nodeInfoHashCode: " + node.hashCode());
            BDUtils.reportToFirebase(WebSecurity.getCrashReporter(), e);
        }
    }

    /**
     * Does the slow part of one event on the executor thread and releases every node it obtained
     * on each exit path.
     */
    public class CheckAccessibilityEventRunnable implements Runnable {
        WebprotectionAccessibilityEvent event;

        public CheckAccessibilityEventRunnable(WebprotectionAccessibilityEvent e) {
            event = e;
        }

        /**
         * Checks if the url that we want to check isn't the same url that we currently checked
         * @param urlToCheck the url we want to check
         * @param isEventClicked if the event was generated by user click action. In that case we want to check it.
         * @return true if there is valid url we want to check.
         */
        private boolean checkAgainstPreviousUrl(String urlToCheck, boolean isEventClicked) {
            /*
                1. we want to check the url if it is different from the url we currently check
                2. we check the same url again only if the previous check gave the url an unsafe result
                   and DELAY_BETWEEN_THE_SAME_INFECTED_URL has passed since the last check.
                    This is done in order to prevent bombardment of the log.
             */

            return !TextUtils.isEmpty(urlToCheck) &&
                     (//1.
                      isEventClicked ||
                      !TextUtils.equals(mPreviousVerifiedURL.url, urlToCheck) ||
                      //2.
                      TextUtils.equals(mPreviousVerifiedURL.url, urlToCheck) && mPreviousVerifiedURL.result != 1 &&
                      SystemClock.elapsedRealtime() - mPreviousVerifiedURL.timeStamp > DELAY_BETWEEN_THE_SAME_INFECTED_URL
                     );
        }

        // The source is released separately unless the walk up from it already consumed it.
        private void recycleNodes(NodeInfo rootNode, AccessibilityNodeInfo source) {
            if (rootNode != null) rootNode.recycle();
            // With a RecyclableNodeInfo, the source was already recycled during the walk, or it is
            // the root itself and was just released. With null or an active-window root, the
            // source is still held and is recycled here.
            if (!(rootNode instanceof RecyclableNodeInfo)) recycleNode(source);
        }

        /**
         * Steps run in a fixed order: find the browser, get the root, check the window, check
         * connectivity, init, collectData, getURL, recycle, then check the URL.
         */
        @Override
        public void run() {
            AccessibilityNodeInfo nodeInfo = event.getNodeInfo();
            String packageName = event.getPackageName();

            boolean isEventClicked = (event.getEventType() & AccessibilityEvent.TYPE_VIEW_CLICKED) == AccessibilityEvent.TYPE_VIEW_CLICKED;

            // An unknown package still owns the source node, so it is recycled before returning.
            Browser browser = AccessibilityUtils.getInstance(getContext(BrowserMonitor.this)).getBrowser(packageName);
            if (browser == null) {
                recycleNode(nodeInfo);
                return;
            }

            // The root is looked up once: a walk up from the source recycles the nodes it passes.
            NodeInfo rootNode = getRootNode(nodeInfo);
            // Example: no root found gives 0, so an event with window id 5 is dropped.
            int activeWindowId = rootNode == null ? 0 : rootNode.getWindowId();
            if (event.getWindowId() != activeWindowId) {
                recycleNodes(rootNode, nodeInfo);
                return;
            }

            // Without internet only click events go on; others are dropped.
            if (!BDUtils.isInternetOn(getContext(BrowserMonitor.this)) && !isEventClicked) {
                recycleNodes(rootNode, nodeInfo);
                return;
            }

            // init must precede collectData, which reads the root before the nodes are recycled;
            // getURL then returns a plain String.
            browser.init(getContext(BrowserMonitor.this).getPackageManager());

            browser.collectData(rootNode);

            String url = browser.getURL();
            // Nodes are released here, after the URL is copied out and before the possibly slow
            // check.
            recycleNodes(rootNode, nodeInfo);
            // if we should check the url, perform the check
            if (checkAgainstPreviousUrl(url, isEventClicked)) {
                // about:blank is recorded as result 1 without a check, so repeats of it are
                // skipped.
                if (url.equalsIgnoreCase("about:blank")) {
                    mPreviousVerifiedURL.url = url;
                    mPreviousVerifiedURL.result = 1;
                    mPreviousVerifiedURL.timeStamp = SystemClock.elapsedRealtime();
                    return;
                }
                ResultInfo ri = new ResultInfo();
                ri.browserPackageName = browser.getPackageName();
                ri.sUrl = url;
                // Runs synchronously on the executor thread and fills in ri, so later events wait
                // until it returns.
                WebSecurityTasks.getInstance().checkOnChangeUrlSync(ri, null);  // result saved in ri

                // Only a connection result of 200 updates the record; otherwise the same URL
                // passes again on the next event. Example: resultUrl [3] stores 3, so that URL is
                // checked again once more than 1000 ms have passed. A null or empty list becomes
                // [1] and stores 1.
                if (ri.resultConnection == 200) {
                    mPreviousVerifiedURL.url = url;
                    mPreviousVerifiedURL.timeStamp = SystemClock.elapsedRealtime();
                    mPreviousVerifiedURL.result = 1;
                    if (ri.resultUrl != null) {
                        if (!ri.resultUrl.isEmpty()) {
                            // index 0 = main result
                            if (ri.resultUrl.get(0) != 1)
                                mPreviousVerifiedURL.result = ri.resultUrl.get(0);
                        } else ri.resultUrl.add(1);
                    } else {
                        ri.resultUrl = new ArrayList<>();
                        ri.resultUrl.add(1);
                    }
                }
            }
        }
    }

    /**
     * Returns the application context saved at construction.
     */
    public static Context getContext(BrowserMonitor mBrowserMonitor) {
        return mBrowserMonitor.mContext;
    }

    /**
     * Returns the same record object the runnable writes, not a copy.
     */
    public static PreviousCheckedUrl getPreviousVerifiedUrl(BrowserMonitor mBrowserMonitor) {
        return mBrowserMonitor.mPreviousVerifiedURL;
    }

    /**
     * The static wrappers here give the instance explicitly and forward to private members.
     */
    public static int getActiveWindowIdOf(BrowserMonitor mBrowserMonitor, AccessibilityNodeInfo source) {
        return mBrowserMonitor.getActiveWindowId(source);
    }

    public static NodeInfo getRootNodeOf(BrowserMonitor mBrowserMonitor, AccessibilityNodeInfo source) {
        return mBrowserMonitor.getRootNode(source);
    }

    public static void recycleNodeOf(BrowserMonitor mBrowserMonitor, AccessibilityNodeInfo node) {
        mBrowserMonitor.recycleNode(node);
    }

}
