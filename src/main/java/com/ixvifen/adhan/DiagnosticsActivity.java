/*
 * Shows a diagnostics screen that answers whether an alert will actually fire. It has three parts:
 * setting checks rebuilt on every resume, two live rows refreshed once a second, and a log of
 * fired alerts compared with their scheduled times. buildRows recreates the live value views and
 * stores them in fields that updateLive then writes into, while buildLog redraws the fired-alert
 * list from the stored log. The per-second tick runs only between onResume and onPause.
 */
package com.ixvifen.adhan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** لوحة التأكدات: تقول “لو التليفون سايبه، هيضرب ولا مش هيضرب؟” بثلاثة شرايح ملموسة:
 *  ① الإعداد (تنبيهات/إطلاقات دقيقة/بطارية/صوت/إنذار النظام/وقت)،
 *  ② الحالة الحيّة (الوقت الحالي + الجاي + المتبقي) بتتحدّث لحظة بلحظة،
 *  ③ سجلّ الحقيقة (ما تم ضربه فعلاً وفارق التأخير) — يثبت هل الإذن الدقيق أمضى أم سقط.
 *  أزرار: جدولة الآن / تجربة بعد دقيقة / جرّب الصوت / إعدادات النظام. */
public class DiagnosticsActivity extends Activity {

    /**
     * Container for the check rows; buildRows clears and refills it.
     */
    private LinearLayout rows;
    private LinearLayout logRows;
    /**
     * Both point at value views created by addRow and stay null until the first buildRows, which
     * is why updateLive checks them.
     */
    private TextView timeValue;
    private TextView nextValue;
    private TextView logEmpty;

