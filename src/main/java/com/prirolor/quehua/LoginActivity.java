/*
 * Phone-and-SMS-code login screen. Both text fields report every edit to this activity, which
 * re-evaluates the two buttons through checkStatus. The code button first asks UserService for a
 * ban record on the typed number. Only when the lookup completes with no record does it start a
 * 60-second cooldown and request an SMS through LeanCloud. The login button signs the number up or
 * logs it in with the typed code, holding a waiting state around the request; on success it opens
 * MainActivity. The two agreement links open AgreementActivity, and the privacy link adds an
 * "isPrivacy" flag.
 */
package com.prirolor.quehua;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.leancloud.AVObject;
import cn.leancloud.AVUser;
import cn.leancloud.sms.AVSMS;
import cn.leancloud.sms.AVSMSOption;
import cn.leancloud.types.AVNull;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.me.AgreementActivity;
import com.prirolor.quehua.utils.C;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends AppCompatActivity implements TextWatcher {
    private static final String TAG = "===LoginActivity";
    private Button verifyCodeBtn;
    private Button loginBtn;
    private EditText phoneText;
    private EditText verifyCodeText;
    private TextView agreementText;
    private TextView agreementPrivacyText;
    /**
     * Cooldown for the code button. It is created once in onCreate and restarted on each permitted
     * code request.
     */
    CountDownTimer timer;
    /**
     * True while a login request is in flight; toggleWaiting flips it and must be called an even
     * number of times per attempt.
     */
    Boolean isWaiting = false;
    /**
     * Set by onNext of the ban lookup, read in onComplete, then cleared there so the next click
     * starts fresh.
     */
    Boolean isUserBaned = false;
    /**
     * Comes from the "isBan" extra. It is never cleared, so the ban toast repeats on every resume.
     */
    Boolean isUserBanLgout = false;
    /**
     * True from the start of the cooldown until onFinish. checkStatus reads it so typing cannot
     * re-enable the code button mid-cooldown.
     */
    Boolean isCountingDown = false;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusBarCompat.setStatusBarColor(this,Color.WHITE);
        isUserBanLgout = getIntent().getBooleanExtra("isBan",false);
        phoneText = findViewById(R.id.login_phone_number);
        // Both fields share this activity as their watcher, so an edit in either re-checks both
        // buttons.
        phoneText.addTextChangedListener(this);
        verifyCodeText = findViewById(R.id.verify_code_text);
        verifyCodeText.addTextChangedListener(this);
        verifyCodeBtn = findViewById(R.id.verify_code_button);
        loginBtn = findViewById(R.id.login_button);
        agreementText = findViewById(R.id.login_ageement);
        agreementPrivacyText = findViewById(R.id.login_privacy_ageement);
        // Runs before any input exists, so both buttons start disabled. It does not touch the
        // timer, so it is safe before the timer is created.
        checkStatus();
        // The first tick is near 60000 ms and labels the button with 60 seconds, counting down
        // each second. Every tick also forces the button disabled with smaller text, and onFinish
        // restores size 20 and re-enables it.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                verifyCodeBtn.setText(millisUntilFinished / 1000 + "秒后重新获取");
                verifyCodeBtn.setEnabled(false);
                verifyCodeBtn.setTextSize(14);
            }

            @Override
            public void onFinish() {
                isCountingDown = false;
                verifyCodeBtn.setText("重新获取");
                verifyCodeBtn.setEnabled(true);
                verifyCodeBtn.setTextSize(20);
            }
        };
        verifyCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is captured once as final so the nested callbacks send the code to
                // the same number that was checked.
                final String phoneNumber = phoneText.getText().toString();
                UserService userService = UserService.getInstance();
                // The ban lookup runs first. A code is requested only from onComplete, and only if
                // no record arrived. If the lookup errors, onComplete does not run, so no code is
                // sent; a toast says so.
                userService.getBanRecord(phoneNumber, new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(AVObject record) {
                        // Any non-null record marks the number as banned; onNext may not be called
                        // at all when nothing is found.
                        if (record != null) {
                            isUserBaned = true;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        makeToast("获取验证码失败，请重试");
                    }

                    @Override
                    public void onComplete() {
                        if (isUserBaned) {
                            makeToast("手机号封禁中");
                            Log.d(TAG, "onComplete: user isUserBaned");
                        }else{
                            Log.d(TAG, "onComplete: user not ban");
                            // The flag is set before the timer starts so that a checkStatus
                            // triggered by typing during the cooldown keeps the button disabled.
                            isCountingDown = true;
                            timer.start();
                            AVSMSOption option = new AVSMSOption();
                            option.setTemplateName("登录验证");
                            // The SMS result is only logged. A failed request shows nothing to the
                            // user, and the cooldown keeps running.
                            AVSMS.requestSMSCodeInBackground(phoneNumber, option).subscribe(new Observer<AVNull>() {
                                public void onSubscribe(Disposable disposable) {
                                }

                                public void onNext(AVNull avNull) {
                                    Log.d(TAG, "Result: succeed to request SMSCode.");
                                }

                                public void onError(Throwable throwable) {
                                    Log.d(TAG,"Result: failed to request SMSCode. cause:" + throwable.getMessage());
                                }

                                public void onComplete() {
                                }
                            });
                        }
                        // Clearing here runs after both branches, so a banned number does not
                        // block a later check of another number.
                        isUserBaned = false;
                    }
                });
                }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled with a busy label before the request. onError and onNext
                // each call toggleWaiting again to restore it.
                toggleWaiting();
                String phoneNumber = phoneText.getText().toString();
                String smsCode = verifyCodeText.getText().toString();
                // One call covers both cases: a new number is registered and an existing one is
                // logged in with the SMS code.
                final Observable<? extends AVUser> observable = AVUser.signUpOrLoginByMobilePhoneInBackground(phoneNumber, smsCode);
                observable.subscribe(new Observer<AVUser>() {

                    @Override
                    public void onError(Throwable e) {
                        toggleWaiting();
                        // The server message is shown when present; a null or empty message falls
                        // back to the generic text.
                        if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                            Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginActivity.this, "出了点问题，请重试下", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(AVUser avUser) {
                        toggleWaiting();
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Called after MainActivity is started and before this screen finishes;
                        // nothing here reads its result.
                        UserService.getInstance().getCurrentShunUser();
                        finish();
                    }
                });
            }
        });
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter,R.anim.leave);
            }
        });
        agreementPrivacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                // Both links open the same screen; only this extra tells it to show the privacy
                // text.
                intent.putExtra("isPrivacy",true);
                startActivity(intent);
                overridePendingTransition(R.anim.enter,R.anim.leave);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Input types are reapplied each time the screen becomes visible, keeping both fields on a
        // numeric keyboard.
        phoneText.setInputType(InputType.TYPE_CLASS_NUMBER);
        verifyCodeText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume puts focus and the keyboard back on the phone field.
        showInput(phoneText);
        if (isUserBanLgout) {
            makeToast("用户被封禁中.");
        }
    }

    /**
     * The code button needs a valid phone number and no running cooldown. The login button needs
     * both a valid phone number and a six-character code.
     */
    private void checkStatus() {
        Boolean isPhoneNumber = isPhoneNumber();
        Boolean isValidVerifyCode = isVerifyCode();
        // With a valid number, focus moves to the code field. This happens on every edit to either
        // field while the number stays valid.
        if (isPhoneNumber == true) {
            verifyCodeBtn.setEnabled(!isCountingDown);
            verifyCodeText.requestFocus();
        } else {
            verifyCodeBtn.setEnabled(false);
        }
        if (isPhoneNumber == true && isValidVerifyCode == true) {
            loginBtn.setEnabled(true);
        } else {
            loginBtn.setEnabled(false);

        }
    }

    private Boolean isPhoneNumber() {
        String phoneNumber = phoneText.getText().toString();
        // The pattern needs exactly 11 digits: 1, then 3, 4, 5, 7, 8 or 9, then nine more digits.
        // For example 13000000000 matches, while 12000000000 or a 10-digit entry does not.
        String regExp = "^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }

    private Boolean isVerifyCode() {
        String verifyCode = verifyCodeText.getText().toString();
        int len = verifyCode.length();
        // The length must equal the constant exactly; any shorter or longer entry disables login.
        if (len == C.LenghtOfVerifyCode) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Buttons are updated as characters change, before the edit completes, so the check always
        // sees the new text.
        checkStatus();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void showInput(EditText et) {
        // Focus comes first because showSoftInput acts on the focused view; SHOW_IMPLICIT makes it
        // a request the system may decline.
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hintKbTwo() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the input manager is active and a focused view with a
        // window token exists; otherwise nothing happens.
        if (manager.isActive()&&getCurrentFocus()!=null){
            if (getCurrentFocus().getWindowToken()!=null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void toggleWaiting(){
        // Leaving the waiting state restores the label and re-runs checkStatus instead of just
        // enabling the button, so it matches the current input.
        if (isWaiting == true) {
            isWaiting = false;
            loginBtn.setText("登录");
            checkStatus();
        }else{
            isWaiting = true;
            loginBtn.setEnabled(false);
            loginBtn.setText("验证中...");
        }
    }

    private void makeToast(String info) {
        // A long toast centred on the screen, used for ban notices and code-request failures.
        Toast toast = Toast.makeText(LoginActivity.this,  info, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }
}
