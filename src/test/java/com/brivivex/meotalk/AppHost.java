package com.brivivex.meotalk;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app under Robolectric: creates each activity and service of the app that the app
 * starts and runs its lifecycle, and lets time pass on the main looper along with the real clock, so that timers,
 * network replies and pushes arrive. Services that the app binds are bound for real (robolectric.bindRealServices,
 * set in the pom). Intents for other apps (camera, gallery, installer, ...) are kept in {@link #external}.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> external = new ArrayList<>();
    private final LinkedList<ActivityController<? extends Activity>> activities = new LinkedList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private long clock = System.currentTimeMillis();

    /** Starts the app from its launcher activity, as the home screen does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            return current();
        }
        ActivityController<? extends Activity> previous = activities.peek();
        if (previous != null) {
            leaving(previous.get());
            previous.pause();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
                if (a.get().getClass().getName().equals(component.getClassName())) {
                    ActivityController<? extends Activity> gone;
                    do {
                        gone = activities.pop();
                        if (gone == previous) gone.stop();
                        gone.destroy();
                    } while (gone != a);
                    break;
                }
            }
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(activityClass(component), intent).setup();
        reached(next.get());
        if (previous != null && activities.contains(previous)) previous.stop();
        activities.push(next);
        return next.get();
    }

    /** The activity in front, or null. */
    public Activity current() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Lets the app run until the condition holds, for at most the given time; tells whether it held. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Ends every activity and service, as when the process goes. What the app asked for last (a service to start,
     * a binding on its way) happens first, so that it ends too; nothing it asks for while ending is started.
     */
    public void close() {
        step();
        shadowOf(Looper.getMainLooper()).idle();
        if (!activities.isEmpty()) activities.peek().pause().stop();
        while (!activities.isEmpty()) activities.pop().destroy();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Called when an activity comes to the front. */
    protected void reached(Activity activity) {
    }

    /** Called before an activity leaves the front. */
    protected void leaving(Activity activity) {
    }

    private void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (boundForReal(intent.getComponent())) continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, service);
            }
            service.startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) start(intent);
        ActivityController<? extends Activity> top = activities.peek();
        for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
            if (!a.get().isFinishing()) continue;
            activities.remove(a);
            if (a == top) {
                leaving(a.get());
                a.pause().stop();
            }
            a.destroy();
        }
        if (top != null && activities.peek() != top && !activities.isEmpty()) {
            activities.peek().restart().resume();
            reached(current());
        }
    }

    /** Robolectric lists a service that the app binds among the started ones too, though it is bound for real. */
    private static boolean boundForReal(ComponentName component) {
        Object bound = ReflectionHelpers.getField(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "realBoundServices");
        return ((Map<?, ?>) ReflectionHelpers.getField(bound, "records")).containsKey(component);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(ComponentName component) {
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Recreates the activity in front, as Android does on a configuration change such as rotation; gives the new one. */
    public Activity recreate() {
        return activities.peek().recreate().get();
    }
}
