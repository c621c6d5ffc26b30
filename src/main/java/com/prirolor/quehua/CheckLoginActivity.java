/*
 * Picks the first screen after launch. When no user is cached, onCreate passes the incoming
 * "isBan" flag on to the login screen and returns at once. Otherwise the choice waits until
 * UserService.getUserWithLCUser delivers the stored user object to the observer below. There,
 * onNext chooses between the main screen and the profile screen from the avatarUrl field, and
 * onError only closes this screen.
 */
package com.prirolor.quehua;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.a_service.UserService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Routing screen with no layout of its own. With no cached user it opens LoginActivity; otherwise
 * it opens MainActivity or QuickProfileActivity depending on the stored profile. It finishes
 * itself on every path; a failed profile lookup is toasted.
 */
public class CheckLoginActivity extends AppCompatActivity {
    private static final String TAG = "===CheckLoginActivity";
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so it is in place when the window is
        // built.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this,Color.WHITE);
        // The flag is only used on the no-user path; on the lookup path it is ignored.
        Boolean isBan =  getIntent().getBooleanExtra("isBan",false);
        AVUser lcUser = AVUser.getCurrentUser();
        if (lcUser == null) {
            Intent intent = new Intent(CheckLoginActivity.this, LoginActivity.class);
            intent.putExtra("isBan",isBan);
            startActivity(intent);
            finish();
            // Without this return the profile lookup below would run with a null user.
            return;
        }
        UserService userService = UserService.getInstance();
        userService.getUserWithLCUser(lcUser, new Observer<AVObject>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull AVObject user) {
                String avatar = user.getString("avatarUrl");
                Log.d(TAG, "onNext: avatarUrl:"+avatar);
                // Only an avatarUrl containing "http" counts as a finished profile. An https
                // address leads to MainActivity, while null, an empty string or a bare file name
                // lead to QuickProfileActivity.
                if (avatar != null && avatar.contains("http")) {

                    Log.d(TAG, "onCreate: user is profiled");
                    Intent intent = new Intent(CheckLoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Log.d(TAG, "onCreate: user is not profiled");
                    Intent intent = new Intent(CheckLoginActivity.this, QuickProfileActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                Toast.makeText(CheckLoginActivity.this, "加载失败，请检查网络", Toast.LENGTH_SHORT).show();
                // On error no next screen is started, so finishing only closes this routing
                // screen.
                finish();
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
