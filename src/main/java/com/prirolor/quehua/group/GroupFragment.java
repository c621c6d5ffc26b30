/*
 * Shows the current user's groups on a tab. It keeps one list that it shares with its
 * GroupAdapter. loadGroups asks GroupService for the groups and, on each result, refills that
 * list, notifies the adapter and shows the empty tip when there are none. Loading runs on every
 * resume and on each matching local broadcast. The receiver is registered in onCreateView and
 * unregistered in onDestroyView, so the two calls must stay paired. A tap on a row opens
 * GroupMessageActivity with that group as the "group" extra, and the search entry opens
 * GroupSearchActivity.
 */
package com.prirolor.quehua.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.GroupModel;
import com.prirolor.quehua.a_service.GroupService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * The group tab: the current user's groups, newest last message first. It reloads on resume and
 * on the GROUP_USER_DID_UPDATE broadcast, which also refreshes the tab badge.
 */
public class GroupFragment extends Fragment {

    /**
     * Kept across view recreation: onCreateView inflates only the first time and reuses this view
     * afterwards.
     */
    private View view;
    private TextView tips;
    private GroupAdapter adapter;
    /**
     * Shared with the adapter, so it is only ever cleared and refilled, never replaced.
     */
    private List<GroupModel> mGroups = new ArrayList<>();
    private GroupBroadcastReceiver groupBroadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fg_group, container, false);
        }
        tips = view.findViewById(R.id.no_group_tips);
        RecyclerView recyclerView = view.findViewById(R.id.group_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new adapter each time the view is created, but always over the same list.
        adapter = new GroupAdapter(mGroups);
        adapter.setOnItemClickListener(new GroupAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getActivity(), GroupMessageActivity.class);
                // Reads from the shared list, which matches the adapter's rows because both use
                // the same object.
                intent.putExtra("group", mGroups.get(position));
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter, R.anim.leave);
            }
        });
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.group_search_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), GroupSearchActivity.class));
                getActivity().overridePendingTransition(R.anim.enter, R.anim.leave);
            }
        });
        groupBroadcastReceiver = new GroupBroadcastReceiver();
        // A new receiver is made on each onCreateView, and onDestroyView unregisters the one held
        // in the field.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupBroadcastReceiver,
                new IntentFilter("com.prirolor.quehua.GROUP_USER_DID_UPDATE"));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads whenever the tab comes back to the front, so changes made on other screens show
        // up on return.
        loadGroups();
    }

    private void loadGroups() {
        GroupService.getInstance().loadGroups(new Observer<List<GroupModel>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<GroupModel> groups) {
                // clear then addAll keeps the list object the adapter holds. Assigning a new list
                // here would leave the adapter showing the old rows.
                mGroups.clear();
                mGroups.addAll(groups);
                adapter.notifyDataSetChanged();
                // No groups shows the tip and any groups hide it. For example, 0 results gives
                // VISIBLE and 2 results gives GONE.
                tips.setVisibility(mGroups.isEmpty() ? View.VISIBLE : View.GONE);
            }

            // An error leaves the list and the tip as they were.
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Any broadcast that matches the filter causes a full reload; the intent's contents are not
     * read.
     */
    class GroupBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadGroups();
        }
    }
}
