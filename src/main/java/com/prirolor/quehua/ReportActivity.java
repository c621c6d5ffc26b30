/*
 * Shows a report screen for a post or comment passed in as a serialized object. The user picks one
 * of four reasons, can also tick a block option, and submits a Report record that is saved in the
 * background. The intent must carry "object", which is rebuilt into a stored object, and "type",
 * where "post" is saved as content type 1 and any other value as 0. select keeps currentPos and
 * the check marks in step, and the submit button stays disabled until a reason is chosen. After a
 * successful save a toast shows, and the screen closes three seconds later.
 */
package com.prirolor.quehua;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.githang.statusbar.StatusBarCompat;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Timer;
import java.util.TimerTask;

public class ReportActivity extends AppCompatActivity {

    private View back;
    private ImageView adImage;
    private ImageView sexImage;
    private ImageView attackImage;
    private ImageView othersImage;
    private ImageView blockImage;

    private ImageView[] imageArray;
    private RelativeLayout adContainer;
    private RelativeLayout sexContainer;
    private RelativeLayout attackContainer;
    private RelativeLayout othersContainer;
    private RelativeLayout blockContainer;
    private RelativeLayout[] containerArray;

    private Button submitBtn;

    private AVObject object;
    private String type;
    /**
     * Toggled by the block row; when true at submit time, the report also records a block request
     * and the toast text changes.
     */
    private boolean ifBlockUser = false;
    /**
     * -1 means no reason has been chosen yet; 0 to 3 index both imageArray and reportItems, and
     * the value is saved as reportType.
     */
    private int currentPos = -1;
    /**
     * Reason labels, in the same order as the check images and the select indexes 0 to 3; the
     * chosen label is saved next to its index.
     */
    private String[] reportItems = {"垃圾广告","色情低俗","不友善行为","其他"};

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.activity_report);

        StatusBarCompat.setStatusBarColor(this, Color.WHITE);

        Intent intent = getIntent();
        // The object arrives as a string and is rebuilt here; its objectId, "userId" and "content"
        // are later copied into the report.
        object = AVObject.parseAVObject(intent.getStringExtra("object"));
        type = intent.getStringExtra("type");

        // get views
        back = findViewById(R.id.report_nav_backview);
        adImage = (ImageView) findViewById(R.id.report_ad_image);
        sexImage = (ImageView) findViewById(R.id.report_sex_image);
        attackImage = (ImageView) findViewById(R.id.report_attack_image);
        othersImage = (ImageView) findViewById(R.id.report_others_image);
        blockImage = (ImageView) findViewById(R.id.report_block_image);

        // The order here must match reportItems and the select index each row passes: ad 0, sex 1,
        // attack 2, others 3.
        imageArray = new ImageView[]{adImage,sexImage,attackImage,othersImage};
        containerArray = new RelativeLayout[]{adContainer,sexContainer,attackContainer,blockContainer};

        adContainer = (RelativeLayout) findViewById(R.id.report_ad_container);
        sexContainer = (RelativeLayout) findViewById(R.id.report_sex_container);
        attackContainer = (RelativeLayout) findViewById(R.id.report_attack_container);
        othersContainer = (RelativeLayout) findViewById(R.id.report_others_container);
        blockContainer = (RelativeLayout) findViewById(R.id.report_block_container);

        submitBtn = (Button) findViewById(R.id.report_submit_btn);


        //initial views status
        blockImage.setVisibility(View.INVISIBLE);
        // Hides all four reason check marks and disables submit, so nothing can be sent before a
        // reason is picked.
        select(-1);

        // bind layout
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Uses the same slide pair as onBackPressed, so both ways of leaving animate
                // alike.
                overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
            }
        });

        adContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(0);
            }
        });

        sexContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(1);
            }
        });

        attackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(2);
            }
        });

        othersContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(3);
            }
        });

        blockContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBlockUser();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The reporting user is stored twice, as a pointer and as a plain id, alongside
                // the reported author's id taken from the object's "userId".
                AVObject reportObject = new AVObject("Report");
                AVUser user = AVUser.getCurrentUser();
                reportObject.put("user", user);
                reportObject.put("userId", user.getObjectId());
                reportObject.put("userIdBeReported", object.getString("userId"));
                // Example: type "post" stores contentType 1, while "comment" or any other non-null
                // value stores 0.
                if (type.equals("post")) {
                    reportObject.put("contentType", 1);
                } else {
                    reportObject.put("contentType", 0);
                }
                // currentPos is at least 0 here because only select with a real index enables the
                // button, so the reportItems lookup stays in range.
                reportObject.put("reportType", currentPos);
                reportObject.put("postOrCommentId", object.getObjectId());
                reportObject.put("reportTypeContent", reportItems[currentPos]);
                reportObject.put("content", object.getString("content"));

                String toastMsg = "感谢您的反馈!";
                if (ifBlockUser) {
                    reportObject.put("ifBlockUser", true);
                    toastMsg = "该用户已拉黑，不会收到来自他的Yo";
                }

                final String savedMsg = toastMsg;
                // Disabled before the save so repeated taps cannot send duplicate reports; only
                // onError turns it back on.
                submitBtn.setEnabled(false);

                // The toast and the delayed close wait for this save; a failed save lets the user
                // submit again.
                reportObject.saveInBackground().subscribe(new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(AVObject o) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(ReportActivity.this, "举报失败，请重试", Toast.LENGTH_SHORT).show();
                        // The chosen reason and block flag are kept, so the user can retry without
                        // choosing again.
                        submitBtn.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        Toast.makeText(ReportActivity.this, savedMsg, Toast.LENGTH_SHORT).show();

                        // Closes the screen after 3000 ms, about when the short toast ends.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Cancels the timer so its thread ends after this single run.
                                timer.cancel();
                                finish();
                            }
                        }, 3000);
                    }
                });

            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the custom slide replaces the default exit transition.
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }

    /**
     * For x from 0 to 3, records the choice, shows only that row's check mark and enables submit;
     * -1 hides every mark and disables submit without changing currentPos. Example: select(2)
     * shows attackImage and hides the other three.
     */
    private void select(int x) {
        if (x != -1){
            currentPos = x;
            for (int i = 0; i < imageArray.length; i++ ){
                if (i != x){
                    imageArray[i].setVisibility(View.INVISIBLE);
                } else{
                    imageArray[i].setVisibility(View.VISIBLE);
                }
            }
            submitBtn.setEnabled(true);

        } else{
            for (ImageView i:imageArray){
                i.setVisibility(View.INVISIBLE);
            }
            submitBtn.setEnabled(false);
        }
    }

    /**
     * Flips the flag and the block check mark together, so the mark's visibility always matches
     * ifBlockUser.
     */
    private void toggleBlockUser() {
        if (ifBlockUser) {
            ifBlockUser = false;
            blockImage.setVisibility(View.INVISIBLE);
        } else {
            ifBlockUser = true;
            blockImage.setVisibility(View.VISIBLE);
        }
    }
}
