/*
 * Robolectric tests that drive MainActivity through launches, clicks, dialogs, permission results
 * and deep links, then check its views, the stored Prefs and the alarms held by the shadow
 * AlarmManager. The helpers build the activity from a MAIN or VIEW intent, read texts and cells
 * from the prayer row grid, and format instants for comparison. Several tests depend on fresh
 * settings showing Cairo in the Africa/Cairo zone with method 1. Alarm counts are checked against
 * Scheduler.planFor plus one: the extra alarm is the one still pending after the master switch
 * turns alerts off.
 */
package com.ixvifen.adhan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Matches the default location's zone, so expected clock strings agree with what the activity
     * formats.
     */
    private static final TimeZone CAIRO = TimeZone.getTimeZone("Africa/Cairo");
    /**
     * Prefs.get(app) and the system services read the same state that the activity under test
     * writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null link gives a plain ACTION_MAIN launch; otherwise an ACTION_VIEW intent carries the
     * parsed URI, so the activity treats it as a deep link. setup() runs create, start and resume,
     * so views are filled before any assertion.
     */
    private static ActivityController<MainActivity> start(String link) {
        Intent i = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    private static MainActivity launch() { return start(null).get(); }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Columns as the tests use them: 0 is the prayer name, 1 the time and 2 the on/off switch.
     */
    private static View cell(MainActivity a, int row, int child) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.prayerRows)).getChildAt(row)).getChildAt(child);
    }

    /**
     * Zero-padded 24-hour time in the given zone, with Locale.US keeping Western digits; an
     * instant at 4:05 in Cairo gives "04:05".
     */
    private static String hhmm(long at, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(at);
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * Every alarm currently pending in the shadow AlarmManager.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void showsThePlaceTheDateAndTodaysSixTimes() {
        MainActivity a = launch();
        assertEquals("القاهرة", text(a, R.id.cityText));
        Calendar now = Calendar.getInstance(CAIRO);
        assertEquals(String.format(Locale.US, "%04d/%02d/%02d", now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)), text(a, R.id.dateText));
        // Expected times come from the same arguments PrayerCalcTest uses for Cairo, taken for
        // today.
        long[] t = PrayerCalc.timesMillis(System.currentTimeMillis(), 30.0444, 31.2357, 19.5, 17.5, 0, 1, CAIRO);
        assertEquals(6, ((ViewGroup) a.findViewById(R.id.prayerRows)).getChildCount());
        for (int i = 0; i < 6; i++) {
            // Row i is named by Scheduler.nameOf(i), so the rows follow the PrayerCalc index
            // order.
            assertEquals(Scheduler.nameOf(a, i), ((TextView) cell(a, i, 0)).getText().toString());
            assertEquals(hhmm(t[i], CAIRO), ((TextView) cell(a, i, 1)).getText().toString());
        }
        // With fresh prefs there is no logged delivery and no missing file, so both notices stay
        // hidden.
        assertEquals(View.GONE, a.findViewById(R.id.alertBanner).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fallbackNote).getVisibility());
    }

    @Test
    public void firstLaunchArmsTheChain() {
        // The count after launch can only come from the launch itself.
        assertTrue(alarms().isEmpty());
        launch();
        List<AlertPlan.Item> plan = Scheduler.planFor(app);
        // One alarm per plan item plus the one extra alarm.
        assertEquals(plan.size() + 1, alarms().size());
        // The stored next alarm is the first item of the plan.
        assertEquals(plan.get(0).idx, Prefs.get(app).nextAlarmIdx());
    }

    @Test
    public void aPrayerSwitchTurnsItsAlertsOffAndRearms() {
        MainActivity a = launch();
        // The sunrise row has only name and time, with no switch cell.
        assertEquals(2, ((ViewGroup) cell(a, PrayerCalc.SUNRISE, 0).getParent()).getChildCount());
        cell(a, PrayerCalc.ASR, 2).performClick();
        assertFalse(Prefs.get(app).enabled(PrayerCalc.ASR));
        assertFalse(((Switch) cell(a, PrayerCalc.ASR, 2)).isChecked());
        // Each remaining alarm's intent must carry an idx other than Asr's.
        for (ShadowAlarmManager.ScheduledAlarm s : alarms()) {
            assertTrue(shadowOf(s.operation).getSavedIntent().getIntExtra("idx", -1) != PrayerCalc.ASR);
        }
        // The chain is armed again rather than just cut: still plan plus one, with the shorter
        // plan.
        assertEquals(Scheduler.planFor(app).size() + 1, alarms().size());
    }

    @Test
    public void masterSwitchOffLeavesOnlyTheTopUp() {
        MainActivity a = launch();
        a.findViewById(R.id.alertsSwitch).performClick();
        assertFalse(Prefs.get(app).alerts());
        // -1 marks that no alert is pending.
        assertEquals(-1, Prefs.get(app).nextAlarmIdx());
        assertEquals(a.getString(R.string.diag_next_none), text(a, R.id.nextName));
        // Only the alarm outside the plan is left.
        assertEquals(1, alarms().size());
    }

    @Test
    public void nextAlertIsShownAndKeptCurrent() {
        MainActivity a = launch();
        Prefs p = Prefs.get(app);
        assertEquals(Scheduler.nameOf(a, p.nextAlarmIdx()), text(a, R.id.nextName));
        assertEquals(hhmm(p.nextAlarmAt(), CAIRO), text(a, R.id.nextTime));
        // 90 minutes 30 seconds ahead: after the one-second idle 5429 s remain, which shows as
        // 1:30 when cut to whole minutes; exactly 90 minutes would read 1:29.
        p.setNextAlarm(System.currentTimeMillis() + 90 * 60_000L + 30_000L, PrayerCalc.MAGHRIB);
        // Running the main looper lets the activity's pending refresh read the changed Prefs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(a.getString(R.string.maghrib), text(a, R.id.nextName));
        assertEquals(a.getString(R.string.diag_remaining) + " 1:30", text(a, R.id.countdown));
    }

    @Test
    public void aChosenCityIsStoredAndShown() {
        MainActivity a = launch();
        a.findViewById(R.id.pickCity).performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // One dialog item per entry of City.ALL.
        assertEquals(City.ALL.length, list.getItems().length);
        // Entry 20 is expected to carry the Asia/Riyadh zone and method 1.
        list.clickOnItem(20);
        assertEquals("مكة المكرمة", text(a, R.id.cityText));
        assertEquals("Asia/Riyadh", Prefs.get(app).tzId());
        assertEquals(1, Prefs.get(app).method());
    }

    @Test
    public void useLocationAsksForPermissionThenTakesTheLastFix() {
        MainActivity a = launch();
        a.findViewById(R.id.useLocation).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Only coarse location is requested.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, req.requestedPermissions);
        // The grant and the simulated fix must exist before the result is delivered, because the
        // handler checks the permission and reads the last known fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(21.5);
        fix.setLongitude(39.2);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Robolectric does not answer the request itself, so the result is delivered by hand.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Prefs p = Prefs.get(app);
        assertEquals(21.5, p.lat(), 0);
        // Coordinates alone take the phone's zone and a label of both values to four decimals.
        assertEquals(TimeZone.getDefault().getID(), p.tzId());
        assertEquals("21.5000, 39.2000", text(a, R.id.cityText));
    }

    @Test
    public void withoutAFixTheLocationStaysAndAToastSaysSo() {
        // With the permission granted before launch, the click skips the request and reads the fix
        // at once; there is none, so only a toast appears.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity a = launch();
        a.findViewById(R.id.useLocation).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("القاهرة", text(a, R.id.cityText));
    }

    @Test
    public void aLinkSetsTheCityThenTheMethod() {
        // Both parameters apply: the city sets the place and mwl sets method 2.
        MainActivity a = start("adhan://set?city=alexandria&method=mwl").get();
        assertEquals("الإسكندرية", text(a, R.id.cityText));
        assertEquals(2, Prefs.get(app).method());
        assertEquals(a.getString(R.string.deep_link_applied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkCoordinatesTakeZoneAndLabelFromTheLinkTheCityOrThePhone() {
        ActivityController<MainActivity> c = start(null);
        // newIntent sends each link to the running activity; the city supplies zone and label
        // while lat and lng set the coordinates.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("adhan://set?city=dubai&lat=25.1&lng=55.2")));
        Prefs p = Prefs.get(app);
        assertEquals(25.1, p.lat(), 0);
        assertEquals("Asia/Dubai", p.tzId());
        assertEquals("دبي", text(c.get(), R.id.cityText));
        // An explicit label and tz take precedence.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("adhan://set?lat=-6.2&lng=106.8&label=Jakarta&tz=Asia/Jakarta")));
        assertEquals("Asia/Jakarta", p.tzId());
        assertEquals("Jakarta", p.cityName());
        // With neither, the phone's zone and the coordinate label are used.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("adhan://set?lat=10&lng=20")));
        assertEquals(TimeZone.getDefault().getID(), p.tzId());
        assertEquals("10.0000, 20.0000", p.cityName());
    }

    @Test
    public void anUnknownCityLinkChangesNothing() {
        // An unknown city gives a toast and leaves Cairo stored.
        MainActivity a = start("adhan://set?city=atlantis").get();
        assertEquals(a.getString(R.string.deep_link_unknown_city), ShadowToast.getTextOfLatestToast());
        assertEquals("القاهرة", text(a, R.id.cityText));
    }

    @Test
    public void aLinkWithNothingUsableIsIgnored() {
        // A tz alone is not enough and a latitude of 95 cannot be valid, so the link is dropped
        // without a toast.
        start("adhan://set?tz=Asia/Dubai&lat=95&lng=10");
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Africa/Cairo", Prefs.get(app).tzId());
    }

    @Test
    public void soundCardShowsTheChoiceAndAnyFallbackNote() throws Exception {
        // Fresh prefs choose the built-in nabawi recording.
        assertEquals(SoundCatalog.titleOf("nabawi"), text(launch(), R.id.soundNote));
        File picked = File.createTempFile("adhan", ".mp3");
        Prefs p = Prefs.get(app);
        // A picked file is stored as "file:" followed by its URI.
        p.setSoundId("file:" + Uri.fromFile(picked));
        assertEquals(picked.getName(), text(launch(), R.id.soundNote));
        // With the file deleted, the screen falls back to the built-in stored as previous and
        // shows the note that Prefs holds.
        p.setPrevSoundId("azan");
        assertTrue(picked.delete());
        MainActivity a = launch();
        assertEquals(SoundCatalog.titleOf("azan"), text(a, R.id.soundNote));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fallbackNote).getVisibility());
        assertEquals(p.fallbackNote(), text(a, R.id.fallbackNote));
    }

    @Test
    public void aLateDeliveryRaisesTheBanner() {
        // This entry was delivered 45 seconds late: 46000 ms minus 1000 ms is 45000 ms, shown as
        // 45.
        Prefs.get(app).setAlertLog(AlertLog.append("", new AlertLog.Entry(2, 1_000L, 46_000L, false, true)));
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.alertBanner).getVisibility());
        assertEquals(a.getString(R.string.warn_late) + " 45 " + a.getString(R.string.warn_late_suffix),
                text(a, R.id.alertBanner));
    }

    @Test
    public void buttonsOpenTheOtherScreens() {
        MainActivity a = launch();
        int[] buttons = {R.id.soundBtn, R.id.diagBtn, R.id.aboutBtn};
        Class<?>[] screens = {SoundActivity.class, DiagnosticsActivity.class, AboutActivity.class};
        // getNextStartedActivity takes each started intent off the queue, so every loop pass sees
        // only its own button's screen.
        for (int i = 0; i < 3; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
