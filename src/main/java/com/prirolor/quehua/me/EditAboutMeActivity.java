/*
 * Edits the about-me text from the "user" extra, reusing the name editing layout with its title
 * changed. The activity is its own TextWatcher: each change compares the trimmed input with the
 * saved text and enables finish only when they differ. Finish saves the trimmed text through
 * UserService and closes the screen once the save returns.
 */
package com.prirolor.quehua.me;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.leancloud.AVObject;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.UserService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Edits the current user's about-me text, on the name editing layout. Opened with the "user"
 * extra; finish is enabled once the text differs from the saved one.
 */
public class EditAboutMeActivity extends AppCompatActivity implements TextWatcher {

    private Button finishBtn;
    private EditText aboutMeEditText;
    /**
     * Must be read from the extra before the watcher first fires, because onTextChanged reads
     * aboutMe.
     */
    private UserModel mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        setContentView(R.layout.activity_name_edit);
        mUser = (UserModel) getIntent().getSerializableExtra("user");
        ((TextView) findViewById(R.id.edit_name_nav_title)).setText("关于我");
        finishBtn = findViewById(R.id.edit_name_finish_btn);
        aboutMeEditText = findViewById(R.id.edit_name_edit_text);
        // Starts disabled; the setText below runs the watcher, which sets the real state.
        finishBtn.setEnabled(false);
        // The watcher is added before the prefill, so setText runs onTextChanged. The text then
        // equals the saved value, so finish stays disabled.
        aboutMeEditText.addTextChangedListener(this);
        aboutMeEditText.setText(mUser.aboutMe);
        // Puts the cursor after the prefilled text.
        aboutMeEditText.setSelection(aboutMeEditText.getText().length());
        findViewById(R.id.edit_name_nav_backview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the trimmed text, matching the trimmed comparison in onTextChanged.
                UserService.getInstance().setAboutMe(aboutMeEditText.getText().toString().trim(), new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(AVObject avObject) {
                        finish();
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A null saved text compares as "". For example, with "hi" saved, input "hi  " trims to
        // "hi" and stays disabled, while "hey" enables finish. With null saved, input "   " trims
        // to "", which also stays disabled.
        finishBtn.setEnabled(!s.toString().trim().equals(mUser.aboutMe == null ? "" : mUser.aboutMe));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
