/*
 * Plays one adhan as a foreground service and stops itself when playback ends or fails. A start
 * command posts an ongoing alarm-category notification with a Stop action that sends the service
 * back to itself. It then takes a capped partial wake lock and plays the currently resolved sound,
 * either a user URI or a built-in raw resource, through MediaPlayer with alarm audio usage. The
 * player and wake lock are the only shared state. stopPlayback is the single teardown for both,
 * and it is called before every new play, on completion, on error, on Stop and in onDestroy.
 */
package com.ixvifen.adhan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the adhan reliably:
 *  - runs as a foreground service,
 *  - acquires a wake lock so the CPU stays on while the melody is playing,
 *  - plays via MediaPlayer with the ALARM audio usage (same as the phone alarm),
 *  - stops itself when the chosen sound finishes.
 * Started from the broadcast receiver.
 */
public class AdhanService extends Service {

    public static final String CHANNEL_ID = "prayer_now";
    public static final String EXTRA_NAME = "name";
    public static final String ACTION_STOP = "com.ixvifen.adhan.STOP";

    /**
     * Set as soon as the player is created, so stopPlayback also releases one whose source or
     * prepare failed.
     */
    private MediaPlayer player;
    private PowerManager.WakeLock lock;

    /** Idempotently registers the prayer alert channel. */
    public static void createChannel(Context ctx) {
        // Channels only exist from API 26; older systems use the builder priority in
        // buildNotification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Returning early keeps the user's own later changes to the channel, which a recreate
        // would not alter anyway.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return; // already present — be a no-op
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "تنبيه الصلاة",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("تنبيه وقت الصلاة وتشغيل الأذان");
        // The channel is silent so its sound cannot overlap the MediaPlayer adhan.
        ch.setSound(null, null); // we play sound ourselves
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 700, 400, 700});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop requests come from the notification's Stop action and tear down before any
        // notification is rebuilt.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopPlayback();
            stopSelf();
            return START_NOT_STICKY;
        }
        String name = intent != null ? intent.getStringExtra(EXTRA_NAME) : null;
        if (name == null) name = "";

        // Make sure the channel exists before posting the foreground notification.
        createChannel(this);

        // This must come promptly after startForegroundService, or the system stops the app. Id 1
        // is reused, so a second adhan replaces the first notification.
        startForeground(1, buildNotification(name));
        play();
        return START_NOT_STICKY; // never revive an adhan after the process is killed
    }

    private Notification buildNotification(String name) {
        Intent open = new Intent(this, MainActivity.class);
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        // FLAG_UPDATE_CURRENT refreshes their extras.
        PendingIntent contentPi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stop = new Intent(this, AdhanService.class);
        stop.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 1, stop,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
            b.setPriority(Notification.PRIORITY_MAX); // IMPORTANCE_HIGH on pre-O
        }
        b.setSmallIcon(R.drawable.ic_notification)
         .setContentTitle(getString(R.string.adhan_now) + " — " + name)
         .setContentText(getString(R.string.time_now) + " " + name)
         .setCategory(Notification.CATEGORY_ALARM)
         // Shown on the lock screen (Public).
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setOngoing(true)
         .setContentIntent(contentPi)
         .addAction(new Notification.Action.Builder(0, getString(R.string.stop), stopPi).build());
        return b.build();
    }

    private void play() {
        // Releases any earlier player and lock first, so a second start while playing replaces the
        // sound instead of overlapping it.
        stopPlayback();
        // Taken after that teardown, which would otherwise release it again at once.
        acquireLock();
        // Resolve the currently chosen sound: either a user file or a built-in one.
        SoundChoice.Result cur = SoundCatalog.resolveCurrent(this);
        try {
            MediaPlayer mp = new MediaPlayer();
            player = mp;
            if (cur.isCustom()) {
                mp.setDataSource(this, Uri.parse(cur.customUri));
            } else {
                // SoundCatalog.find is called with the resolved built-in id, and its rawRes
                // supplies the resource.
                setRawSource(mp, SoundCatalog.find(cur.builtinId).rawRes);
            }
            // ALARM usage — the same volume channel as the phone's alarm clock.
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // Natural end of the sound releases the player and lock, then ends the service so
                // the notification goes away.
                @Override public void onCompletion(MediaPlayer mp) { stopPlayback(); stopSelf(); }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("AdhanService", "media error " + what + "/" + extra);
                    // A failed adhan must not die silently — record the key error line.
                    Prefs.get(AdhanService.this).setLastError("خطأ في تشغيل الصوت (" + what + "/" + extra + ")");
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    stopPlayback(); stopSelf(); return true;
                }
            });
            // prepare is synchronous, so start runs on a ready player. A bad source throws here
            // and lands in the catch below.
            mp.prepare();
            mp.start();
        } catch (Throwable t) {
            // Record the key line for the in-app error indicator; Logcat has the full trace.
            Log.e("AdhanService", "play failed", t);
            Prefs.get(this).setLastError("تعذّر تشغيل الأذان: " + t.getClass().getSimpleName());
            stopPlayback();
            stopSelf();
        }
    }

    /** Use AssetFileDescriptor when possible; fall back to extracting to cache for broader reliability. */
    private void setRawSource(MediaPlayer mp, int rawRes) throws Exception {
        // openRawResourceFd returns null for compressed resources, which is what sends control to
        // the cache copy below.
        AssetFileDescriptor fd = getResources().openRawResourceFd(rawRes);
        if (fd != null) {
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor is closed right after setDataSource has taken the offset and length.
            fd.close();
            return;
        }
        // No descriptor — extract to the app cache and play the file.
        File out = new File(getCacheDir(), "snd_" + rawRes + ".mp3");
        // An empty file, left for example by an interrupted copy, is written again rather than
        // played.
        if (!out.exists() || out.length() == 0) {
            // Both streams close even when the copy fails, and a partial file is removed so a
            // later run copies again instead of playing it.
            try (InputStream in = getResources().openRawResource(rawRes);
                 FileOutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            } catch (IOException e) {
                out.delete();
                throw e;
            }
        }
        mp.setDataSource(out.getAbsolutePath());
    }

    private void acquireLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "adhan:playing");
        // With reference counting off, one release frees the lock however many acquires preceded
        // it.
        lock.setReferenceCounted(false);
        // The 15-minute timeout releases the lock even if neither completion nor error ever fires.
        lock.acquire(15 * 60 * 1000L); // safety cap: 15 minutes
    }

    private void stopPlayback() {
        if (player != null) {
            // Each step is guarded on its own so that a player in a bad state still gets released
            // and the lock still freed.
            try { if (player.isPlaying()) player.stop(); } catch (Throwable ignored) {}
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
        if (lock != null) {
            try { if (lock.isHeld()) lock.release(); } catch (Throwable ignored) {}
            lock = null;
        }
    }

    /**
     * Covers the system destroying the service mid-adhan, so the player and wake lock are not
     * leaked.
     */
    @Override public void onDestroy() { stopPlayback(); super.onDestroy(); }

    /**
     * Null because the service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
