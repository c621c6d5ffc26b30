/*
 * Shows one group's details by handing ROWS and the current GroupModel to a fresh
 * GroupInfoAdapter, with this activity receiving its row and button callbacks. The group starts as
 * the "group" extra, and refreshGroup replaces it with the copy loaded from GroupService on each
 * resume. A tap on a row opens an edit screen with the group as its extra, or leaves the group.
 * The open and own buttons call GroupService, and GroupObserver then reloads the group and draws
 * it again once the change is saved.
 */
package com.prirolor.quehua.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVObject;

import com.prirolor.quehua.BaseAppCompatActivity;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.GroupModel;
import com.prirolor.quehua.a_service.GroupService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

/**
 * A group's details through GroupInfoAdapter. Opened with the "group" extra; the group is read
 * again from the server each time the screen comes to the front.
 */
public class GroupInfoActivity extends BaseAppCompatActivity implements GroupInfoAdapter.onItemClickLister {

    // In the order GroupInfoAdapter expects: the owner row at index 2.
    private static final List<String> ROWS = Arrays.asList("群组名称", "群公告", "群主", "群成员", "加入口令", "退出群组");

    /**
     * Replaced with a new model after each load, so edit screens opened later get the latest copy.
     */
    private GroupModel mGroup;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        // Must be present, because refreshGroup reads its object id.
        mGroup = (GroupModel) getIntent().getSerializableExtra("group");
        recyclerView = findViewById(R.id.group_info_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Draws the extra's copy at once, before the load started in onResume answers.
        showGroup();
        findViewById(R.id.group_info_back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the group is loaded on first display too.
        refreshGroup();
    }

    private void showGroup() {
        // A new adapter each time rather than an update, so every row is rebuilt from the latest
        // model.
        GroupInfoAdapter adapter = new GroupInfoAdapter(ROWS, mGroup);
        adapter.setOnItemClickLister(this);
        recyclerView.setAdapter(adapter);
    }

    private void refreshGroup() {
        // The anonymous subclass overrides onNext to show the loaded group. Without the override,
        // GroupObserver.onNext would call refreshGroup again on every load, over and over.
        GroupService.getInstance().loadGroup(mGroup.getObjectId(), new GroupObserver() {
            @Override
            public void onNext(AVObject group) {
                mGroup = new GroupModel(group);
                showGroup();
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // Positions follow ROWS: 0 is the name, 1 the notice, 3 the members and 5 leaving. Taps on
        // 2 (owner) and 4 (join code) do nothing here.
        switch (position) {
            case 0:
                open(SettingGroupNameActivity.class);
                break;
            case 1:
                open(SettingGroupNoticeActivity.class);
                break;
            case 3:
                open(GroupMembersActivity.class);
                break;
            case 5:
                leaveGroup();
                break;
        }
    }

    /**
     * Passes the current mGroup, which after a refresh is the loaded copy rather than the original
     * extra.
     */
    private void open(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("group", mGroup);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.leave);
    }

    private void leaveGroup() {
        // On success it shows a toast and closes the screen; on error the screen stays as it is.
        GroupService.getInstance().leaveGroup(mGroup.getObjectId(), new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Boolean left) {
                Toast.makeText(GroupInfoActivity.this, "已退出群组", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onOpenButtonClick() {
        // The saved result goes to GroupObserver, which starts a fresh load so the adapter shows
        // the changed group.
        GroupService.getInstance().switchGroupType(mGroup, new GroupObserver());
    }

    @Override
    public void onOwnButtonClick() {
        GroupService.getInstance().claimGroup(mGroup.getObjectId(), new GroupObserver());
    }

    /**
     * Shows the group again once a change to it is saved.
     */
    private class GroupObserver implements Observer<AVObject> {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(AVObject group) {
            // Ignores the saved object and loads the group anew. That load's own observer in
            // refreshGroup then shows it.
            refreshGroup();
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    }
}
