/*
 * Lets the user switch their gender between two options and save it through UserService. The user
 * arrives as a serialized UserModel in the "user" extra; its gender is kept in originGender while
 * currentGender follows taps, and selectGender keeps the check marks and the finish button in step
 * with both. The finish button is enabled only when the choice differs from the starting value;
 * saving closes the screen on success and shows a toast on failure.
 */
package com.prirolor.quehua.me;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.leancloud.AVObject;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.UserService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class GenderEditActivity extends AppCompatActivity {
    private View navBack;
    private ImageView boySelected;
    private ImageView girlSelected;
    private RelativeLayout boyContainer;
    private RelativeLayout girlContainer;
    private Button finishBtn;
    private UserModel mUser;
    private int originGender;
    private int currentGender;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_NoActionBar);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        setContentView(R.layout.activity_gender_edit);
        // 取出 mUser 对象
        mUser = (UserModel) getIntent().getSerializableExtra("user");
        // The caller must put a UserModel under the "user" extra; its gender becomes originGender,
        // which is never changed afterwards and stays the reference for enabling the finish
        // button.
        originGender = mUser.gender;
        currentGender = originGender;
        navBack = findViewById(R.id.edit_gender_nav_backview);
        boySelected = (ImageView) findViewById(R.id.boy_gender_image);
        girlSelected = (ImageView) findViewById(R.id.girl_gender_image);
        finishBtn = (Button) findViewById(R.id.edit_gender_finish_btn);
        boyContainer = (RelativeLayout) findViewById(R.id.boy_gender_container);
        girlContainer = (RelativeLayout) findViewById(R.id.girl_gender_container);

        finishBtn.setEnabled(false);

        // Draws the starting check mark; because currentGender equals originGender at this point,
        // the button stays disabled.
        selectGender(mUser.gender);


        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        boyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectGender(1);
            }
        });

        girlContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectGender(0);
            }
        });
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends currentGender, the last tapped value, not the gender stored on mUser.
                UserService.getInstance().setGender(currentGender, new Observer<AVObject>() {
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
                        // On failure the screen stays open with the selection intact, so tapping
                        // finish again retries the save.
                        Toast.makeText(GenderEditActivity.this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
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
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    private void selectGender(int gender) {
        currentGender = gender;
        // 0 shows the girl mark; every other value, including the 1 sent by the boy row, shows the
        // boy mark.
        if(currentGender == 0) {
            girlSelected.setVisibility(View.VISIBLE);
            boySelected.setVisibility(View.INVISIBLE);
        } else {
            girlSelected.setVisibility(View.INVISIBLE);
            boySelected.setVisibility(View.VISIBLE);
        }
        // E.g. with origin 0, tapping boy sets 1 and enables the button; tapping girl again sets 0
        // and disables it.
        if(currentGender != originGender) {
            finishBtn.setEnabled(true);
        } else {
            finishBtn.setEnabled(false);
        }
    }
}
