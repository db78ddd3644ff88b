/*
 * Robolectric tests of the alarm chain, from arming through delivery and playback to the
 * fallbacks. Scheduler.reschedule and the boot and top-up broadcasts fill the shadowed
 * AlarmManager. AdhanReceiver logs each delivery into Prefs, re-arms, and starts AdhanService. The
 * service plays through a shadowed MediaPlayer under a wake lock. SoundFallback and SoundCatalog
 * cover the cases where the service or a chosen file cannot be used. All tests share one
 * Application, so Prefs written through any context is read back through app.
 */
package com.ixvifen.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmChainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The players the app creates, as the device's decoder would see them. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Runs before each test so that every player the app builds has media it can prepare and
     * finish.
     */
    @Before
    public void decoder() {
        // Every source reports a 1000 ms duration with no preparation delay, so a clip ends about
        // one second after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reads back the intent wrapped in the alarm's PendingIntent, which carries the action and the
     * idx, name and scheduled extras.
     */
    private static Intent intentOf(ShadowAlarmManager.ScheduledAlarm a) {
        return shadowOf(a.operation).getSavedIntent();
    }

    /**
     * Returns the first prayer alarm in the shadow's list, skipping the top-up alarm that shares
     * the chain.
     */
    private ShadowAlarmManager.ScheduledAlarm firstPrayerAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            if (AdhanReceiver.ACTION_ADHAN.equals(intentOf(a).getAction())) return a;
        }
        throw new AssertionError("no prayer alarm");
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Sends the receiver the same broadcast an alarm would, with the scheduled time stamped as
     * now, then drains the main looper so the receiver's work is done before any assertion.
     */
    private void deliver(int idx) {
        app.sendBroadcast(new Intent(app, AdhanReceiver.class).setAction(AdhanReceiver.ACTION_ADHAN)
                .putExtra("idx", idx).putExtra("scheduled", System.currentTimeMillis()));
        idle();
    }

    @Test
    public void rescheduleSetsAnAlarmClockPerPrayerAndTheTopUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        List<AlertPlan.Item> plan = Scheduler.reschedule(app);
        List<ShadowAlarmManager.ScheduledAlarm> all = alarmManager().getScheduledAlarms();
        // One alarm per planned prayer plus the single daily top-up.
        assertEquals(plan.size() + 1, all.size());
        // Expected top-up instant, built on the Cairo calendar: the current moment moved one day
        // forward, then set to 00:10:00.000.
        Calendar topUp = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        topUp.add(Calendar.DAY_OF_YEAR, 1);
        topUp.set(Calendar.HOUR_OF_DAY, 0);
        topUp.set(Calendar.MINUTE, 10);
        topUp.set(Calendar.SECOND, 0);
        topUp.set(Calendar.MILLISECOND, 0);
        for (ShadowAlarmManager.ScheduledAlarm a : all) {
            Intent it = intentOf(a);
            if (AdhanReceiver.ACTION_TOPUP.equals(it.getAction())) {
                assertEquals(topUp.getTimeInMillis(), a.getTriggerAtMs());
                continue;
            }
            // Only prayer alarms are set as alarm clocks; the top-up was handled above and
            // skipped.
            assertNotNull(a.getAlarmClockInfo());
            int idx = it.getIntExtra("idx", -1);
            assertEquals(Scheduler.nameOf(app, idx), it.getStringExtra("name"));
            assertEquals(a.getTriggerAtMs(), it.getLongExtra("scheduled", 0));
            boolean planned = false;
            // Each armed prayer alarm must match a plan item on both the prayer index and the
            // instant.
            for (AlertPlan.Item i : plan) planned |= i.idx == idx && i.at == a.getTriggerAtMs();
            assertTrue(planned);
        }
        Prefs p = Prefs.get(app);
        // The plan is time-ordered, so its first item is the one Prefs must show as the next
        // alarm.
        assertEquals(plan.get(0).at, p.nextAlarmAt());
        assertEquals(plan.get(0).idx, p.nextAlarmIdx());
        assertEquals(plan.size(), p.scheduledCount());
    }

    /**
     * Without exact-alarm permission, each alarm, the top-up included, is expected to be inexact,
     * with no alarm-clock info and the heuristic window.
     */
    @Test
    public void withoutExactAlarmsTheAlarmsAreInexact() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Scheduler.reschedule(app);
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            assertNull(a.getAlarmClockInfo());
            assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, a.getWindowLengthMs());
        }
    }

    @Test
    public void bootAndTheTopUpRearmFromCurrentSettings() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(Scheduler.planFor(app).size() + 1, alarmManager().getScheduledAlarms().size());
        Prefs.get(app).setAlerts(false);
        // With alerts switched off, the earliest alarm is fired. The re-arm from current settings
        // must leave only the top-up and a scheduled count of zero.
        alarmManager().fireAlarm(alarmManager().peekNextScheduledAlarm());
        idle();
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        assertEquals(0, Prefs.get(app).scheduledCount());
    }

    @Test
    public void aPrayerAlarmIsLoggedAndPlayedUntilItEnds() {
        Scheduler.reschedule(app);
        ShadowAlarmManager.ScheduledAlarm alarm = firstPrayerAlarm();
        int idx = intentOf(alarm).getIntExtra("idx", -1);
        alarmManager().fireAlarm(alarm);
        idle();
        AlertLog.Entry e = AlertLog.last(Prefs.get(app).alertLog());
        assertEquals(idx, e.prayerIdx);
        assertEquals(alarm.getTriggerAtMs(), e.scheduledAt);
        assertFalse(e.test);
        // Exact alarms are not granted in this test, so the logged entry records them as not
        // granted.
        assertFalse(e.exactGranted);
        // Delivering a prayer also re-arms the whole chain.
        assertEquals(Scheduler.planFor(app).size() + 1, alarmManager().getScheduledAlarms().size());

        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), svc.getComponent().getClassName());
        ServiceController<AdhanService> c = Robolectric.buildService(AdhanService.class, svc).create().startCommand(0, 1);
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith(Scheduler.nameOf(app, idx)));
        assertEquals(app.getString(R.string.stop), n.actions[0].title);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(players.get(0).isReallyPlaying());

        // Two seconds outlast the 1000 ms clip. Completion must stop the service and release the
        // wake lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertFalse(lock.isHeld());
    }

    @Test
    public void theStopActionEndsAChosenFile() throws Exception {
        Uri file = Uri.fromFile(File.createTempFile("adhan", ".mp3"));
        // A "file:" prefix before a URI selects a user-chosen file instead of a built-in sound.
        Prefs.get(app).setSoundId("file:" + file);
        ServiceController<AdhanService> c = Robolectric.buildService(AdhanService.class,
                new Intent(app, AdhanService.class).putExtra("name", "x")).create().startCommand(0, 1);
        assertEquals(file, players.get(0).getSourceUri());
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        // Sends the notification's stop action back to the same service as a second start command.
        c.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertFalse(players.get(0).isReallyPlaying());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void switchedOffOrRepeatedAlarmsAreSkippedButRearm() {
        Prefs p = Prefs.get(app);
        // Dhuhr is switched off on its own, then the master switch is turned off before Asr.
        // Neither delivery may start the service or write the log, yet each still re-arms.
        p.setEnabled(PrayerCalc.DHUHR, false);
        deliver(PrayerCalc.DHUHR);
        p.setAlerts(false);
        deliver(PrayerCalc.ASR);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", p.alertLog());
        // With alerts off, the re-arm leaves only the top-up alarm.
        assertEquals(1, alarmManager().getScheduledAlarms().size());

        p.setAlerts(true);
        // Seeds the log with an Asr entry fired 40 seconds ago. The next Asr delivery is treated
        // as a repeat: no service starts, no entry is added, and the full chain is still re-armed.
        p.setAlertLog(AlertLog.append("", new AlertLog.Entry(PrayerCalc.ASR, 1L,
                System.currentTimeMillis() - 40_000L, false, true)));
        deliver(PrayerCalc.ASR);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, AlertLog.parse(p.alertLog()).size());
        assertEquals(Scheduler.planFor(app).size() + 1, alarmManager().getScheduledAlarms().size());
    }

    @Test
    public void aTestAlertSkipsTheSwitchesAndTheRepeatGuard() {
        Prefs.get(app).setAlerts(false);
        deliver(-1);
        deliver(-1);
        assertEquals(2, shadowOf(app).getAllStartedServices().size());
        List<AlertLog.Entry> log = AlertLog.parse(Prefs.get(app).alertLog());
        assertEquals(2, log.size());
        assertTrue(log.get(0).test);
    }

    @Test
    public void whenTheServiceCannotStartTheNotificationPlaysABuiltIn() throws Exception {
        // A context whose foreground-service start throws, as a background start can.
        Context noService = new ContextWrapper(app) {
            @Override public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("background start");
            }
        };
        Prefs p = Prefs.get(app);
        p.setSoundId("file:" + Uri.fromFile(File.createTempFile("adhan", ".mp3")));
        new AdhanReceiver().onReceive(noService, new Intent(AdhanReceiver.ACTION_ADHAN)
                .putExtra("idx", PrayerCalc.FAJR).putExtra("name", "الفجر"));
        // The receiver does not throw. It stores the exception's class name and posts notification
        // 99 instead. That notification uses the nabawi built-in sound even though a file was
        // chosen.
        assertTrue(p.lastError().contains("IllegalStateException"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(99);
        assertEquals("prayer_sound_nabawi", n.getChannelId());
        assertEquals(Uri.parse("android.resource://com.ixvifen.adhan/" + R.raw.snd_nabawi),
                nm.getNotificationChannel("prayer_sound_nabawi").getSound());

        p.setSoundId("sabah");
        // With a built-in sound chosen, the fallback notification uses that sound's own channel.
        SoundFallback.post(app, "العصر");
        assertEquals("prayer_sound_sabah", shadowOf(nm).getNotification(99).getChannelId());
    }

    @Test
    public void aFailedFallbackIsStoredAsTheLastError() {
        // Making the notification service unavailable must not throw out of SoundFallback.post;
        // the failure is stored as the last error instead.
        Context broken = new ContextWrapper(app) {
            @Override public Object getSystemService(String name) {
                if (NOTIFICATION_SERVICE.equals(name)) throw new SecurityException("denied");
                return super.getSystemService(name);
            }
        };
        SoundFallback.post(broken, "الظهر");
        assertTrue(Prefs.get(app).lastError().endsWith("SecurityException"));
    }

    @Test
    public void aMissingFileFallsBackOnceAndLeavesANote() {
        Prefs p = Prefs.get(app);
        p.setPrevSoundId("azan");
        // Points the chosen sound at a file that does not exist in the cache directory.
        p.setSoundId("file:" + Uri.fromFile(new File(app.getCacheDir(), "gone.mp3")));
        SoundChoice.Result r = SoundCatalog.resolveCurrent(app);
        assertTrue(r.fellBack);
        // Resolving falls back to the previous id, saves it as the current sound, and leaves a
        // note ending with its title.
        assertEquals("azan", p.soundId());
        assertTrue(p.fallbackNote().endsWith(SoundCatalog.titleOf("azan")));
        p.setFallbackNote(null);
        // Once the note is cleared, the sound is a built-in and resolving again neither falls back
        // nor writes a new note.
        assertFalse(SoundCatalog.resolveCurrent(app).fellBack);
        assertNull(p.fallbackNote());
    }
}
