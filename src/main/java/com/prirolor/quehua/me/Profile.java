/*
 * Shows the signed-in user's nickname, avatar and gender, read straight from
 * AVUser.getCurrentUser(), and opens a separate edit screen for each. The user object is read once
 * in onCreate and kept in currentUser. onResume refills the three views from that same object, so
 * values changed on it while an edit screen is open appear on return. The name and gender screens
 * receive a UserModel built from it under the key "user".
 */
package com.prirolor.quehua.me;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.leancloud.AVUser;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.UserModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

public class Profile extends AppCompatActivity{

    private View navBack;
    private ImageView avatar;
    private TextView name;
    private TextView gender;
    private RelativeLayout avatarContainer;
    private RelativeLayout nameContainer;
    private RelativeLayout genderContainer;
    ImageLoader imageLoader;
    /**
     * Avatars are cached in memory and on disk, follow EXIF orientation, and are drawn as a circle
     * with a white border of width 5.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new CircleBitmapDisplayer(Color.WHITE,5))
            .build();

    private AVUser currentUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout .activity_profile);
        StatusBarCompat.setStatusBarColor(Profile.this,Color.WHITE);
        avatar = findViewById(R.id.profile_avatar);
        name = findViewById(R.id.profile_name);
        gender = findViewById(R.id.profile_gender);
        avatarContainer = findViewById(R.id.profile_avatar_container);
        nameContainer = findViewById(R.id.profile_name_container);
        genderContainer = findViewById(R.id.profile_gender_container);
        navBack=findViewById(R.id.profile_nav_backview);
        // A signed-in user must exist here; every read below dereferences it.
        currentUser = AVUser.getCurrentUser();
        name.setText(currentUser.getString("nickname"));
        imageLoader.displayImage(currentUser.getString("avatarUrl"), avatar,options);
        // Gender 0 shows 女; every other number shows 男.
        if (currentUser.getInt("gender")==0){
            gender.setText("女");
        }else{
            gender.setText("男");
        }

        // 导航栏返回键点击事件
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
            }
        });

        // The avatar screen is started without a "user" extra; the name and gender screens get
        // the signed-in user as shown here.
        avatarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(Profile.this,AvatarEditActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter,R.anim.leave);
            }
        });
        nameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(Profile.this,NameEditActivity.class);
                // A new UserModel is built on each tap, so it carries the fields as they stand at
                // that moment.
                intent.putExtra("user", new UserModel(currentUser));
                startActivity(intent);
                overridePendingTransition(R.anim.enter,R.anim.leave);
            }
        });
        genderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(Profile.this,GenderEditActivity.class);
                intent.putExtra("user", new UserModel(currentUser));
                startActivity(intent);
                overridePendingTransition(R.anim.enter,R.anim.leave);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the onCreate fill on each resume; on first start the views are therefore set
        // twice.
        name.setText(currentUser.getString("nickname"));
        imageLoader.displayImage(currentUser.getString("avatarUrl"), avatar,options);
        if (currentUser.getInt("gender")==0){
            gender.setText("女");
        }else{
            gender.setText("男");
        }
    }
}
