/*
 * Wraps one of two deferred actions on an app entry so it can run later as a Runnable: a classId
 * of 0 starts an install through the owner, and any other value stores the payload as an install
 * record for the owner's app.
 */
package app.endpoint;

import kotlin.jvm.internal.Intrinsics;
import org.json.JSONObject;

public final class ActionTask implements Runnable {
    public final String appId;
    public final int classId;
    public final JSONObject payload;
    public final AppLauncher owner;

    public ActionTask(AppLauncher owner, String appId, JSONObject payload, int classId) {
        this.classId = classId;
        this.owner = owner;
        this.appId = appId;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.classId;
        JSONObject payload = this.payload;
        String appId = this.appId;
        AppLauncher gameDownloadManager = this.owner;
        switch (kind) {
            case 0:
                // A missing launchName becomes the empty string, so runInstall never gets null
                // from here, and the install is always flagged as not started by the user.
                String launchName = payload.optString("launchName", "");
                Intrinsics.checkNotNullExpressionValue(launchName, "optString(...)");
                gameDownloadManager.runInstall(appId, launchName, false);
                return;
            default:
                InstallRecordsKt.saveRecord(gameDownloadManager.getApp(), appId, payload);
                return;
        }
    }
}
