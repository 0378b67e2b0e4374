package com.Raltatra.BTS.airplanepartOffline;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.Raltatra.BTS.airplanepartOffline.stubs.FileServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The host's part for the whole app under Robolectric, shared by the start (StartApp) and the
 * tests. It does nothing of the app's own work: the stubs/ FileServer serves stubs/www as the
 * remote hosts, with the JVM's HTTP proxy pointed at it; Robolectric's media player accepts every
 * source and its metadata reader knows the titles (ID3 TIT2) of the assets and served files, as a
 * device's decoders would; the app's real services run through HostServices, with the player and
 * the cache service ready to be bound; external storage is mounted, as on a phone. Robolectric's
 * removeDialog only forgets a managed dialog and its showDialog prepares one only when creating it;
 * HostShadowActivity (robolectric.properties) makes both do what a device's Activity does.
 */
public class AppHost {

    public final Application application = RuntimeEnvironment.getApplication();
    public final HostServices services = new HostServices(application);
    private final FileServer server = new FileServer();
    private ActivityController<Audio528730> launched;

    public AppHost() throws IOException {
        File www = new File("stubs/www");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start(www)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process has no cache maps: drop those a former run left in the statics.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio528730_cache.dat", null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // Every asset is a part of the one resource apk, told apart by its offset in it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        String folder = "Audio528730/playlist_969206_417767_528730";
        for (String name : application.getAssets().list(folder)) {
            AssetFileDescriptor fd = application.getAssets().openFd(folder + "/" + name);
            try (InputStream in = fd.createInputStream()) {
                addTitle(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), in);
            }
        }
        for (File host : www.listFiles()) {
            for (File file : Files.walk(host.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile)
                    .toArray(File[]::new)) {
                try (InputStream in = new FileInputStream(file)) {
                    addTitle(DataSource.toDataSource("http://" + www.toPath().relativize(file.toPath())), in);
                }
            }
        }
        services.registerBinder(new Intent("com.Acme.BTS.airplanepartOffline.audio.action.START", null,
                application, AudioService.class));
        services.registerBinder(new Intent("com.example.BTS.airplanepartOffline.AudioCache.action.START", null,
                application, AudioCacheService.class));
    }

    /**
     * Starts the activity that the manifest's launcher intent names, brought to resumed, and runs
     * the services it starts until nothing has moved for a while.
     */
    public ActivityController<Audio528730> launch() {
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        launched = Robolectric.buildActivity(Audio528730.class, launcher).setup();
        settle();
        return launched;
    }

    /**
     * Runs the services and the main looper until 50 rounds in a row, 10 ms apart, moved nothing.
     */
    public void settle() {
        int[] quiet = {0};
        services.runUntil(() -> {
            quiet[0] = services.run() ? 0 : quiet[0] + 1;
            sleep();
            return quiet[0] >= 50;
        });
    }

    /**
     * Closes the launched activity (paused, stopped, destroyed: its receivers and bindings end with
     * it, so none lingers into the next run), then ends the services and the server.
     */
    public void close() {
        if (launched != null && !launched.get().isDestroyed()) {
            launched.pause().stop().destroy();
        }
        services.destroyAll();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the title frame of an ID3v2.3 or 2.4 tag (ISO-8859-1 or UTF-8 text), if there is one.
     */
    private static void addTitle(DataSource dataSource, InputStream in) throws IOException {
        byte[] head = in.readNBytes(10);
        if (head.length < 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3') {
            return;
        }
        byte[] tag = in.readNBytes(synchsafe(head, 6));
        for (int at = 0; at + 10 <= tag.length && tag[at] != 0; ) {
            String id = new String(tag, at, 4, StandardCharsets.ISO_8859_1);
            int size = head[3] == 4 ? synchsafe(tag, at + 4)
                    : ((tag[at + 4] & 0xff) << 24) | ((tag[at + 5] & 0xff) << 16) | ((tag[at + 6] & 0xff) << 8) | (tag[at + 7] & 0xff);
            if (id.equals("TIT2") && size > 1) {
                String title = new String(tag, at + 11, size - 1,
                        tag[at + 10] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
                ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_TITLE,
                        title.replace("\0", ""));
                return;
            }
            at += 10 + size;
        }
    }

    private static int synchsafe(byte[] bytes, int at) {
        return ((bytes[at] & 0x7f) << 21) | ((bytes[at + 1] & 0x7f) << 14) | ((bytes[at + 2] & 0x7f) << 7) | (bytes[at + 3] & 0x7f);
    }
}
