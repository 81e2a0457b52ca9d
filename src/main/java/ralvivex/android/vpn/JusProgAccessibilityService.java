/*
 * Watches accessibility events from the settings app, the system UI and two launcher packages. It
 * reacts when a click or window change shows the app-name token next to a token for uninstall,
 * VPN, version, device admin or the app name a second time. It then presses Back twice and opens
 * LoginOverviewActivity. Each checked event first rebuilds nodeTextList from the active window, so
 * both nodesInclude overloads test the screen as it is at that moment. Tokens are loaded once when
 * the service connects. All checks are skipped while the static isAvoidanceSafetyOn is false.
 */
package ralvivex.android.vpn;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import ralvivex.android.R;
import ralvivex.android.activities.LoginOverviewActivity;

public class JusProgAccessibilityService extends AccessibilityService {

    static final String TAG = "AccessibilityService";
    /**
     * Set true once the system connects the service; nothing in this class sets it back to false.
     */
    public static boolean isAccessibilityServiceOn;
    /**
     * Gate for every check in onAccessibilityEvent; it starts true, and while false each event
     * returns right after its log line.
     */
    public static boolean isAvoidanceSafetyOn = true;
    static DevicePolicyManager mDPM;
    /**
     * Lowercased substrings filled by loadIdStrings; they stay null until onServiceConnected has
     * run.
     */
    static String jusprogDetectorToken, adminDetectorToken,
            vpnDetectorToken, appDetectorToken,
            versionDetectorToken, sessionDetectorToken, uninstallDetectorToken;
    /**
     * Lowercased text of every node with text in the active window, rebuilt per event by
     * buildEventNodes and read by both nodesInclude overloads.
     */
    private List < String > nodeTextList = new ArrayList < > ();

    /**
     * Replaces the service configuration at runtime: events arrive only from the listed packages,
     * of every type, with view ids and interactive windows reported. Tokens are loaded first so
     * they are set before events are configured to arrive.
     */
    @Override
    protected void onServiceConnected() {
        isAccessibilityServiceOn = true;
        super.onServiceConnected();

        Log.v(TAG, "onServiceConnected");
        loadIdStrings();

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // The settings package is resolved at runtime from whatever handles ACTION_SETTINGS; see
        // querySettingPkgName for the case where nothing does.
        String settingPkgName = querySettingPkgName();
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // The home-screen lookup only feeds the debug log below; its result is not added to
        // packageNames.
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        //this check whether the launcher app name
        Log.d("Current launcher:", resolveInfo.activityInfo.packageName);
        //we should add the current launcher here in case it have different name
        info.packageNames = new String[] {
            settingPkgName,
            "com.android.systemui",
            "com.sec.android.app.launcher",
            "com.huawei.android.launcher"
        };

        // TYPES_ALL_MASK delivers every event type from those packages; onAccessibilityEvent
        // itself narrows this to clicks, content changes and window state changes.
        info.flags = AccessibilityServiceInfo.DEFAULT | AccessibilityServiceInfo.FLAG_REQUEST_ENHANCED_WEB_ACCESSIBILITY |
            AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS |
            AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        setServiceInfo(info);
    }

    /**
     * Each token is lowercased once here so it can be compared with lowercased text; event text is
     * also stripped of whitespace and hyphens, node text is only lowercased.
     */
    private void loadIdStrings() {
        jusprogDetectorToken = getResources().getString(R.string.app_name).toLowerCase();
        adminDetectorToken = getResources().getString(R.string.accessibility_service_id_admin).toLowerCase();
        vpnDetectorToken = getResources().getString(R.string.accessibility_service_id_vpn).toLowerCase();
        appDetectorToken = getResources().getString(R.string.accessibility_service_id_app).toLowerCase();
        versionDetectorToken = getResources().getString(R.string.accessibility_service_id_version).toLowerCase();
        sessionDetectorToken = getResources().getString(R.string.accessibility_service_id_session).toLowerCase();
        uninstallDetectorToken = getResources().getString(R.string.accessibility_service_id_uninstall).toLowerCase();
    }

