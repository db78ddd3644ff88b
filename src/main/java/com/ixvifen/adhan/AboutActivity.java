/*
 * Builds the About screen's text in code and shows it in one text view. It writes a fixed header,
 * then one block per entry of SoundCatalog.ALL giving its title, length, source, license, optional
 * license link and page link, then two fixed closing notes.
 */
package com.ixvifen.adhan;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shows the build info and the full audio attribution list. */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_about);

        StringBuilder sb = new StringBuilder();
        sb.append("تطبيق الأذان — نسخة 1.1\n\n");
        sb.append("مجاني بالكامل: مفيش إعلانات، مفيش تتبع، مفيش حساب، ومش محتاج إنترنت. "
                + "مواقيت الصلاة بتتحسب على تليفونك بطريقة حساب فلكية.\n\n");
        sb.append("أصوات الأذان كلها بترخيص حر:\n\n");
        // Each sound's block follows the order of SoundCatalog.ALL, so adding a sound there also
        // lists it here.
        for (SoundCatalog.Sound s : SoundCatalog.ALL) {
            sb.append("• ").append(s.title).append(" (").append(s.length).append(")\n");
            sb.append(s.source).append("\n");
            sb.append("الترخيص: ").append(s.license).append("\n");
            // A null or empty license link is skipped entirely rather than leaving a blank line.
            if (s.licenseUrl != null && s.licenseUrl.length() > 0) sb.append(s.licenseUrl).append("\n");
            sb.append(s.pageUrl).append("\n\n");
        }
        sb.append("ملاحظة: لو اخترت أذان من ملف على تليفونك، الملف مش بيتنسخ ولا بيتبعت لأي مكان، "
                + "التطبيق بيقراه من مكانه. ولو اتمسح أو اتنقل، بيرجع تلقائي للصوت اللي قبله.\n\n");
        sb.append("المواقيت بتتحسب بخوارزمية PrayTimes الفلكية، ومطابقة لمراجع المواقيت المعروفة بفارق دقيقة كأقصى حد.");

        ((TextView) findViewById(R.id.aboutText)).setText(sb.toString());
    }
}
