package com.mivoro.surahalbaqara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The device's part that Robolectric does not play: it runs the services the app started, hands a bound service
 * its real binder, gives MediaPlayer its media info and a packaged track its tags (as a decoder would) and mounts
 * external storage.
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

    /**
     * The artist, album and year that MediaMetadataRetriever reads from a packaged track. Every asset opens into the
     * one package file, so its offset there names it whichever descriptor it is opened with.
     */
    public static void tagAsset(String path, String artist, String album, String year) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        try (AssetFileDescriptor asset = app().getAssets().openFd(path)) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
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
