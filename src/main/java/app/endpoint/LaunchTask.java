/*
 * Runnable that stores an app id, launch name and fromUser flag, and later passes them unchanged
 * to the owner's runInstall, so an install can be queued and started afterwards.
 */
package app.endpoint;

public final class LaunchTask implements Runnable {
    public final String appId;
    public final boolean fromUser;
    public final String launchName;
    public final AppLauncher owner;

    public LaunchTask(AppLauncher owner, String appId, String launchName, boolean fromUser) {
        this.owner = owner;
        this.appId = appId;
        this.launchName = launchName;
        this.fromUser = fromUser;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.runInstall(this.appId, this.launchName, this.fromUser);
    }
}
