/*
 * Shows the user from the "user" extra through a MineAdapter and handles its callbacks. Tapping
 * the avatar opens ImageShower with the image URL, and the greeting button opens a chat unless the
 * shown user is the current one. The block button calls UserService.blockUser and shows a centred
 * toast on success. The followee, follower and edit callbacks do nothing here.
 */
package com.prirolor.quehua.me;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVObject;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.ImageShower;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.UserService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Another user's page, opened with the "user" extra: their info and about-me through MineAdapter,
 * a greeting that opens a chat with them, and blocking them.
 */
public class UserActivity extends AppCompatActivity implements MineAdapter.MineClickListener {

    private UserModel mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        setContentView(R.layout.activity_user);
        mUser = (UserModel) getIntent().getSerializableExtra("user");
        RecyclerView recyclerView = findViewById(R.id.user_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MineAdapter adapter = new MineAdapter(mUser, false);
        // This activity receives the adapter's avatar, greeting, follow and edit callbacks.
        adapter.setmOnItemClickLister(this);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.user_back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });
        findViewById(R.id.user_block_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only success gives feedback; on error nothing is shown.
                UserService.getInstance().blockUser(mUser.getObjectId(), new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(AVObject avObject) {
                        makeToast("已拉黑，可在黑名单中解除");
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
    public void onAvatarClick(View itemView, String clickImageUrl) {
        Intent intent = new Intent(this, ImageShower.class);
        intent.putExtra("imageUrl", clickImageUrl);
        // No transition is overridden here, so the default animation applies.
        startActivity(intent);
    }

    @Override
    public void onHiButtonClick(View itemView, UserModel user) {
        // Compares the current user's id with the shown user's id; equal ids mean this is the
        // user's own page.
        String selfId = UserService.getInstance().getCurrentShunUser().getObjectId();
        if (selfId.equals(mUser.getObjectId())) {
            makeToast("不能和自己聊天");
            return;
        }
        // Both ids are passed to MineFragment.openChat, which starts the chat from this activity.
        MineFragment.openChat(this, selfId, mUser.getObjectId());
    }

    @Override
    public void onFolloweeClick(View itemView, UserModel user) {
    }

    @Override
    public void onFollowerClick(View itemView, UserModel user) {
    }

    @Override
    public void onEditButtonClick(View itemView, UserModel user) {
    }

    /**
     * Centres the toast on screen instead of the default position.
     */
    private void makeToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