    /**
     * Takes the first activity answering ACTION_SETTINGS; a null or empty query result gives an
     * empty string.
     */
    private String querySettingPkgName() {
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        List < ResolveInfo > resolveInfos = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos != null && resolveInfos.size() != 0) {
            return resolveInfos.get(0).activityInfo.packageName;
        } else {
            return "";
        }
    }

    /**
     * Three independent cases by event type and package: clicks in a launcher or the system UI,
     * content changes in com.android.settings, and window state changes in the second launcher.
     * The first match acts and returns.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

        if (!isAvoidanceSafetyOn) {
            Log.v(TAG, "Check skipped because parent is logged in");
            return;
        }

        // Event texts are joined, lowercased and stripped of whitespace and hyphens, e.g. "Un
        // install" and "App-X" become "uninstallappx", so spacing in the event text does not
        // affect token checks.
        String text = getEventText(event).toLowerCase();
        text = normalizeString(text);

        // Falls back to an empty string when the event has no package, so none of the package
        // branches below matches.
        String packageName = "";
        if (event.getPackageName() != null) {
            packageName = event.getPackageName().toString();
        }

        // Must run before the checks below, which read nodeTextList; it walks the whole active
        // window, not just the event's source view.
        buildEventNodes();

        Log.v(TAG, String.format(
            "onAccessibilityEvent: [type] %s [class] %s [package] %s [time] %s [text] %s",
            getEventTypeString(event.getEventType()), event.getClassName(), event.getPackageName(),
            event.getEventTime(), text));

        /*
         * Tap on Desinstall button
         */
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            /* Custom included apps */
            if (packageName.equals("com.sec.android.app.launcher")) {
                // In the launcher, a click whose own text contains the uninstall token counts only
                // if some node on screen also contains the app token.
                if (text.contains(uninstallDetectorToken) && nodesInclude(jusprogDetectorToken)) {
                    Log.v(TAG, "uninstall detected");
                    // Every match responds the same way: two Back actions to leave the screen,
                    // then the login activity is launched on top, and the return ends handling of
                    // this event.
                    clickOnBack();
                    clickOnBack();
                    appToForground();
                    return;
                }
            }
            /* Settings blocking */
            else if (packageName.equals("com.android.systemui")) {
                // A click in the system UI needs both the app token and the VPN token in the
                // clicked item's text.
                if (text.contains(jusprogDetectorToken)) {
                    if (text.contains(vpnDetectorToken)) {
                        Log.v(TAG, "vpn disabling detected");
                        clickOnBack();
                        clickOnBack();
                        appToForground();
                        return;
                    }
                }
            }
        }
        /*
         * Accessibility page opened and JusProg in the nodeTextList
         * i.e. Settings -> Accessibility tapped; Dienste -> JusProg tapped
         */
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && packageName
            .equals("com.android.settings")) {
            /*
             *  Accessibility settings selected and JusProg is clicked
             */
            if (nodesInclude(jusprogDetectorToken, jusprogDetectorToken)) {
                // Passing the same token twice means at least two different nodes contain it; one
                // node alone is not enough. Branches are tried in order and the first match wins,
                // so a screen that fits several only logs the first label.
                clickOnBack();
                clickOnBack();
                appToForground();
                Log.v(TAG, "accessibility detected");
                return;
            }
            /*
             *  VPN settings selected and JusProg is clicked
             */
            else if (nodesInclude(vpnDetectorToken, jusprogDetectorToken)) {
                // Needs one node with the VPN token and a different node with the app token.
                clickOnBack();
                clickOnBack();
                appToForground();
                Log.v(TAG, "vpn detected");
                return;
            }
            /*
             *  Apps settings selected and JusProg is clicked
             */
            else if (nodesInclude(uninstallDetectorToken, jusprogDetectorToken) ||
                nodesInclude(versionDetectorToken, jusprogDetectorToken)) {
                // An uninstall or version label in one node, with the app token in another node,
                // is enough.
                clickOnBack();
                clickOnBack();
                appToForground();
                Log.v(TAG, "app detected");
                return;
            }
            /*
             *  Device admin settings have JusProg opened
             */
            else if (nodesInclude(adminDetectorToken, jusprogDetectorToken) ||
                nodesInclude(jusprogDetectorToken, adminDetectorToken)) {
                // Both argument orders are tried because each call anchors only on the first node
                // holding its first keyword. Writing app and admin for the two tokens, with nodes
                // ["app admin", "admin"] the admin-first call anchors at index 0 and finds no app
                // text elsewhere. The app-first call anchors at index 0 and finds admin at index
                // 1.
                clickOnBack();
                clickOnBack();
                appToForground();
                Log.v(TAG, "admin app detected");
                return;
            }

        }

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && packageName
            .equals("com.huawei.android.launcher")) {
            /* Huawei quick uninstall timeout */
            if (text.contains(jusprogDetectorToken) &&
                text.contains(uninstallDetectorToken)) {
                // Unlike the settings branches, this one checks only the event text, not the node
                // list.
                Log.v(TAG, "uninstall detected");
                clickOnBack();
                clickOnBack();
                appToForground();
                return;
            }
        }
    }

    /**
     * Nothing runs in the background here, so there is nothing to stop on interrupt.
     */
    @Override
    public void onInterrupt() {}

    /**
     * For example, "jus prog-app" becomes "ralvivex".
     */
    private String normalizeString(String text) {
        // Whitespace runs and hyphens are removed, e.g. "a b-c" becomes "abc"; letter case is left
        // as given.
        String normalizedText = text;
        normalizedText = normalizedText.replaceAll("\\s+", "");
        normalizedText = normalizedText.replace("-", "");
        return normalizedText;
    }

    /**
     * Performs the system Back action; the boolean result of performGlobalAction is ignored.
     */
    private void clickOnBack() {
        performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
    }

    private void clickOnHome() {
        performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
    }

    /**
     * bringing the parent back to the app forground
     */

    private void appToForground() {
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK; together
        // with CLEAR_TASK, any existing task for it is cleared, so the login screen opens as a
        // fresh task.
        Intent intent = new Intent(getApplicationContext(), LoginOverviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("extra_logout", true);
        try {
            // Blocks the calling thread for 10 ms before launching; an interrupt only prints the
            // trace, and the launch still happens.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        startActivity(intent);
    }

    /**
     * Finds the first node containing keyword, then looks for includeKeyword in any other node.
     * With nodes ["vpn", "settings", "myapp"] and ("vpn", "myapp"), it anchors at index 0 and
     * succeeds at index 2. With only ["vpn myapp"] it fails because the anchor node is skipped. An
     * empty list or no keyword match gives false.
     */
    private boolean nodesInclude(String keyword, String includeKeyword) {
        boolean inMainList = false;
        int keywordIndex = 0;
        for (int i = 0; i < nodeTextList.size(); i++) {
            if (nodeTextList.get(i).contains(keyword)) {
                inMainList = true;
                keywordIndex = i;
                break;
            }
        }
        if (inMainList) {
            for (int i = 0; i < nodeTextList.size(); i++) {
                if (nodeTextList.get(i).contains(includeKeyword) && i != keywordIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any node's text contains the substring; false for an empty list.
     */
    private boolean nodesInclude(String text) {
        for (int i = 0; i < nodeTextList.size(); i++) {
            if (nodeTextList.get(i).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing first keeps text from earlier events out; if there is no active window root, the
     * list stays empty and every node check fails.
     */
    private void buildEventNodes() {
        nodeTextList.clear();

        fillNodesTextList(getRootInActiveWindow(), 0);

        Log.v(TAG, String.valueOf(nodeTextList.size()));
        for (String x: nodeTextList) {
            Log.v(TAG, "node: " + x);
        }
    }

    /**
     * Used only to make the event log readable; types not listed come back as "unknown (n)" with
     * the raw number.
     */
    private String getEventTypeString(int type) {
        switch (type) {
            case AccessibilityEvent.TYPE_ANNOUNCEMENT:
                return "TYPE_ANNOUNCEMENT";
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                return "TYPE_GESTURE_DETECTION_END";
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                return "TYPE_GESTURE_DETECTION_START";
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                return "TYPE_NOTIFICATION_STATE_CHANGED";
            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END:
                return "TYPE_TOUCH_EXPLORATION_GESTURE_END";
            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START:
                return "TYPE_TOUCH_EXPLORATION_GESTURE_START";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                return "TYPE_TOUCH_INTERACTION_END";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                return "TYPE_TOUCH_INTERACTION_START";
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                return "TYPE_VIEW_ACCESSIBILITY_FOCUSED";
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                return "TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED";
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                return "TYPE_VIEW_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return "TYPE_VIEW_FOCUSED";
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                return "TYPE_VIEW_HOVER_ENTER";
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
                return "TYPE_VIEW_HOVER_EXIT";
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                return "TYPE_VIEW_LONG_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                return "TYPE_VIEW_SCROLLED";
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                return "TYPE_VIEW_SELECTED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                return "TYPE_VIEW_TEXT_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                return "TYPE_VIEW_TEXT_SELECTION_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                return "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                return "TYPE_WINDOW_CONTENT_CHANGED";
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return "TYPE_WINDOW_STATE_CHANGED";
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                return "TYPE_WINDOWS_CHANGED";
        }
        return String.format("unknown (%d)", type);
    }

    /**
     * Parts are joined with no separator, so ["Un", "install"] gives "Uninstall".
     */
    private String getEventText(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence s: event.getText()) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Depth-first walk that adds each parent's text before its children's. Indentation is level ×
     * 3 NUL characters turned into spaces, e.g. level 2 gives six. A null node, root or child,
     * ends that branch.
     */
    private void fillNodesTextList(AccessibilityNodeInfo nodeInfo, int level) {
        if (nodeInfo == null) {
            Log.v(TAG, "node is null (stopping iteration)");
            return;
        }

        Log.v(TAG, "node text:" + nodeInfo.getText());
        String tabs = new String(new char[level * 3]);

        Log.v(TAG, String.format("%s NODE: %s", tabs.replace('\0', ' '), nodeInfo.toString()));

        if (nodeInfo.getText() != null) {
            nodeTextList.add(nodeInfo.getText().toString().toLowerCase());
        }

        for (int i = 0; i < nodeInfo.getChildCount(); i++) {
            fillNodesTextList(nodeInfo.getChild(i), level + 1);
        }
        // Recycled only after all its children have been fetched; each child is recycled by its
        // own call.
        nodeInfo.recycle();
    }
}
