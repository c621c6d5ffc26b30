/*
 * Shows either the privacy policy or the user agreement through AboutActivity.showText, chosen by
 * the "isPrivacy" boolean extra.
 */
package com.prirolor.quehua.me;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.R;

/**
 * The user agreement, or the privacy policy when "isPrivacy" is true.
 */
public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        // A missing extra counts as false, so the agreement is the default.
        if (getIntent().getBooleanExtra("isPrivacy", false)) {
            AboutActivity.showText(this, R.string.privacy_title, getString(R.string.privacy_text));
        } else {
            AboutActivity.showText(this, R.string.agreement_title, getString(R.string.agreement_text));
        }
    }
}
