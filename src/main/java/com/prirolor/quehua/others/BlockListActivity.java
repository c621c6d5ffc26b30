/*
 * Shows the blocked users and lets each one be unblocked or opened. onCreate ties the adapter to
 * the shared mBlockedUsers list and registers this activity as its click listener, then
 * loadBlockedUsers fetches the list from UserService. An unblock tap calls
 * UserService.unBlockUser; on success it drops the user from the list, refreshes the adapter and
 * rechecks the empty-list tip. An avatar tap opens that user's profile.
 */
package com.prirolor.quehua.others;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVObject;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.me.UserActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class BlockListActivity extends AppCompatActivity implements BlockAdapter.OnItemClickListener {

    private static final String TAG = "===BlockListActivity";

    private View navBack;

    private RecyclerView recyclerView;
    private TextView tips;

    /**
     * This single list is shared with the adapter, so every change to it here must be followed by
     * notifyDataSetChanged.
     */
    private List<UserModel> mBlockedUsers = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private BlockAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before setContentView inflates the layout, so the inflated views use
        // it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_list);

        // color status bar
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        navBack = findViewById(R.id.block_list_back_view);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish comes first and overridePendingTransition right after it, replacing the
                // default closing animation with the slide pair.
                BlockListActivity.this.finish();
                BlockListActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

            }
        });
        tips = findViewById(R.id.no_block_tips);

        recyclerView = findViewById(R.id.block_list_recycler);
        layoutManager = new LinearLayoutManager(this);
        // The adapter takes the list reference before loading starts, so rows appear as soon as
        // onNext fills the list.
        adapter = new BlockAdapter(mBlockedUsers);
        adapter.setOnItemClickLister(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        loadBlockedUsers();
    }


    private void loadBlockedUsers() {

        UserService.getInstance().getBlockedUsers(new Observer<List<UserModel>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<UserModel> userModels) {

                // An empty result leaves the list and the adapter untouched. The tip still
                // appears, because onComplete checks the size afterwards.
                if (userModels.size() == 0) return;

                mBlockedUsers.addAll(userModels);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onError(Throwable e) {
                // Under the RxJava Observer contract, onComplete does not follow onError, so a
                // failed load leaves the tip's visibility as the layout set it.
                Toast.makeText(BlockListActivity.this, "加载失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
                checkIfShowTips();
            }
        });
    }

    /**
     * The position argument is not read here.
     */
    @Override
    public void onRemoveButtonClick(UserModel user, final int position) {

        UserService.getInstance().unBlockUser(user, new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject blockUserRelation) {

                // Removes by identity, not by the row index captured at bind time, since an
                // earlier removal may have moved the row.
                mBlockedUsers.remove(user);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();

                    // The tip is rechecked after each removal, so unblocking the last user (list
                    // size 1 to 0) shows it.
                    checkIfShowTips();
                }

                Toast.makeText(BlockListActivity.this, "已移除", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Throwable e) {
                // On failure the list is unchanged, so the row stays and can be tapped again.
                Toast.makeText(BlockListActivity.this, "移除失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onBlockUserAvatarClick(UserModel user) {

        Intent intentToProfile = new Intent(BlockListActivity.this, UserActivity.class);
        // The UserModel itself goes in the "user" extra, which requires it to be Parcelable or
        // Serializable for this putExtra overload.
        intentToProfile.putExtra("user", user);
        startActivity(intentToProfile);

        BlockListActivity.this.overridePendingTransition(R.anim.enter, R.anim.leave);
    }

    /**
     * The tip is visible only when the list is empty. This runs after loading completes and after
     * each successful unblock.
     */
    private void checkIfShowTips() {
        if (mBlockedUsers.size() == 0) {
            tips.setVisibility(View.VISIBLE);
        } else {
            tips.setVisibility(View.GONE);
        }
    }
}
