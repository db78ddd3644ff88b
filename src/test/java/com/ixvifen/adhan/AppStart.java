/*
 * The start command's host, not a test: Robolectric stands in for the Android device. main runs
 * start() under Robolectric, which launches MainActivity the way the launcher would, or with the
 * adhan: link from the system property adhan.link as a VIEW intent, and prints the texts the
 * screen shows, one line per row, and the toast it raised.
 */
package com.ixvifen.adhan;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        org.junit.runner.Result r = JUnitCore.runClasses(AppStart.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // Robolectric leaves its main-looper thread running, so the JVM is ended here.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String link = System.getProperty("adhan.link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        print(a.getWindow().getDecorView());
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("toast: " + toast);
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String t = text(v);
            if (t.length() > 0) System.out.println(t);
        } else if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) line.append(text(((ViewGroup) v).getChildAt(i))).append("  ");
            System.out.println(line.toString().trim());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    private static String text(View v) {
        if (!(v instanceof TextView) || v.getVisibility() != View.VISIBLE) return "";
        String t = ((TextView) v).getText().toString();
        return v instanceof CompoundButton ? t + (((CompoundButton) v).isChecked() ? " [on]" : " [off]") : t;
    }
}
