package com.mivoro.surahalbaqara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The device's part that Robolectric does not play: it runs the services the app started, hands a bound service
 * its real binder, gives MediaPlayer its media info (as a decoder would) and mounts external storage.
 */
public final class Host {
    /** Every track decodes as this many ms. */
    public static final int TRACK_MS = 3000;
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Host() {
    }

    public static void install() {
        running.clear();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The running instance of a long-lived service, created on first use, its binder handed to bindService. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
            Intent bind = new Intent(app(), type);
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), type), controller.get().onBind(bind));
        }
        return (T) controller.get();
    }

    /** Runs every service intent the app has started, until none is left, and the main looper after each. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void runStartedServices() {
        Intent intent;
        idle();
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
            } else {
                service(type).onStartCommand(intent, 0, ++startId);
            }
            idle();
        }
    }

    /** Lets time pass on the main looper, running what falls due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        runStartedServices();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
