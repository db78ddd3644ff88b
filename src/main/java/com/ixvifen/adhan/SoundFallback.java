/*
 * Posts a high-priority, alarm-category notification for a prayer and relies on the notification's
 * own sound rather than a player. It resolves the current choice through
 * SoundCatalog.resolveCurrent, which may itself record a fallback in Prefs, and replaces any
 * custom file with the default built-in. On API 26 and above the sound belongs to a channel
 * created once per sound id; below that, sound and maximum priority are set on the builder. Any
 * failure is logged and stored as the last error instead of being thrown to the caller.
 */
package com.ixvifen.adhan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Backstop for when the adhan cannot be played directly: posts a HIGH-priority
 * notification whose own sound is a built-in muezzin recording, so the OS plays
 * it itself.
 *
 * The channel id is per sound, since a channel's sound cannot be changed once
 * created.
 */
public final class SoundFallback {
    private SoundFallback() {}

    /**
     * A fixed id means each post replaces the previous fallback notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 99;

    /** Posts the fallback adhan notification for the given prayer. */
    public static void post(Context c, String prayerName) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            SoundChoice.Result res = SoundCatalog.resolveCurrent(c);
            // The notification can only play a built-in recording (raw resource),
            // so a user-picked file is replaced by the default one here.
            String soundId = res.isCustom() ? SoundChoice.DEFAULT_ID : res.builtinId;
            // For example, "prayer_sound_sabah"; choosing a different sound creates a new channel,
            // while earlier channels remain registered.
            String channelId = "prayer_sound_" + soundId;

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only when absent, so the settings below take effect only
                // the first time a sound id is posted; changing them means using a new channel id.
                if (nm.getNotificationChannel(channelId) == null) {
                    NotificationChannel ch = new NotificationChannel(channelId,
                            "أذان (احتياطي)", NotificationManager.IMPORTANCE_HIGH);
                    ch.setDescription("بيتشغّل لو خدمة الأذان مش قادرة تشتغل");
                    // The android.resource URI names the raw resource by its numeric id inside
                    // this package.
                    ch.setSound(Uri.parse("android.resource://" + c.getPackageName()
                            + "/" + SoundCatalog.find(soundId).rawRes),
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    ch.enableVibration(true);
                    // No initial delay, 700 ms of vibration, a 400 ms pause, then 700 ms more.
                    ch.setVibrationPattern(new long[]{0, 700, 400, 700});
                    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    nm.createNotificationChannel(ch);
                }
                b = new Notification.Builder(c, channelId);
            } else {
                // Before API 26 there are no channels, so priority and sound are set on each
                // notification.
                b = new Notification.Builder(c);
                b.setPriority(Notification.PRIORITY_MAX);
                b.setSound(Uri.parse("android.resource://" + c.getPackageName()
                        + "/" + SoundCatalog.find(soundId).rawRes));
            }

            // Tapping the notification opens MainActivity; the immutable flag is given because
            // newer platform versions require pending intents to declare their mutability.
            PendingIntent pi = PendingIntent.getActivity(c, 0,
                    new Intent(c, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            b.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(c.getString(R.string.adhan_now) + " " + prayerName)
                    .setContentText(c.getString(R.string.time_now) + " " + prayerName)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setContentIntent(pi);

            nm.notify(NOTIFICATION_ID, b.build());
        } catch (Throwable t) {
            Log.e("SoundFallback", "post failed", t);
            // Records the exception's class name as the last error in Prefs; catching Throwable
            // means posting never throws back to its caller.
            Prefs.get(c).setLastError("تعذّر حتى إرسال إشعار الأذان: " + t.getClass().getSimpleName());
        }
    }
}
