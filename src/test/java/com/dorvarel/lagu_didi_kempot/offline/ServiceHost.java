/*
 * Takes the system's place in starting services under Robolectric: start creates or reuses one
 * real instance per class name and calls onStartCommand with a rising start id, and bind makes an
 * instance answer bindService. run repeatedly idles the main looper, passes on intents the app
 * started, and drains each IntentService worker looper until nothing is left. start, get and run
 * all use the same class-name map. The constructor has to run before any service work, because it
 * replaces the AsyncTask executor and clears the LocalBroadcastManager singleton.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, which runs no service by itself: it hands the intents that
 * the app starts, and its bindings, to real service instances, and idles the loopers.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so there is at most one live controller per service class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists each bindService among the started services too; the system starts none. */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Starts at 0 and is pre-incremented, so the first onStartCommand gets id 1 and every later
     * call gets a higher id.
     */
    private int startId;

    ServiceHost() {
        // AsyncTasks run at once, their results come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test is a fresh process: receivers registered by earlier tests' services are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Makes a real instance of the service answer bindService for its class. */
    <T extends Service> T bind(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.put(serviceClass.getName(), controller);
        bindIntents.add(new Intent(app, serviceClass));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                controller.get().onBind(new Intent(app, serviceClass)));
        return controller.get();
    }

    /** The live instance of a service class, or null. */
    <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return (controller == null) ? null : serviceClass.cast(controller.get());
    }

    /** Hands one started intent to its service, as the system would. */
    void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // An IntentService that stopped itself is finished: its worker looper is drained, it is
        // destroyed, and a new instance is built below.
        if (controller != null && controller.get() instanceof IntentService && shadowOf(controller.get()).isStoppedBySelf()) {
            idle(controller.get());
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            try {
                // create() runs onCreate, which for an IntentService sets up the worker looper
                // that idle drains.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    /** Runs everything the app started until nothing is left to do. */
    void run() {
        // The 1000-round limit turns services that keep starting one another into a test failure
        // instead of a hang.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // filterEquals compares action, data, type, component and categories, but not
                // extras.
                if (bindIntents.stream().noneMatch(intent::filterEquals)) {
                    start(intent);
                }
                // Goes back to idling the main looper after each delivery, before the worker
                // loopers are drained.
                continue;
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                idle(controller.get());
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Returns only once no started intent is waiting and the main looper is idle after the
            // workers were drained.
            if (shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the services never settled");
    }

    private static void idle(Service service) {
        if (service instanceof IntentService) {
            // Reads the private looper field of IntentService, and skips the looper if its thread
            // has already ended after the service was destroyed.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            if (looper != null && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
