package com.Raltatra.BTS.airplanepartOffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the app's services under Robolectric, which runs none by itself: one real
 * instance per service class, created on first use, gets the intents the app starts
 * (startService and startForegroundService) and the binds it makes; a service that stops itself
 * with its latest start id, or that the app stops, is destroyed unless it is bound, and the next
 * start creates it again. Work on background threads (IntentService, AsyncTask, HTTP) comes back through the main
 * looper, so run and runUntil idle it between rounds.
 */
public class HostServices {

    private final Application application;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /** Services with a registered binder: they live on when stopped, as bound services do. */
    private final Set<String> bound = new HashSet<>();

    public HostServices(Application application) {
        this.application = application;
    }

    /** The running instance of serviceClass, created (onCreate) when there is none. */
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, new Intent(application, serviceClass)).create();
            running.put(serviceClass.getName(), controller);
            lastStartIds.put(serviceClass.getName(), 0);
        }
        return serviceClass.cast(controller.get());
    }

    /** Hands intent to onStartCommand of the service its component names, as startService does. */
    public void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        service(serviceClass(name));
        int startId = lastStartIds.get(name) + 1;
        lastStartIds.put(name, startId);
        running.get(name).withIntent(intent).startCommand(0, startId);
    }

    /**
     * Makes a later bindService(intent) connect to the real service (created when needed): its
     * onBind binder is registered for the intent, matched by action, component and categories.
     * Returns the binder.
     */
    public IBinder registerBinder(Intent intent) {
        Service service = service(serviceClass(intent.getComponent().getClassName()));
        IBinder binder = service.onBind(intent);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        bound.add(intent.getComponent().getClassName());
        return binder;
    }

    /** Whether an instance of serviceClass is running (created and not destroyed). */
    public boolean isRunning(Class<? extends Service> serviceClass) {
        return running.containsKey(serviceClass.getName());
    }

    /**
     * One round: destroys the unbound services that stopped themselves with their latest start id,
     * hands every started intent to its service, destroys the unbound services the app stopped
     * and those that stopped themselves meanwhile, then idles the main looper, so what a service
     * posted before it stopped is delivered. Returns whether any intent was started or stopped.
     */
    public boolean run() {
        destroyStopped();
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            start(intent);
            busy = true;
        }
        while ((intent = shadowOf(application).getNextStoppedService()) != null) {
            if (!bound.contains(intent.getComponent().getClassName())) {
                destroy(intent.getComponent().getClassName());
            }
            busy = true;
        }
        destroyStopped();
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    private void destroyStopped() {
        for (String name : new ArrayList<>(running.keySet())) {
            ShadowService shadow = shadowOf(running.get(name).get());
            int stopId = shadow.getStopSelfId();
            if (!bound.contains(name) && shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(name))) {
                destroy(name);
            }
        }
    }

    /** Runs rounds, at least one, until done holds; fails after 10 seconds. */
    public void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            boolean busy = run();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Services did not settle");
            }
            if (!busy) {
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Destroys every running service and drops the starts not handed over, as a process end does. */
    public void destroyAll() {
        shadowOf(application).clearStartedServices();
        for (String name : new ArrayList<>(running.keySet())) {
            destroy(name);
        }
    }

    private void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        bound.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name, true, application.getClassLoader());
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
