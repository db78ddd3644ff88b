/*
 * Lets the user choose which recording plays for the adhan, store that choice in Prefs, and
 * audition recordings before choosing. Every change (choosing a built-in, picking a file, clearing
 * a file, starting or ending a preview) follows the same order: update Prefs, stop any running
 * preview, then call rebuild, which redraws the whole list from SoundCatalog.ALL and the resolved
 * current choice. At most one MediaPlayer preview exists at a time; stopPreview must run before
 * another one starts and whenever the screen pauses or is destroyed. Device files arrive through
 * onActivityResult from the system document picker and are checked before they are stored.
 */
package com.ixvifen.adhan;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Sound picker. The user can choose from the built-in muezzin recordings (each
 * with its source/license line), or pick any audio file from the device.
 *
 * The rows are built programmatically.
 */
public class SoundActivity extends Activity {
    /**
     * Request code checked in onActivityResult so that only the document picker's result is
     * handled; it only needs to differ from any other request code this activity uses.
     */
    private static final int REQ_PICK = 41;

    private LinearLayout list;
    private TextView customName;
    private Button clearFile;
    /**
     * Player for the running preview, or null when nothing plays; it is owned by this activity and
     * released only through stopPreview.
     */
    private MediaPlayer preview;
    /**
     * Key of the playing preview, "s:" plus a built-in id; rebuild compares it with each row to
     * decide which button reads as stop.
     */
    private String previewKey;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_sound);

        list = findViewById(R.id.soundList);
        customName = findViewById(R.id.customName);
        clearFile = findViewById(R.id.clearFile);

        findViewById(R.id.pickFile).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickFile(); }
        });
        clearFile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Prefs p = Prefs.get(SoundActivity.this);
                // Go back to the previously chosen built-in.
                p.setSoundId(p.prevSoundId());
                // Clearing the file is an explicit choice, so any note left by an earlier
                // automatic fallback is dropped.
                p.setFallbackNote(null);
                stopPreview();
                rebuild();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Notice a deleted or revoked custom file before drawing the screen.
        SoundCatalog.resolveCurrent(this);
        // rebuild resolves again, but after any fallback the stored id is already the built-in, so
        // the second resolution returns it without falling back again.
        rebuild();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here keeps a preview from playing on after the user leaves the screen.
        stopPreview();
    }

    @Override
    protected void onDestroy() {
        // Releases the player before the activity goes away; it does nothing if onPause already
        // stopped it.
        stopPreview();
        super.onDestroy();
    }

    /**
     * Discards and recreates every row instead of updating views in place, so any change only has
     * to update Prefs or the preview and then call this.
     */
    private void rebuild() {
        Prefs p = Prefs.get(this);
        // resolveCurrent may rewrite the stored soundId when a custom file has become unreadable,
        // so currentId is read from Prefs only after this call.
        SoundChoice.Result cur = SoundCatalog.resolveCurrent(this);
        boolean custom = cur.isCustom();
        String currentId = p.soundId();

        if (custom) {
            // The label shows the provider's display name, or the URI's last path segment, or a
            // generic label, in the order displayName tries them.
            customName.setText("مختار: " + SoundCatalog.displayName(this, cur.customUri));
            clearFile.setVisibility(View.VISIBLE);
        } else {
            customName.setText(R.string.sound_no_file);
            clearFile.setVisibility(View.GONE);
        }

        list.removeAllViews();
        for (final SoundCatalog.Sound s : SoundCatalog.ALL) {
            boolean selected = !custom && s.id.equals(currentId);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(selected ? R.drawable.bg_row_highlight : R.drawable.bg_card);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(10);
            row.setLayoutParams(lp);

            LinearLayout head = new LinearLayout(this);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = new TextView(this);
            title.setText(s.title + "  ·  " + s.length);
            title.setTextSize(17f);
            title.setTextColor(0xFF14342B);
            title.setTypeface(null, android.graphics.Typeface.BOLD);
            // Width 0 with weight 1 lets the title take all the space left over after the chip.
            head.addView(title, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (selected) {
                TextView chip = new TextView(this);
                chip.setText(R.string.chosen);
                chip.setTextSize(13f);
                chip.setTextColor(0xFF1B6E4F);
                head.addView(chip);
            }
            row.addView(head);

            TextView src = new TextView(this);
            src.setText(s.source + "\n" + getString(R.string.license_label) + ": " + s.license);
            src.setTextSize(12f);
            src.setTextColor(0xFF6B7F78);
            src.setPadding(0, dp(4), 0, 0);
            row.addView(src);

            LinearLayout buttons = new LinearLayout(this);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setPadding(0, dp(8), 0, 0);

            Button play = new Button(this);
            // Only the row whose key matches the running preview shows stop; every start or end of
            // a preview calls rebuild, which keeps these labels in step.
            play.setText(("s:" + s.id).equals(previewKey) ? R.string.stop_preview : R.string.preview);
            play.setAllCaps(false);
            play.setTextSize(13f);
            play.setTextColor(0xFF0B3D2E);
            play.setBackgroundResource(R.drawable.bg_button_soft);
            play.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Built-ins always play from their raw resource, so the URI argument is null.
                    togglePreview("s:" + s.id, s.rawRes, null);
                }
            });
            // Both buttons get width 0 and weight 1, so they split the row evenly.
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            plp.setMarginEnd(dp(8));
            buttons.addView(play, plp);

            Button use = new Button(this);
            use.setText(R.string.choose);
            use.setAllCaps(false);
            use.setTextSize(13f);
            use.setTextColor(0xFFFFFFFF);
            use.setBackgroundResource(R.drawable.bg_button);
            use.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { select(s.id); }
            });
            buttons.addView(use, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(buttons);

            list.addView(row);
        }
    }

    /**
     * Saves a built-in id as the current sound, then stops any preview and redraws so the new row
     * shows as chosen before the confirmation toast appears.
     */
    private void select(String id) {
        Prefs p = Prefs.get(this);
        if (!SoundChoice.isCustom(id)) {
            // Remembered so that a later missing/deleted file can fall back to
            // the right place.
            p.setPrevSoundId(id);
        }
        p.setSoundId(id);
        // A fresh explicit choice clears any earlier fallback note.
        p.setFallbackNote(null);
        stopPreview();
        rebuild();
        Toast.makeText(this, R.string.sound_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pressing the button of the row that is playing stops it; any other press stops the current
     * preview and starts the new one, so at most one player exists. A non-null URI string plays
     * that content URI; otherwise rawRes is opened as a raw resource.
     */
    private void togglePreview(String key, int rawRes, String uriStr) {
        if (preview != null && key.equals(previewKey)) { stopPreview(); rebuild(); return; }
        stopPreview();
        try {
            MediaPlayer mp = new MediaPlayer();
            preview = mp;
            if (uriStr != null) {
                mp.setDataSource(this, Uri.parse(uriStr));
            } else {
                // A raw resource sits inside the package file, so it is handed to the player as a
                // descriptor with its start offset and length.
                AssetFileDescriptor afd = getResources().openRawResourceFd(rawRes);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            // Alarm usage makes the preview follow alarm volume, matching the attributes
            // SoundFallback gives its channel sound.
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // When playback ends on its own, the player is released and the list redrawn so the
            // button goes back to the preview label.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer m) { stopPreview(); rebuild(); }
            });
            // preview is held from creation so a failed source or prepare is still released;
            // previewKey is set only after prepare and start both succeed, and a failure clears
            // both, so the row keeps its preview label.
            mp.prepare();
            mp.start();
            previewKey = key;
        } catch (Throwable t) {
            stopPreview();
            Toast.makeText(this, "مقدرتش أشغّل الصوت ده", Toast.LENGTH_SHORT).show();
        }
        // Redraws on both the success and failure paths, so the button labels match whether or not
        // a preview is running.
        rebuild();
    }

    /**
     * Stop and release are wrapped separately, so a player in an error state is still released and
     * the field cleared; previewKey is reset even when no player existed.
     */
    private void stopPreview() {
        if (preview != null) {
            try { if (preview.isPlaying()) preview.stop(); } catch (Throwable ignored) {}
            try { preview.release(); } catch (Throwable ignored) {}
            preview = null;
        }
        previewKey = null;
    }

    // ---- custom file --------------------------------------------------------

    private void pickFile() {
        // The open-document picker is the one whose results can carry the persistable read grant
        // that onActivityResult takes.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("audio/*");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            // The catch covers devices with no app that handles this intent.
            startActivityForResult(i, REQ_PICK);
        } catch (Throwable t) {
            Toast.makeText(this, "مفيش تطبيق بيفتح الملفات على الجهاز ده", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Other request codes, cancelled picks and empty results return without changing the
        // stored choice.
        if (req != REQ_PICK || res != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;

        // Keep the permission across reboots so the alarm can still read it.
        try {
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable ignored) { /* transient providers can't persist; fine */ }

        // Make sure it is an audio file we can actually play.
        if (!SoundCatalog.uriReadable(this, uri.toString()) || !playable(uri)) {
            Toast.makeText(this, R.string.sound_bad_file, Toast.LENGTH_LONG).show();
            return;
        }
        // Only a built-in current id is saved as prevSoundId, so picking a second file while one
        // is active keeps the built-in from before the first file.
        Prefs p = Prefs.get(this);
        if (!SoundChoice.isCustom(p.soundId())) {
            p.setPrevSoundId(p.soundId());
        }
        p.setSoundId(SoundChoice.CUSTOM_PREFIX + uri.toString());
        p.setFallbackNote(null);
        stopPreview();
        rebuild();
        Toast.makeText(this, R.string.sound_saved, Toast.LENGTH_SHORT).show();
    }

    /** Can we actually decode + prepare this file? */
    private boolean playable(Uri uri) {
        // Tests the file with a throwaway player: returns true only if the data source is accepted
        // and prepare completes, and the player is released on every path in finally.
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(this, uri);
            mp.prepare();
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try { mp.release(); } catch (Throwable ignored) {}
        }
    }

    private int dp(int v) {
        // Converts dp to pixels, rounding to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5.0, which truncates to 5.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
