package com.draderen.michaellearnstorockofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the tests: runs the IntentServices the app starts and the main looper.
 */
final class Host {
    private static final Map<Class<?>, Service> running = new HashMap<>();

    private Host() {
    }

    /**
     * A new test is a new app: LocalBroadcastManager's process-wide instance, with the receivers of
     * the earlier test's components, is dropped.
     */
    static void newProcess() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        running.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As on a device, a service that the manifest does not declare never runs: the test fails. */
    private static void assertDeclared(Class<?> cls) {
        try {
            RuntimeEnvironment.getApplication().getPackageManager()
                    .getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(), cls), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("not declared in the manifest: " + cls.getName(), e);
        }
    }

    /** Hands the intent to the service's own onHandleIntent, then delivers what it broadcast. */
    static void handle(IntentService service, Intent intent) throws Exception {
        assertDeclared(service.getClass());
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle();
    }

    /**
     * Runs each service the app has started, in order, until none is left: an IntentService's
     * intent goes to a new instance's onHandleIntent, another service's to the onStartCommand of
     * its one running instance.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                handle((IntentService) Robolectric.buildService(cls, intent).create().get(), intent);
            } else {
                assertDeclared(cls);
                Service service = running.get(cls);
                if (service == null) {
                    service = Robolectric.buildService(cls, intent).create().get();
                    running.put(cls, service);
                }
                service.onStartCommand(intent, 0, running.size());
                idle();
            }
        }
    }

    /** Runs the started services and the main looper until the condition holds, for ten seconds at most. */
    static boolean waitUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            runStartedServices();
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
