/*
 * Hosts a MeFragment in setting_container under a back bar that closes the screen with a slide
 * transition.
 */
package com.prirolor.quehua.me;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.R;

/**
 * The settings screen: MeFragment holds its rows.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.setting_back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });
        // Only on first creation. After the activity is recreated, the fragment manager restores
        // the existing fragment, and replacing it again would swap it for a new one and lose its
        // state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.setting_container, new MeFragment()).commit();
        }
    }
}
