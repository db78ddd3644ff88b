/*
 * Robolectric tests for the sound picker, diagnostics and about screens. Before each test the
 * shadow MediaPlayer treats any source as playable with a 1000 ms duration, and each player
 * created is recorded in order so tests can check which one is playing. Sound rows are read by
 * position: child 0 is the title line, child 1 the source and licence text, and child 2 holds the
 * preview and choose buttons. Diagnostics are checked through the alert log stored in Prefs, the
 * shadow AlarmManager and the intents the screen starts.
 */
package com.ixvifen.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows in creation order: index 0 is the first preview started, index 1 the second.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void decoder() {
        // A duration of 1000 ms and no preparation delay, so players are ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static ViewGroup row(Activity a, int i) {
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.soundList)).getChildAt(i);
    }

    /** Button 0 previews, button 1 chooses. */
    private static Button button(Activity a, int row, int which) {
        // The buttons sit in a group that is the row's third child.
        return (Button) ((ViewGroup) row(a, row).getChildAt(2)).getChildAt(which);
    }

    private static String text(View v) { return ((TextView) v).getText().toString(); }

    @Test
    public void soundScreenListsTheRecordingsAndMarksTheChosenOne() {
        SoundActivity a = Robolectric.setupActivity(SoundActivity.class);
        assertEquals(SoundCatalog.ALL.length, ((ViewGroup) a.findViewById(R.id.soundList)).getChildCount());
        for (int i = 0; i < SoundCatalog.ALL.length; i++) {
            String src = text(row(a, i).getChildAt(1));
            assertTrue(src.startsWith(SoundCatalog.ALL[i].source) && src.endsWith(SoundCatalog.ALL[i].license));
        }
        // Choosing row 3 stores its id as both the current and the previous sound.
        button(a, 3, 1).performClick();
        assertEquals("azan", Prefs.get(app).soundId());
        assertEquals("azan", Prefs.get(app).prevSoundId());
        assertEquals(a.getString(R.string.sound_saved), ShadowToast.getTextOfLatestToast());
        // The chosen row's title line gains a second child, a marker the other rows lack.
        assertEquals(2, ((ViewGroup) row(a, 3).getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) row(a, 0).getChildAt(0)).getChildCount());
    }

    @Test
    public void previewPlaysAndItsButtonTurnsToStop() {
        SoundActivity a = Robolectric.setupActivity(SoundActivity.class);
        button(a, 0, 0).performClick();
        assertTrue(players.get(0).isReallyPlaying());
        assertEquals(a.getString(R.string.stop_preview), text(button(a, 0, 0)));
        // Starting a second preview stops the first player, creates a new one and swaps the labels
        // of both buttons.
        button(a, 1, 0).performClick();
        assertFalse(players.get(0).isReallyPlaying());
        assertEquals(a.getString(R.string.preview), text(button(a, 0, 0)));
        assertEquals(a.getString(R.string.stop_preview), text(button(a, 1, 0)));
        // A second click on the same button stops it and restores the label.
        button(a, 1, 0).performClick();
        assertFalse(players.get(1).isReallyPlaying());
        assertEquals(a.getString(R.string.preview), text(button(a, 1, 0)));
    }

    @Test
    public void aPickedFileIsCheckedStoredAndCleared() throws Exception {
        Prefs p = Prefs.get(app);
        p.setSoundId("sabah");
        SoundActivity a = Robolectric.setupActivity(SoundActivity.class);
        a.findViewById(R.id.pickFile).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        // A URI to a file that does not exist is rejected with a toast, and the stored choice is
        // kept.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "none.mp3"))));
        assertEquals(a.getString(R.string.sound_bad_file), ShadowToast.getTextOfLatestToast());
        assertEquals("sabah", p.soundId());

        File f = File.createTempFile("adhan", ".mp3");
        // An existing file is accepted, and the built-in in use before it is kept as the previous
        // id so clearing can restore it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals("file:" + Uri.fromFile(f), p.soundId());
        assertEquals("sabah", p.prevSoundId());
        assertTrue(text(a.findViewById(R.id.customName)).endsWith(f.getName()));

        // Clearing restores the previous built-in and hides the clear button.
        a.findViewById(R.id.clearFile).performClick();
        assertEquals("sabah", p.soundId());
        assertEquals(View.GONE, a.findViewById(R.id.clearFile).getVisibility());
    }

    @Test
    public void diagnosticsShowsTheChecksAndEachDeliverysDelta() {
        // Two deliveries, 12 s and 60 s after their scheduled time; the screen shows the newer one
        // first.
        Prefs.get(app).setAlertLog(AlertLog.append(
                AlertLog.append("", new AlertLog.Entry(2, 100_000L, 112_000L, false, true)),
                new AlertLog.Entry(4, 100_000L, 160_000L, false, false)));
        DiagnosticsActivity a = Robolectric.setupActivity(DiagnosticsActivity.class);
        int[] names = {R.string.diag_notifications, R.string.diag_exact, R.string.diag_battery,
                R.string.diag_volume, R.string.diag_dnd, R.string.diag_system_alarm, R.string.diag_time,
                R.string.diag_next, R.string.diag_count, R.string.diag_lasterror};
        ViewGroup rows = a.findViewById(R.id.diagRows);
        // Each check takes two children, and its name row sits at the even position.
        assertEquals(names.length * 2, rows.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(a.getString(names[i]), text(((ViewGroup) rows.getChildAt(2 * i)).getChildAt(0)));
        }
        LinearLayout log = a.findViewById(R.id.diagLogRows);
        assertEquals(2, log.getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.diagLogEmpty).getVisibility());
        TextView late = (TextView) log.getChildAt(0);
        assertTrue(text(late).contains("+60 ث"));
        // The 60-second delivery gets a different text colour from the 12-second one.
        assertEquals(0xFFB3261E, late.getCurrentTextColor());
        assertTrue(text(log.getChildAt(1)).contains("+12 ث"));
        assertEquals(0xFF1B6E4F, ((TextView) log.getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void diagnosticsButtonsRearmTestPlayAndOpenSettings() {
        DiagnosticsActivity a = Robolectric.setupActivity(DiagnosticsActivity.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        a.findViewById(R.id.diagReschedule).performClick();
        assertEquals(a.getString(R.string.rescheduled), ShadowToast.getTextOfLatestToast());
        assertEquals(Scheduler.planFor(app).size() + 1, alarms.getScheduledAlarms().size());

        // Taken before the click, so the test alarm is expected one minute later, within a second.
        long before = System.currentTimeMillis();
        a.findViewById(R.id.diagTest).performClick();
        ShadowAlarmManager.ScheduledAlarm test = null;
        for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms()) {
            if (shadowOf(s.operation).getSavedIntent().getData().toString().startsWith("adhan://test/")) test = s;
        }
        assertEquals(before + 60_000L, test.getTriggerAtMs(), 1000);
        // Firing the alarm and running the looper lets the receiver log a test entry whose
        // scheduled time is the trigger time, and start the service with the test alert's name.
        alarms.fireAlarm(test);
        shadowOf(Looper.getMainLooper()).idle();
        AlertLog.Entry e = AlertLog.last(Prefs.get(app).alertLog());
        assertTrue(e.test);
        assertEquals(test.getTriggerAtMs(), e.scheduledAt);
        assertEquals(a.getString(R.string.test_alert), shadowOf(app).getNextStartedService().getStringExtra("name"));

        a.findViewById(R.id.diagPlay).performClick();
        Intent play = shadowOf(a).getNextStartedService();
        assertEquals(AdhanService.class.getName(), play.getComponent().getClassName());
        assertEquals(a.getString(R.string.test_alert), play.getStringExtra("name"));

        a.findViewById(R.id.diagSettings).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.ixvifen.adhan", settings.getDataString());
    }

    @Test
    public void aboutListsEveryRecordingWithItsLicence() throws Exception {
        String t = text(Robolectric.setupActivity(AboutActivity.class).findViewById(R.id.aboutText));
        // The text opens with the title and the version name read from PackageManager.
        assertTrue(t.startsWith("تطبيق الأذان — نسخة "
                + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName));
        int links = 0;
        for (SoundCatalog.Sound s : SoundCatalog.ALL) {
            assertTrue(t.contains("• " + s.title + " (" + s.length + ")\n" + s.source + "\n"));
            assertTrue(t.contains(s.pageUrl));
            // Only recordings with a licence URL add a creativecommons link, so the count of links
            // must match.
            if (s.licenseUrl.length() > 0) links++;
        }
        assertEquals(links, t.split("https://creativecommons").length - 1);
        assertTrue(t.endsWith("بفارق دقيقة كأقصى حد."));
    }
}
