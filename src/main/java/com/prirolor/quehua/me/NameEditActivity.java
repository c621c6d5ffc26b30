/*
 * Edits the signed-in user's nickname. The UserModel passed under the "user" extra supplies the
 * starting text and the value to compare against. The text listener is attached before that text
 * is filled in, so onTextChanged also runs for the initial text. After each change the finish
 * button is enabled only when the trimmed text differs from the nickname and the raw text is at
 * most 15 characters. Finishing sends the text through U.replaceBlank to UserService.setName.
 */
package com.prirolor.quehua.me;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.leancloud.AVObject;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.utils.U;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class NameEditActivity extends AppCompatActivity implements TextWatcher{
    private Button finishBtn;
    private View navBack;
    private EditText nameEditText;
    private UserModel mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_NoActionBar);
        StatusBarCompat.setStatusBarColor(NameEditActivity.this,Color.WHITE);
        setContentView(R.layout .activity_name_edit);
        // The extra is required: without it mUser is null and the nickname read below throws.
        mUser = (UserModel) getIntent().getSerializableExtra("user");
        navBack=findViewById(R.id.edit_name_nav_backview);
        finishBtn=findViewById(R.id.edit_name_finish_btn);
        nameEditText=findViewById(R.id.edit_name_edit_text);
        // Starts disabled; onTextChanged decides the state from then on.
        finishBtn.setEnabled(false);
        nameEditText.addTextChangedListener(this);

        nameEditText.setText(mUser.nickname);
        nameEditText.requestFocus();
        // Puts the cursor after the last character of the prefilled name.
        nameEditText.setSelection(nameEditText.getText().length());
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
            }
        });

        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen closes only when the save succeeds. On error it stays open with a
                // message.
                String str = U.replaceBlank(nameEditText.getText().toString());
                // setName receives the text after U.replaceBlank, not the raw text the length
                // check measured.
                UserService.getInstance().setName(str, new Observer<AVObject>() {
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
                        Toast.makeText(NameEditActivity.this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        String nameStr=nameEditText.getText().toString();
        // Example: with nickname "Ann", typing "Ann " trims to "Ann" and keeps the button
        // disabled, while "Anna" enables it.
        if (nameStr.trim().equals(mUser.nickname)) {
            finishBtn.setEnabled(false);
        } else {
            finishBtn.setEnabled(true);
        }
        // Measures the untrimmed text and runs after the equality check, so it overrides it; e.g.
        // a 16-character name disables the button and shows the toast again on every further
        // change.
        if(nameStr.length()>15){
            finishBtn.setEnabled(false);
            Toast.makeText(this, "名字最长15个字", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
