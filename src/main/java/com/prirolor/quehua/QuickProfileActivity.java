/*
 * Collects a new user's avatar, nickname and gender, then opens MainActivity. The nickname field
 * is prefilled from the current user. Finish reads avatarUrl from the cached user rather than from
 * the image view, so an avatar counts only once it is on the user record. The nickname is saved
 * first and the gender only after that save succeeds; MainActivity opens only when both have been
 * saved.
 */
package com.prirolor.quehua;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.leancloud.AVObject;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.me.AvatarEditActivity;
import com.prirolor.quehua.utils.U;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * First profile of a new user: avatar, nickname and gender (1 boy, 0 girl, as GenderEditActivity
 * stores it), then on to MainActivity.
 */
public class QuickProfileActivity extends AppCompatActivity {

    /**
     * Tapping it opens the avatar picker with this view.
     */
    private ImageView avatarImage;
    private EditText nameEditText;
    /**
     * Gender comes from which of the two buttons is checked; with neither checked, finish is
     * refused.
     */
    private RadioButton boyButton;
    private RadioButton girlButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is built with it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_profile);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        avatarImage = findViewById(R.id.quick_profile_avatar);
        nameEditText = findViewById(R.id.quick_profile_name);
        boyButton = findViewById(R.id.quick_profile_boy);
        girlButton = findViewById(R.id.quick_profile_girl);
        // The setters below save the cached current user, so it is loaded first.
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(AVObject user) {
                // Only fills the field; nothing is saved until finish is pressed.
                nameEditText.setText(user.getString("nickname"));
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvatarEditActivity.pickAvatar(QuickProfileActivity.this, avatarImage);
            }
        });
        findViewById(R.id.quick_profile_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishProfile();
            }
        });
    }

    private void finishProfile() {
        AVObject user = UserService.getInstance().getCurrentShunUser();
        // The nickname goes through U.replaceBlank before both the empty check and the save, so
        // the stored name is the processed text.
        String name = U.replaceBlank(nameEditText.getText().toString());
        // A null cached user, a missing avatarUrl, a name that is empty after processing or no
        // gender choice all stop here with the same toast.
        if (user == null || user.getString("avatarUrl") == null || name.isEmpty()
                || !(boyButton.isChecked() || girlButton.isChecked())) {
            Toast.makeText(this, "请设置头像、昵称和性别", Toast.LENGTH_SHORT).show();
            return;
        }
        // The two saves are nested, so the gender is sent only after the name is saved; a failed
        // name save sends nothing more.
        UserService.getInstance().setName(name, new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(AVObject avObject) {
                // The check above ensures one button is checked, so 0 here always means girl.
                UserService.getInstance().setGender(boyButton.isChecked() ? 1 : 0, new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(AVObject avObject) {
                        // finish() takes this screen off the back stack, so Back from MainActivity
                        // does not return here.
                        startActivity(new Intent(QuickProfileActivity.this, MainActivity.class));
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            }

            // Errors are dropped without a message; the user stays on this screen and can tap
            // finish again.
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }
}
