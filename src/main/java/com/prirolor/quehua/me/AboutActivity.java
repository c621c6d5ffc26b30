/*
 * Shows the app name and the build's version name on a plain text layout. The static showText,
 * which fills that layout, is also used by AgreementActivity.
 */
package com.prirolor.quehua.me;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.BuildConfig;
import com.prirolor.quehua.R;

/**
 * The app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in place when the window is
        // created.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        // The text is the app name and VERSION_NAME joined by a single space.
        showText(this, R.string.about_title, getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
    }

    /**
     * Fills the plain text screen shared with AgreementActivity; its back view closes it.
     */
    static void showText(final AppCompatActivity activity, int title, String text) {
        // Replaces the activity's whole content, so it must run before the views below are looked
        // up.
        activity.setContentView(R.layout.activity_text);
        ((TextView) activity.findViewById(R.id.text_title)).setText(title);
        ((TextView) activity.findViewById(R.id.text_content)).setText(text);
        activity.findViewById(R.id.text_back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
                activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });
    }
}
