/*
 * Shows a group's members and lets its owner remove them. onCreate reads the group from the intent
 * extra "group" and then asks for the current user. When the user arrives, it builds an adapter
 * with an owner flag from comparing ids, and loadMembers fetches the members into the shared
 * mGroupMembers list. Removals and avatar taps come back from the adapter through the
 * OnItemClickListener methods, and checkIfShowTips toggles the empty-list notice after each
 * change.
 */
package com.prirolor.quehua.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVObject;

import com.prirolor.quehua.BaseAppCompatActivity;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.GroupModel;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.GroupService;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.me.UserActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersActivity extends BaseAppCompatActivity
        implements GroupMembersAdapter.OnItemClickListener {

    private static final String TAG = "===GroupMembersActivity";
    private GroupModel mGroup;
    /**
     * Shared with the adapter by reference, so edits here appear after notifyDataSetChanged
     * without passing a new list.
     */
    private List<UserModel> mGroupMembers = new ArrayList<>();
    /**
     * Null until the current user arrives; later callbacks check it before notifying.
     */
    private GroupMembersAdapter adapter;
    private LinearLayoutManager layoutManager;

    private RecyclerView recyclerView;
    private View navBack;
    private TextView tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);

        // The caller must put a GroupModel under the key "group"; every later step reads mGroup.
        mGroup = (GroupModel) getIntent().getSerializableExtra("group");

        navBack = findViewById(R.id.group_members_back_view);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit animation is set right after finish so this screen slides out.
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        tips = findViewById(R.id.no_members_tips);
        recyclerView = findViewById(R.id.group_members_recycler);
        layoutManager = new LinearLayoutManager(this);

        // The adapter and layout manager are attached only in onNext, so the list stays empty
        // until the current user is known; on error nothing is attached and no members load.
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject user) {
                // A null ownerId gives a false owner flag. Both branches build the same adapter
                // and differ only in the flag and in showing the tips view at once for non-owners.
                if(mGroup.ownerId != null && mGroup.ownerId.equals(user.getObjectId())){
                    adapter = new GroupMembersAdapter(mGroupMembers, true);
                    adapter.setOnItemClickLister(GroupMembersActivity.this);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(layoutManager);
                    loadMembers();
                }else {
                    tips.setVisibility(View.VISIBLE);
                    adapter = new GroupMembersAdapter(mGroupMembers, false);
                    adapter.setOnItemClickLister(GroupMembersActivity.this);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(layoutManager);
                    loadMembers();
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(GroupMembersActivity.this, "加载失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void loadMembers(){
        GroupService.getInstance().getGroupMembers(mGroup.getObjectId(), new Observer<List<UserModel>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<UserModel> users) {
                // An empty result leaves the list untouched and only updates the notice.
                if(users.size() == 0){
                    checkIfShowTips();
                    return;
                }
                // Appends rather than replaces, so each call adds to what is already shown.
                mGroupMembers.addAll(users);
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                    checkIfShowTips();
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(GroupMembersActivity.this, "加载失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * position is the index captured when the row was bound; the member is removed by identity,
     * since an earlier removal may have moved it.
     */
    @Override
    public void onRemoveButtonClick(final UserModel user, final int position) {
        // The server call runs first, and the local list changes only when it reports true; a
        // false result changes nothing and shows no message.
        GroupService.getInstance().kickout(user.getObjectId(),
                mGroup.getObjectId(), new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean aBoolean) {
                if(aBoolean){
                    // List.remove(Object) matches by equals, so this depends on how UserModel
                    // defines equality.
                    mGroupMembers.remove(user);
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                        checkIfShowTips();
                    }
                    Toast.makeText
                            (GroupMembersActivity.this,"已移除", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(GroupMembersActivity.this, "移除失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Passes the tapped member to UserActivity under the extra key "user", then plays the enter
     * animation.
     */
    @Override
    public void onUserAvatarClick(UserModel user) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.leave);
    }

    /**
     * Shows the notice only when the list is empty and hides it otherwise.
     */
    private void checkIfShowTips() {
        if(mGroupMembers.size() == 0){
            tips.setVisibility(View.VISIBLE);
        }else {
            tips.setVisibility(View.GONE);
        }
    }
}
