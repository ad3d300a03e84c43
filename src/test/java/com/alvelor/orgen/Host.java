package com.alvelor.orgen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part under Robolectric: gives the app's bindings their services, runs the
 * services the app starts (an IntentService's work synchronously) and background tasks in place.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric lists a binding among the started services too; these are skipped. */
    private final List<Intent> bindings = new ArrayList<>();
    private int startId;

    Host() {
        // Statics outlive a test: the support library's broadcast manager, with earlier tests'
        // receivers, and the audio cache's registry start afresh in each test.
        try {
            if (field(LocalBroadcastManager.class, "mAppContext").get(LocalBroadcastManager.getInstance(app)) != app) {
                field(LocalBroadcastManager.class, "mInstance").set(null, null);
                field(AudioCacheService.class, "cacheRegistry").set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindings.add(bind(new Intent("com.example.orgen.audio.action.START", null, app, AudioService.class)));
        bindings.add(bind(new Intent(app, AudioCacheService.class)));
        // playTrack binds with its play intent when the service is not bound yet.
        bind(new Intent("com.example.orgen.audio.action.PLAY", null, app, AudioService.class));
    }

    /** The one running instance of a service that is not an IntentService. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create().get());
    }

    @SuppressWarnings("unchecked")
    private Intent bind(Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service((Class<Service>) classOf(intent)).onBind(intent));
        return intent;
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the app started, and what that started, until nothing is left. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void start(Intent intent) {
        if (bindings.stream().anyMatch(intent::filterEquals)) {
            return;
        }
        Class<?> cls = classOf(intent);
        try {
            if (IntentService.class.isAssignableFrom(cls)) {
                IntentService service = (IntentService) Robolectric.buildService((Class<IntentService>) cls, intent)
                        .create().get();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                service((Class<Service>) cls).onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen as the launcher does and runs what it starts. */
    Audio580452 launch() {
        Audio580452 activity = Robolectric.buildActivity(Audio580452.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        run();
        return activity;
    }
}
