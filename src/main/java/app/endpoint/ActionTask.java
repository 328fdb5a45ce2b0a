package app.endpoint;

import org.json.JSONObject;

/**
 * Runnable for two deferred actions, chosen by classId. 0 launches with the payload's launchName
 * (empty when absent) and never as user-initiated. Any other value saves the payload as an install
 * record for appId.
 */
public final class ActionTask implements Runnable {
    public final String appId;
    public final int classId;
    public final JSONObject payload;
    public final GameDownloadManager owner;

    public ActionTask(GameDownloadManager owner, String appId, JSONObject payload, int classId) {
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
        GameDownloadManager gameDownloadManager = this.owner;
        switch (kind) {
            case 0:
                g2.a_2.r("this$0", gameDownloadManager);
                g2.a_2.r("$id", appId);
                g2.a_2.r("$t", payload);
                String launchName = payload.optString("launchName", "");
                g2.a_2.q("optString(...)", launchName);
                gameDownloadManager.launch(appId, launchName, false);
                return;
            default:
                g2.a_2.r("this$0", gameDownloadManager);
                g2.a_2.r("$id", appId);
                InstallRecordsKt.saveRecord(gameDownloadManager.context, appId, payload);
                return;
        }
    }
}
