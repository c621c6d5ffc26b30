/*
 * Collects free-text feedback and uploads it to LeanCloud as a "Shun_FeedBack" record, together
 * with the current user, device details and app version. The activity registers itself as the
 * TextWatcher of the input, so the submit button is enabled only while the text has non-blank
 * content. Submitting first asks UserService for the current user object, and only inside that
 * callback builds and saves the record. A successful save closes the screen, while a failure at
 * either step shows a toast and leaves the typed text in place for another try.
 */
package com.prirolor.quehua.me;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;

import cn.leancloud.AVObject;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_service.UserService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class FeedBackActivity extends AppCompatActivity implements TextWatcher {
    private View navBack;
    private EditText feedbackContent;
    private Button submitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_NoActionBar);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        setContentView(R.layout.activity_feed_back);
        navBack= findViewById(R.id.feedback_nav_bar);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });
        feedbackContent = (EditText) findViewById(R.id.feedback_edit_text);
        feedbackContent.addTextChangedListener(this);
        submitBtn = (Button) findViewById(R.id.feedback_submit_btn);
        // Starts disabled because the field is empty at creation; onTextChanged takes over from
        // the first edit.
        submitBtn.setEnabled(false);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedBack();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Reads the field itself rather than the callback arguments and trims it, so "   " keeps
        // the button disabled while " a " enables it.
        if(!feedbackContent.getText().toString().trim().isEmpty()) {
            submitBtn.setEnabled(true);
        } else {
            submitBtn.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private void submitFeedBack() {
        final AVObject feedBack = new AVObject("Shun_FeedBack");
        // The record is filled only after the current user arrives, because its "user" field
        // points to that object; an error here means no save is attempted.
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject avObject) {
                feedBack.put("user", avObject);
                // The content is stored untrimmed, exactly as typed.
                feedBack.put("content", feedbackContent.getText().toString());
                feedBack.put("appName", "却话");
                feedBack.put("deviceName", android.os.Build.DEVICE);
                // sysName holds the manufacturer string, while the device code name goes into
                // deviceName.
                feedBack.put("sysName", android.os.Build.MANUFACTURER);
                feedBack.put("sysVersion", android.os.Build.VERSION.RELEASE);
                feedBack.put("appVersion", getVersionName(FeedBackActivity.this));
                // Concatenating with "" stores the numeric version code as a string, e.g. 12
                // becomes "12".
                feedBack.put("appBuildVersion", "" + getVersionCode(FeedBackActivity.this));
                feedBack.saveInBackground().subscribe(new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(AVObject avObject) {
                        // The screen closes only in the save's onNext, so the user stays here
                        // until the server confirms the record.
                        finish();
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The same toast text is used for a failed save and for a failed user
                        // lookup below.
                        Toast.makeText(FeedBackActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(FeedBackActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    public int getVersionCode(Context context)     //获取版本号(内部识别号)
    {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // getLongVersionCode returns a long; the int cast keeps only its low 32 bits, which
            // equals the plain version code when no major part is set.
            return (int) PackageInfoCompat.getLongVersionCode(pi);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // 0 is the fallback build number when the package lookup fails.
            return 0;
        }
    }
    public String getVersionName(Context context)      //获取版本号
    {
        PackageManager pm = context.getPackageManager();
        try {
            return getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // "1.0.0" is the version name recorded when the package lookup fails.
            return "1.0.0";
        }
    }
}
