/*
 * The launcher and main screen. onResume re-arms the alarm chain through Scheduler.reschedule and
 * then draws everything from Prefs: the place and date, today's six times with a switch for each
 * alerted prayer, the master switch, the next armed alert with a countdown that a one-second tick
 * keeps current, the sound card and the late-delivery banner. Every change (a switch, a city, the
 * phone's location, an adhan: link) writes Prefs, re-arms and redraws. Links arrive as VIEW
 * intents in onCreate or onNewIntent and are read through DeepLinkParams.
 */
package com.ixvifen.adhan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Today's times, the on/off switches, the next alert and the way to every other screen. */
public class MainActivity extends Activity {

    /** Request code for the coarse-location permission asked by the location button. */
    private static final int REQ_LOCATION = 7;

    private LinearLayout prayerRows;
    private Switch alertsSwitch;
    private TextView nextName, nextTime, countdown;

    /** Main-looper handler for the countdown tick, run only between onResume and onPause. */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateNext();
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        prayerRows = findViewById(R.id.prayerRows);
        alertsSwitch = findViewById(R.id.alertsSwitch);
        nextName = findViewById(R.id.nextName);
        nextTime = findViewById(R.id.nextTime);
        countdown = findViewById(R.id.countdown);

        // Checked before the listener is set, so only the user's own changes reach it.
        alertsSwitch.setChecked(Prefs.get(this).alerts());
        alertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton v, boolean on) {
                Prefs.get(MainActivity.this).setAlerts(on);
                rearm();
            }
        });
        findViewById(R.id.pickCity).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickCity(); }
        });
        findViewById(R.id.useLocation).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { useLocation(); }
        });
        findViewById(R.id.soundBtn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SoundActivity.class));
            }
        });
        findViewById(R.id.diagBtn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DiagnosticsActivity.class));
            }
        });
        findViewById(R.id.aboutBtn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
            }
        });
        applyLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing else arms the chain on a fresh install, so every visit re-arms before drawing.
        Scheduler.reschedule(this);
        render();
        ui.removeCallbacks(tick);
        ui.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacks(tick);
    }

    /** After any change to Prefs: rebuild the alarms from it and redraw. */
    private void rearm() {
        Scheduler.reschedule(this);
        render();
    }

    private void render() {
        Prefs p = Prefs.get(this);
        TimeZone tz = TimeZone.getTimeZone(p.tzId());
        Calendar today = Calendar.getInstance(tz);
        ((TextView) findViewById(R.id.cityText)).setText(p.cityName());
        ((TextView) findViewById(R.id.dateText)).setText(String.format(Locale.US, "%04d/%02d/%02d",
                today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)));

        // The same inputs as Scheduler.planFor, so the rows show the times the alarms are set for.
        long[] times = PrayerCalc.timesMillis(System.currentTimeMillis(), p.lat(), p.lng(),
                p.fajrAngle(), p.ishaAngle(), p.ishaMinutes(), p.asrFactor(), tz);
        prayerRows.removeAllViews();
        for (int i = 0; i < times.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundResource(R.drawable.bg_card);
            row.setPadding(dp(16), dp(10), dp(16), dp(10));
            TextView name = new TextView(this);
            name.setText(Scheduler.nameOf(this, i));
            name.setTextSize(17f);
            name.setTextColor(0xFF14342B);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView time = new TextView(this);
            time.setText(hhmm(times[i], tz));
            time.setTextSize(17f);
            time.setTextColor(0xFF14342B);
            row.addView(time);
            if (isAlerted(i)) {
                final int idx = i;
                Switch on = new Switch(this);
                on.setChecked(p.enabled(i));
                on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton v, boolean checked) {
                        Prefs.get(MainActivity.this).setEnabled(idx, checked);
                        rearm();
                    }
                });
                row.addView(on);
            }
            prayerRows.addView(row);
        }
        updateNext();

        SoundChoice.Result cur = SoundCatalog.resolveCurrent(this);
        ((TextView) findViewById(R.id.soundNote)).setText(cur.isCustom()
                ? SoundCatalog.displayName(this, cur.customUri) : SoundCatalog.titleOf(cur.builtinId));
        showOrHide(R.id.fallbackNote, p.fallbackNote());

        String log = p.alertLog();
        showOrHide(R.id.alertBanner, AlertLog.hasLate(log) ? getString(R.string.warn_late) + " "
                + AlertLog.worstDeltaSeconds(log) + " " + getString(R.string.warn_late_suffix) : null);
    }

    /** The next alarm that Scheduler recorded, and the time left until it. */
    private void updateNext() {
        Prefs p = Prefs.get(this);
        int idx = p.nextAlarmIdx();
        if (idx < 0) {
            nextName.setText(R.string.diag_next_none);
            nextTime.setText("");
            countdown.setText("");
            return;
        }
        long at = p.nextAlarmAt();
        long left = Math.max(0, at - System.currentTimeMillis()) / 60_000;
        nextName.setText(Scheduler.nameOf(this, idx));
        nextTime.setText(hhmm(at, TimeZone.getTimeZone(p.tzId())));
        countdown.setText(getString(R.string.diag_remaining) + " "
                + String.format(Locale.US, "%d:%02d", left / 60, left % 60));
    }

    private static boolean isAlerted(int idx) {
        for (int i : AlertPlan.PRAYERS) if (i == idx) return true;
        return false;
    }

    private void pickCity() {
        String[] names = new String[City.ALL.length];
        for (int i = 0; i < names.length; i++) names[i] = City.ALL[i].name;
        new AlertDialog.Builder(this)
                .setTitle(R.string.pick_city)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        Prefs.get(MainActivity.this).setCity(City.ALL[which]);
                        rearm();
                    }
                })
                .show();
    }

    private void useLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
            return;
        }
        Location loc = null;
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm != null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Throwable t) {
            Prefs.get(this).setLastError("تعذّر قراءة الموقع: " + t.getClass().getSimpleName());
        }
        if (loc == null) {
            Toast.makeText(this, "مفيش موقع معروف للتليفون دلوقتي، جرّب تاني كمان شوية", Toast.LENGTH_LONG).show();
            return;
        }
        Prefs.get(this).setLocation(loc.getLatitude(), loc.getLongitude(),
                TimeZone.getDefault().getID(), coords(loc.getLatitude(), loc.getLongitude()));
        rearm();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        if (req == REQ_LOCATION && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            useLocation();
        }
    }

    /** Applies an adhan: link's city, coordinates and method, in that order. */
    private void applyLink(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // An opaque link such as adhan:x has no query to read.
        if (uri == null || uri.isOpaque()) return;
        Map<String, String> q = new HashMap<>();
        for (String k : uri.getQueryParameterNames()) q.put(k, uri.getQueryParameter(k));
        DeepLinkParams.Result r = DeepLinkParams.parse(q);
        Prefs p = Prefs.get(this);
        if (r.city != null) p.setCity(r.city);
        if (r.hasLocation) {
            String tz = or(r.tz, r.city != null ? r.city.tz : TimeZone.getDefault().getID());
            String label = or(r.label, r.city != null ? r.city.name : coords(r.lat, r.lng));
            p.setLocation(r.lat, r.lng, tz, label);
        }
        // Both setters above reset the method, so the link's method goes last.
        if (r.method >= 0) p.setMethod(r.method);
        if (r.anything) {
            rearm();
            Toast.makeText(this, R.string.deep_link_applied, Toast.LENGTH_SHORT).show();
        }
        if (r.cityUnknown) Toast.makeText(this, R.string.deep_link_unknown_city, Toast.LENGTH_LONG).show();
    }

    private static String or(String v, String fallback) {
        return v == null || v.length() == 0 ? fallback : v;
    }

    private static String coords(double lat, double lng) {
        return String.format(Locale.US, "%.4f, %.4f", lat, lng);
    }

    private void showOrHide(int id, String text) {
        TextView v = findViewById(id);
        v.setText(text);
        v.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private static String hhmm(long at, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(at);
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
