/*
 * Lists either the users someone follows or that person's followers, chosen by Intent extras.
 * onCreate reads userId, isFollower and isSelfWatching, then builds the adapter on the shared
 * mUsers list. setupNav titles the screen, and loadData asks UserService for the matching list.
 * Results are appended to mUsers and the adapter is refreshed, so rows fill in as data arrives.
 * isFollower is also passed to RelationAdapter, which uses it to set every row's button.
 */
package com.prirolor.quehua.others;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.UserService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class RelationActivity extends AppCompatActivity {

    private static final String TAG = "===RelationActivity";

    /**
     * Identifies whose relations are shown. It is read from the "userId" extra and passed
     * unchanged to UserService, and it is null if the extra is absent.
     */
    private String userId;

    /**
     * This comes from the extras and defaults to false when missing, so a bare Intent loads the
     * followers of userId.
     */
    private Boolean isFollower;
    /**
     * This flag only changes the wording of the title, choosing between the 我 and Ta forms.
     */
    private Boolean isSelfWatching;

    private TextView navTitle;
    private View navBack;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RelationAdapter adapter;

    private List<UserModel> mUsers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.activity_relation);

        // color status bar
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);

        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");

        isFollower = intent.getBooleanExtra("isFollower", false);
        isSelfWatching = intent.getBooleanExtra("isSelfWatching", false);

        navTitle = findViewById(R.id.relation_nav_title);
        navBack = findViewById(R.id.relation_nav_backview);
        recyclerView = findViewById(R.id.relation_recycler);

        // The adapter shares mUsers with this activity, and isFollower stays fixed for the
        // adapter's lifetime.
        adapter = new RelationAdapter(mUsers, isFollower);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        setupNav();

        loadData();
    }

    private void setupNav() {

        // Two flags give four titles. For example, isSelfWatching true with isFollower false gives
        // "关注我的".
        if (isSelfWatching) {
            if (isFollower) {
                navTitle.setText("我的关注");
            } else {
                navTitle.setText("关注我的");
            }
        } else {
            if (isFollower) {
                navTitle.setText("Ta的关注");
            } else {
                navTitle.setText("关注Ta的");
            }
        }

        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish comes first and overridePendingTransition right after it, so the slide
                // replaces the default closing animation.
                RelationActivity.this.finish();
                RelationActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });
    }

    private void loadData() {

        // isFollower picks the query: true calls getFollowee (the users followed, as the titles
        // and the 已关注 button say), false calls getFollower. Both append into the same list.
        if (isFollower) {
            UserService.getInstance().getFollowee(userId, new Observer<List<UserModel>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(List<UserModel> userModels) {
                    Log.d(TAG, "onNext: userModels.size:" + userModels.size());
                    // Results are appended rather than replacing the list, so if more than one
                    // onNext arrives, the batches pile up in arrival order.
                    mUsers.addAll(userModels);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable e) {
                    // The list keeps whatever arrived before.
                    Log.d(TAG, "onError: " + e.getMessage());
                    Toast.makeText(RelationActivity.this, "加载失败，请重试", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {

                }

            });
        } else {
            UserService.getInstance().getFollower(userId, new Observer<List<UserModel>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(List<UserModel> userModels) {
                    Log.d(TAG, "!isFollower onNext: userModels.size:" + userModels.size());
                    // This works the same way as the followee branch: it appends, then refreshes
                    // every row.
                    mUsers.addAll(userModels);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable e) {
                    Log.d(TAG, "onError: " + e.getMessage());
                    // The failure is only logged and toasted; nothing retries the load.
                    Toast.makeText(RelationActivity.this, "加载失败，请重试", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }
}
