package com.prirolor.quehua.yo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.prirolor.quehua.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;

public class MessageDetailActivity extends AppCompatActivity {
    private static final String TAG = "===MessageDetailActivity";

    private AVObject conv;
    private ImageLoader imageLoader;
    DisplayImageOptions options;
    private View navBack;
    private ImageView avatarImage;
    private TextView userNameTV;
    private ImageView genderImage;
    private TextView beginTime;
    private TextView endTime;
    /**
     * 1 when the current user's id matches id1, otherwise 2; onCreate and the click handlers read
     * it to pick user-specific field names.
     */
    int currentUser1or2;
    private Button requestBtn;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    Boolean ifRequested;
    Boolean isConvDoubleYes;
    private Toast toast;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.activity_message_detail);
        Intent intent = getIntent();
        // The activity needs the serializedConv extra; everything below reads fields from this
        // parsed object.
        conv = AVObject.parseAVObject(intent.getStringExtra("serializedConv"));
        navBack = findViewById(R.id.message_detail_nav_backview);
        avatarImage = (ImageView) findViewById(R.id.message_detail_avatar);
        userNameTV = (TextView) findViewById(R.id.message_detail_name);
        genderImage = (ImageView) findViewById(R.id.message_detail_gender);
        beginTime = (TextView) findViewById(R.id.message_detail_begin_time);
        endTime = (TextView) findViewById(R.id.message_detail_end_time);
        requestBtn = (Button) findViewById(R.id.request_longer);

        //获取当前用户是否为user1
        if(AVUser.getCurrentUser().getObjectId().equals(conv.getString("id1"))){
            currentUser1or2 = 1;
        }else {
            currentUser1or2 = 2;
        }

        //获取对方user的信息
        String otherAvatar;
        int otherGender;
        String otherName;
        if(currentUser1or2 == 1){
            otherAvatar = conv.getString("user2Avatar");
            otherGender = conv.getInt("user2Gender");
            otherName = conv.getString("user2Name");
            ifRequested = conv.getBoolean("requestLongByUser1");
        }else{
            otherAvatar = conv.getString("user1Avatar");
            otherGender = conv.getInt("user1Gender");
            otherName = conv.getString("user1Name");
            ifRequested = conv.getBoolean("requestLongByUser2");
        }
        isConvDoubleYes = conv.getBoolean("isDoubleYes");
        //ui赋值
        imageLoader.displayImage(otherAvatar, avatarImage, options);
        // Gender 0 shows the girl icon and any other value shows the boy icon.
        if(otherGender == 0){
            genderImage.setImageResource(R.drawable.girl);
        }else{
            genderImage.setImageResource(R.drawable.boy);
        }
        userNameTV.setText(otherName);

        String beginDate = dateFormat.format(conv.getDate("beginTime"));
        String deadLineDate = dateFormat.format(conv.getDate("liveDeadLine"));
        beginTime.setText(beginDate);
        endTime.setText(deadLineDate);

        //如果已经点击过，或：conv未双通行，则不可点击
        if(ifRequested || !isConvDoubleYes){
            requestBtn.setEnabled(false);
        }else{
            requestBtn.setEnabled(true);
        }

        //返回点击事件
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDetailActivity.this.finish();
                MessageDetailActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        //请求延长按钮点击事件
        requestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentUser1or2 == 1){
                    conv.put("requestLongByUser1", true);
                }else{
                    conv.put("requestLongByUser2", true);
                }

                // The flag is set on the local object before saving, so the save sends it and the
                // onNext check below reads the other user's flag from the same object.
                conv.saveInBackground().subscribe(new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(AVObject avObject) {
                        // If the other user's flag is already true, both sides have asked and the
                        // toast reports the 24-hour extension; otherwise it asks the user to wait
                        // for the other side.
                        Boolean isTogetherTrigger = false;
                        if(currentUser1or2 == 1){
                            isTogetherTrigger = conv.getBoolean("requestLongByUser2");
                        }else{
                            isTogetherTrigger = conv.getBoolean("requestLongByUser1");
                        }
                        String toastText = "等待对方点击该按钮后，Yo可延长24小时";
                        if(isTogetherTrigger){
                            toastText = "对方已点击该按钮，Yo延长24小时";
                        }
                        Toast.makeText(MessageDetailActivity.this,toastText,Toast.LENGTH_SHORT).show();
                        requestBtn.setEnabled(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Resets the local flag so the object matches what was actually saved; the
                        // button stays enabled so the user can retry.
                        conv.put(currentUser1or2 == 1 ? "requestLongByUser1" : "requestLongByUser2", false);
                        Toast.makeText(MessageDetailActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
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
        // Finishing and overriding the transition here plays the same slide animation as the back
        // view in the header.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    {
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
                .build();
    }

}
