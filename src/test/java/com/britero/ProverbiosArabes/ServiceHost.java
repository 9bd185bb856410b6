package com.britero.ProverbiosArabes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does the host's part that Robolectric leaves to the test: the real service classes are created,
 * their binders handed to the screens that bind them, and started intents delivered to them.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();

    /*
     * A fresh LocalBroadcastManager (a static singleton that outlives a test in Robolectric's
     * sandbox), so screens left running by earlier tests hear nothing of this one.
     */
    {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric records a bind as a started intent too; these are not handed to onStartCommand. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    /** The one live instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Creates the service and hands its binder to whoever binds to it from now on, by its plain
     * intent or by one with a given action (Robolectric matches a bind intent by action and
     * component, so a screen that binds several services needs one entry for each).
     */
    <T extends Service> T bindable(Class<T> serviceClass, String... actions) {
        T service = service(serviceClass);
        ComponentName component = new ComponentName(app, serviceClass);
        IBinder binder = service.onBind(new Intent(app, serviceClass));
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        List<Intent> intents = new ArrayList<>();
        intents.add(new Intent(app, serviceClass));
        for (String action : actions) {
            intents.add(new Intent(action, null, app, serviceClass));
        }
        for (Intent intent : intents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            bindIntents.add(new Intent.FilterComparison(intent));
        }
        return service;
    }

    /**
     * Runs the main looper, then delivers every recorded started intent to its real service
     * (an IntentService's onHandleIntent runs on this thread), until none is left.
     * Returns the number delivered.
     */
    int deliver() {
        int count = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return count;
            }
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                count++;
                deliver(intent);
            }
        }
    }

    void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            if (service instanceof IntentService) {
                Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Destroys every service created here. */
    void shutdown() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }
}
