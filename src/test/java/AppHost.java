import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import apiserver.StubApiServer;

import app.endpoint.LocalProxyServer;

import com.freegm.ui.WebMainActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does, under Robolectric: the stub API server, the endpoint setting
 * pointed at it, WebMainActivity, and every activity and service the app asks for. Runs until stopped.
 * It also does the device's part as a user who agrees would: the package installer installs and removes packages,
 * the overlay-permission screen grants the permission, and the windows the app adds and removes are printed.
 * Run with: mvn -q test -Dtest=AppHost   (port of the stub server: -Dstub.port=18080)
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final Map<String, org.robolectric.android.controller.ServiceController<? extends Service>> services = new HashMap<>();
    /** Each activity that asked for a result, by the intent it started (the same object the started list gives back). */
    private final Map<Intent, Activity> askers = new HashMap<>();
    private List<View> windows = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubApiServer api = new StubApiServer(StubApiServer.defaultDataDir(), Integer.getInteger("stub.port", 18080));
        api.start();
        app.getSharedPreferences("freegm_endpoint", 0).edit().putString("endpoint", api.baseUrl()).commit();
        System.out.println("stub API server: " + api.baseUrl());
        Robolectric.buildActivity(WebMainActivity.class).setup();
        ShadowApplication shadow = shadowOf(app);
        boolean printed = false;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            printWindows(app);
            LocalProxyServer proxy = LocalProxyServer.instance;
            if (!printed && proxy != null && proxy.port() > 0) {
                System.out.println("LocalProxyServer: " + proxy.getBaseUrl() + "  (try: curl " + proxy.getBaseUrl() + "/local/win/state)");
                printed = true;
            }
            Intent intent;
            while ((intent = shadow.getNextStartedActivity()) != null) {
                System.out.println("start activity: " + intent);
                if (Intent.ACTION_VIEW.equals(intent.getAction()) && "application/vnd.android.package-archive".equals(intent.getType())) {
                    install(app, intent.getData());
                } else if (Intent.ACTION_DELETE.equals(intent.getAction())) {
                    String pkg = intent.getData().getSchemeSpecificPart();
                    shadowOf(app.getPackageManager()).removePackage(pkg);
                    System.out.println("removed package: " + pkg);
                } else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                    ShadowSettings.setCanDrawOverlays(true);
                    System.out.println("granted overlay permission");
                    Activity asker = askers.remove(intent);
                    if (asker != null) shadowOf(asker).receiveResult(intent, Activity.RESULT_OK, null);
                } else {
                    start(intent, true);
                }
            }
            while ((intent = shadow.getNextStartedService()) != null) {
                System.out.println("start service: " + intent);
                start(intent, false);
            }
            while ((intent = shadow.getNextStoppedService()) != null) {
                System.out.println("stop service: " + intent);
                if (intent.getComponent() != null && services.containsKey(intent.getComponent().getClassName())) {
                    services.remove(intent.getComponent().getClassName()).destroy();
                }
            }
            Thread.sleep(50);
        }
    }

    /** The package installer: reads the APK through the URI the app hands over and installs its package. */
    private void install(Application app, Uri uri) {
        PackageInfo info;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            File apk = File.createTempFile("install", ".apk");
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            info = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            apk.delete();
        } catch (Exception e) {
            System.out.println("  could not install: " + e);
            return;
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        System.out.println("installed package: " + info.packageName);
    }

    /** The screen: prints each window view added or removed since the round before (activities' own windows aside). */
    private void printWindows(Application app) {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> now = new ArrayList<>();
        for (View v : wm.getViews()) if (!v.getClass().getName().startsWith("com.android.internal.")) now.add(v);
        for (View v : windows) if (!now.contains(v)) System.out.println("window removed: " + describe(v));
        for (View v : now) if (!windows.contains(v)) System.out.println("window added: " + describe(v));
        windows = now;
    }

    private static String describe(View v) {
        return v.getClass().getSimpleName() + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "");
    }

    /** Starts an intent that names one of the app's own classes; others go to apps that are not here. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent, boolean activity) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) return;
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (activity) {
                Activity a = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup().get();
                // Every start is listed here, and other threads' starts may come in between: keep those that ask for a result.
                ShadowActivity.IntentForResult asked;
                while ((asked = shadowOf(a).getNextStartedActivityForResult()) != null) {
                    if (asked.requestCode >= 0) askers.put(asked.intent, a);
                }
            } else {
                org.robolectric.android.controller.ServiceController<? extends Service> service = services.get(cls.getName());
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
                    services.put(cls.getName(), service);
                }
                service.withIntent(intent).startCommand(0, 1);
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    System.out.println("service stopped itself: " + intent.getComponent().getShortClassName());
                    services.remove(cls.getName()).destroy();
                }
            }
        } catch (Throwable t) {
            System.out.println("  could not start: " + t);
        }
    }
}