    /**
     * Uses the main looper, so tick's view updates run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms and stops only when removed from the handler, which onPause
     * does.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateLive();
            ui.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_diagnostics);
        rows = findViewById(R.id.diagRows);
        logRows = findViewById(R.id.diagLogRows);
        logEmpty = findViewById(R.id.diagLogEmpty);

        findViewById(R.id.diagReschedule).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Rows are rebuilt right after rescheduling so the count and system-alarm rows
                // reflect the new plan.
                Scheduler.reschedule(DiagnosticsActivity.this); buildRows();
                Toast.makeText(DiagnosticsActivity.this, R.string.rescheduled, Toast.LENGTH_SHORT).show();
            }});
        findViewById(R.id.diagTest).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The delay is in milliseconds, so 60_000 is one minute, matching the toast text.
                Scheduler.scheduleTest(DiagnosticsActivity.this, 60_000L);
                Toast.makeText(DiagnosticsActivity.this,
                        "هيضرب بعد دقيقة. اقفل التطبيق خالص من قائمة التطبيقات الأخيرة واقفل الشاشة.",
                        Toast.LENGTH_LONG).show();
            }});
        findViewById(R.id.diagPlay).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Starts the service directly with a name extra holding the test label, bypassing
                // the scheduler, so only the sound path is exercised.
                Intent svc = new Intent(DiagnosticsActivity.this, AdhanService.class);
                svc.putExtra(AdhanService.EXTRA_NAME, getString(R.string.test_alert));
                startService(svc);
            }});
        findViewById(R.id.diagSettings).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Any failure to open the settings screen is swallowed, so the button never
                // crashes the activity.
                try {
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Throwable ignored) { }
            }});
    }

    @Override protected void onResume() {
        super.onResume();
        buildRows();
        // Removing before posting keeps a second tick chain from starting if a tick is still
        // queued.
        ui.removeCallbacks(tick);
        ui.post(tick); // الساعة الحيّة تشتغل ما دامت اللوحة مفتوحة
    }

    @Override protected void onPause() {
        super.onPause();
        ui.removeCallbacks(tick);
    }

    /**
     * Row order here is the display order. The time and next rows are created empty and are filled
     * by the updateLive call at the end.
     */
    private void buildRows() {
        rows.removeAllViews();
        boolean notif = notificationsOk();
        addRow(getString(R.string.diag_notifications),
                notif ? getString(R.string.diag_ok) : getString(R.string.diag_bad), notif);
        boolean exact = exactOk();
        String exactDetail = exact ? getString(R.string.diag_ok) : getString(R.string.diag_bad);
        // On API 33 and above, a note is appended to the OK text.
        if (exact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            exactDetail += " · " + getString(R.string.diag_exact_note);
        addRow(getString(R.string.diag_exact), exactDetail, exact);
        boolean batt = batteryOk();
        addRow(getString(R.string.diag_battery),
                batt ? getString(R.string.diag_ok) : getString(R.string.diag_bad), batt);
        int pct = alarmVolumePercent();
        addRow(getString(R.string.diag_volume),
                pct + "%" + (pct == 0 ? " · " + getString(R.string.diag_volume_zero) : ""), pct > 0);
        boolean dnd = dndOn();
        addRow(getString(R.string.diag_dnd),
                getString(dnd ? R.string.diag_dnd_on : R.string.diag_dnd_off), !dnd);
        // إنذار النظام: المنبّه الجاي المسجَّل عند النظام.
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Shows the next alarm clock the system reports, formatted in the app's configured zone
        // rather than the device zone.
        AlarmManager.AlarmClockInfo clk = (am == null) ? null : am.getNextAlarmClock();
        if (clk == null) addRow(getString(R.string.diag_system_alarm),
                    getString(R.string.diag_system_alarm_none), false);
        else addRow(getString(R.string.diag_system_alarm),
                    clock(clk.getTriggerTime(), TimeZone.getTimeZone(Prefs.get(this).tzId())), true);
        timeValue = addRow(getString(R.string.diag_time), "", true);
        nextValue = addRow(getString(R.string.diag_next), "", true);
        // The plan count is taken when the rows are built; the tick does not refresh it.
        addRow(getString(R.string.diag_count), String.valueOf(Scheduler.planFor(this).size()), true);
        String err = Prefs.get(this).lastError();
        // A stored error is shown verbatim in the bad colour; null means there is none.
        addRow(getString(R.string.diag_lasterror), err == null ? getString(R.string.diag_no_error) : err, err == null);
        buildLog();
        updateLive(); // املا قيم الساعة فوراً قبل ما تستنّى الثانية اللي جاية
    }

    /** يحدّث صفَّي الوقت الحالي واللي بعده كل ثانية. */
    private void updateLive() {
        // Covers the window before buildRows has created the live rows.
        if (timeValue == null || nextValue == null) return;
        TimeZone tz = TimeZone.getTimeZone(Prefs.get(this).tzId());
        Calendar now = Calendar.getInstance(tz);
        timeValue.setText(String.format(Locale.US, "%02d:%02d:%02d · %s",
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), tz.getID()));
        // The plan is read again every second and its first item is taken as the next alert, so
        // what is shown depends on the order planFor returns.
        List<AlertPlan.Item> plan = Scheduler.planFor(this);
        if (plan.isEmpty()) { nextValue.setText(R.string.diag_next_none); return; }
        AlertPlan.Item n = plan.get(0);
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(n.at);
        // Integer division truncates toward zero: 90 seconds left shows 1 minute, 59 seconds shows
        // 0, and a time already past shows zero or a negative count.
        long remainMin = (n.at - System.currentTimeMillis()) / 60_000;
        nextValue.setText(Scheduler.nameOf(this, n.idx) + " · "
                + String.format(Locale.US, "%02d:%02d:%02d",
                        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND))
                + " · " + getString(R.string.diag_remaining) + " " + remainMin + " دقيقة");
    }

    /** سجلّ الحقيقة: كل ضربة اتنفذت، جنب المستنّى، بالفارق بالثواني. */
    private void buildLog() {
        logRows.removeAllViews();
        // The stored log text is parsed fresh on every build; the empty-state label shows only
        // when no entries parse.
        List<AlertLog.Entry> log = AlertLog.parse(Prefs.get(this).alertLog());
        logEmpty.setVisibility(log.isEmpty() ? View.VISIBLE : View.GONE);
        TimeZone tz = TimeZone.getTimeZone(Prefs.get(this).tzId());
        for (AlertLog.Entry e : log) {
            TextView tv = new TextView(this);
            tv.setText(describe(e, tz));
            tv.setTextSize(12);
            // Late entries use the same red as failed checks; on-time or early ones use the green
            // of passing checks.
            tv.setTextColor(e.isLate() ? 0xFFB3261E : 0xFF1B6E4F);
            tv.setPadding(0, dp(5), 0, dp(5));
            logRows.addView(tv);
        }
    }

    /** جملة عربية للسجلّ: الصلاة · المفروض · اتضربت · الفارق (+متأخر / -بدري) + بلاغ لو الإذن سقط. */
    static String describe(AlertLog.Entry e, TimeZone tz) {
        // Test entries get the test label whatever their prayerIdx is.
        String name = e.test ? "تجربة" : prayerName(e.prayerIdx);
        long d = e.deltaSeconds();
        // The sign of deltaSeconds picks the wording: 0 reads as on time, 12 renders as "+12", and
        // -3 keeps its own minus sign.
        String delta = d == 0 ? "في معاده" : (d > 0 ? "+" + d + " ث" : d + " ث");
        return name + " · المفروض " + clock(e.scheduledAt, tz)
                + " · ضرب " + clock(e.firedAt, tz) + " · " + delta
                + (e.exactGranted ? "" : " · إذن المنبهات الدقيقة كان مقفول");
    }

    /**
     * Formats an epoch-millisecond instant as HH:mm:ss in the given zone, using ASCII digits
     * through Locale.US.
     */
    static String clock(long at, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(at);
        return String.format(Locale.US, "%02d:%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /**
     * Appends a two-line row plus a divider to rows and returns the value view so that callers can
     * update it later.
     */
    private TextView addRow(String name, String value, boolean ok) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(9), 0, dp(9));
        TextView n = new TextView(this);
        n.setText(name);
        n.setTextSize(14);
        n.setTextColor(0xFF14342B);
        row.addView(n);
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(12);
        v.setTextColor(ok ? 0xFF1B6E4F : 0xFFB3261E);
        v.setPadding(0, dp(2), 0, 0);
        row.addView(v);
        View divider = new View(this);
        divider.setBackgroundColor(0xFFE1E8E4);
        rows.addView(row);
        // The divider height of 1 is in raw pixels, not dp.
        rows.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return v; // المُرجع يُحدَّث حياً
    }

    private boolean notificationsOk() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    private boolean exactOk() {
        // Below API 31 there is no exact-alarm permission to check, so it is reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true; // الإذن إيّاه من خصائص أندرويد 12 وفوق
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    private boolean batteryOk() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /** نسبة صوت قناة الإنذار للنظام. 0 = بصمت. */
    private int alarmVolumePercent() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return 0;
        int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Guards against division by zero when the stream reports no volume steps.
        if (max <= 0) return 0;
        // Example: volume 5 of a maximum of 7 gives round(71.43), which is 71.
        return Math.round(100f * am.getStreamVolume(AudioManager.STREAM_ALARM) / max);
    }

    private boolean dndOn() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return false;
        // Any filter other than INTERRUPTION_FILTER_ALL counts as DND on, including priority-only,
        // alarms-only and unknown.
        return nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    private int dp(int v) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 9 dp at density 2.75 gives
        // 25.25, stored as 25.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    static String prayerName(int idx) {
        // Only indices 0 and 2 to 5 have names; 1 and every other value fall back to the generic
        // alert label.
        switch (idx) {
            case PrayerCalc.FAJR: return "الفجر";
            case PrayerCalc.DHUHR: return "الظهر";
            case PrayerCalc.ASR: return "العصر";
            case PrayerCalc.MAGHRIB: return "المغرب";
            case PrayerCalc.ISHA: return "العشاء";
            default: return "تنبيه";
        }
    }
}
