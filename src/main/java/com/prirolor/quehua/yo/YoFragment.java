/*
 * Shows the user's chat conversations in a RecyclerView backed by the static mChatConvs list,
 * which YoAdapter shares by reference. The list is reloaded through ChatService when the view is
 * created, on every resume, and whenever a local broadcast with action CONV_DID_UPDATE arrives.
 * Each load replaces the list contents in place and then sets the empty-state tips. Tapping a row
 * opens MessageActivity with the conversation's object id, and tapping an avatar opens
 * UserActivity with that user.
 */
package com.prirolor.quehua.yo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVObject;

import com.bigkoo.alertview.OnDismissListener;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.ChatConversationModel;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.ChatService;
import com.prirolor.quehua.me.UserActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class YoFragment extends Fragment implements OnDismissListener, YoAdapter.onAvatarClickListener {

    private static final String TAG = "===YoFragment";

    private View view;
    /**
     * The list is static, so every instance of this fragment shares it, and it outlives any one
     * instance.
     */
    private RecyclerView recyclerView;
    private static List<ChatConversationModel> mChatConvs = new ArrayList<>();
    private YoAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView tips;

    private IntentFilter convBroadcastFilter;
    private LocalBroadcastManager localBroadcastManager;
    private ConvBroadcastReceiver convBroadcastReceiver;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView: ");

        // The inflated view is kept in the field and reused if onCreateView runs again on this
        // instance. The lookups below still run each time, so the recycler gets a new layout
        // manager and adapter.
        if (view == null) {
            view = inflater.inflate(R.layout.fg_yo, container, false);
        }

        recyclerView = view.findViewById(R.id.yo_recycler);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        tips = view.findViewById(R.id.no_chat_tips);

        // Must follow the recycler lookup, since initAdapter attaches the adapter to recyclerView.
        // Must precede loadConvs, whose callback notifies that adapter.
        initAdapter();

        loadConvs();

        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        convBroadcastFilter = new IntentFilter();
        convBroadcastFilter.addAction("com.prirolor.quehua.CONV_DID_UPDATE");
        convBroadcastReceiver = new ConvBroadcastReceiver();
        // Registered on every view creation and unregistered in onDestroyView, so each
        // registration has one matching removal.
        localBroadcastManager.registerReceiver(convBroadcastReceiver, convBroadcastFilter);

        return view;
    }


    private void initAdapter() {
        // The adapter gets the static list itself, so the in-place edits in loadConvs reach it
        // without any reassignment.
        adapter = new YoAdapter(mChatConvs);
        adapter.setmOnItemClickLister(new YoAdapter.onItemClickLister() {
            @Override
            public void onItemClick(View itemView, int position) {
                Intent intent = new Intent(getActivity(), MessageActivity.class);
                // The position comes from the row tag set at bind time and indexes the same list
                // the adapter shows.
                intent.putExtra("convId", mChatConvs.get(position).getObjectId());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter, R.anim.leave);
            }

            @Override
            public void onItemLongPress(View itemView, int position) {

            }
        });
        adapter.setOnAvatarClickListener(this);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onResume() {
        super.onResume();
        // With the call in onCreateView, the first display loads twice; later returns to the
        // fragment reload once.
        loadConvs();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        localBroadcastManager.unregisterReceiver(convBroadcastReceiver);
    }

    /**
     * 加载所有聊天并刷新列表
     */
    private void loadConvs() {
        // Results arrive through the Observer. Only onNext touches the list and only onComplete
        // updates the tips, so a failed load leaves both the list and the tips as they were.
        ChatService.getInstance().loadConvs(new Observer<List<ChatConversationModel>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<ChatConversationModel> conversations) {
                // The list is always replaced, so ended chats leave it.
                mChatConvs.clear();
                adapter.notifyDataSetChanged();
                mChatConvs.addAll(conversations);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

                checkIfShowTips();
            }
        });
    }

    @Override
    public void onDismiss(Object o) {
    }

    @Override
    public void onAvatarClick(UserModel user) {
        Intent userActovity = new Intent(getActivity(), UserActivity.class);
        // The user is sent as an intent extra, so UserModel must be Serializable or Parcelable for
        // putExtra to accept it.
        userActovity.putExtra("user", user);
        startActivity(userActovity);
        getActivity().overridePendingTransition(R.anim.enter, R.anim.leave);
    }


    /**
     * 广播接收器，收到会话更新广播后重新加载聊天
     */
    class ConvBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every matching broadcast triggers a full reload, not an update of one conversation.
            loadConvs();
        }
    }

    private void checkIfShowTips() {
        // Tips show only when the list is empty.
        if (mChatConvs.size() == 0) {
            tips.setVisibility(View.VISIBLE);
        } else {
            tips.setVisibility(View.GONE);
        }
    }



    public static void clearUnreadOfConv(AVObject conversation){

    }


}
