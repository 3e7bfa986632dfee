package com.normerio.marshmellobestsongs;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, as Android would do it: a media stand-in so that MediaPlayer
 * accepts a source, the app's bound services created and handed to bindService, every started
 * service intent run, and Audio596014 launched.
 */
public final class Host {

    static ActivityController<Audio596014> controller;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the screen with its services, as a tap on the launcher icon would. */
    static Audio596014 start() {
        services.clear();
        forgetBroadcastManager();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        bind(AudioService.class, null);
        bind(AudioCacheService.class, new Intent(app(), AudioCacheService.class));
        controller = Robolectric.buildActivity(Audio596014.class).setup();
        settle();
        return controller.get();
    }

    /** The broadcast manager is a static of the app's process: each test's app gets a new one. */
    static void forgetBroadcastManager() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the service's binder to bindService: for that intent, or for any intent when none is given. */
    private static void bind(Class<? extends Service> type, Intent intent) {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        ComponentName name = new ComponentName(app(), type);
        if (intent == null) {
            shadowOf(app()).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app(), type)));
        } else {
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /** The live instance of a bound service. */
    static <T> T service(Class<T> type) {
        return type.cast(services.get(type));
    }

    /** Idles the main looper and runs the started service intents until none is left. */
    static void settle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                run(intent);
            }
        } while (intent != null);
    }

    /** Settles until the condition holds, waiting for work on other threads; fails after 10 s. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void run(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service live = services.get(type);
            if (live != null) {
                // Robolectric records bindService intents as started too; the app's own starts of
                // its bound services always name an action.
                if (intent.getAction() != null) {
                    live.onStartCommand(intent, 0, ++startId);
                }
            } else if (IntentService.class.isAssignableFrom(type)) {
                // A fresh instance handles the intent on this thread, then ends, as an IntentService does.
                ServiceController controller = Robolectric.buildService((Class) type, intent).create();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                controller.destroy();
            } else {
                Service service = (Service) Robolectric.buildService((Class) type, intent).create().get();
                services.put(type, service);
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
