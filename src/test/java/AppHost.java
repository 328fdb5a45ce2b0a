import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;



import apiserver.StubApiServer;

import app.endpoint.LocalProxyServer;

import com.freegm.ui.WebMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does, under Robolectric: the stub API server, the endpoint setting
 * pointed at it, WebMainActivity, and every activity and service the app asks for. Runs until stopped.
 * Run with: mvn -q test -Dtest=AppHost   (port of the stub server: -Dstub.port=18080)
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final Map<String, org.robolectric.android.controller.ServiceController<? extends Service>> services = new HashMap<>();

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
            LocalProxyServer proxy = LocalProxyServer.instance;
            if (!printed && proxy != null && proxy.port() > 0) {
                System.out.println("LocalProxyServer: " + proxy.getBaseUrl() + "  (try: curl " + proxy.getBaseUrl() + "/local/win/state)");
                printed = true;
            }
            Intent intent;
            while ((intent = shadow.getNextStartedActivity()) != null) {
                System.out.println("start activity: " + intent);
                start(intent, true);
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

    /** Starts an intent that names one of the app's own classes; others go to apps that are not here. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent, boolean activity) {
        if (intent.getComponent() == null) return;
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (activity) Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
            else {
                org.robolectric.android.controller.ServiceController<? extends Service> service = services.get(cls.getName());
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
                    services.put(cls.getName(), service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
        } catch (Throwable t) {
            System.out.println("  could not start: " + t);
        }
    }
}
