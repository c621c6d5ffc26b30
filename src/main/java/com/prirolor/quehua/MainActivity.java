package com.prirolor.quehua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;
import cn.bingoogolapple.badgeview.BGABadgeViewHelper;
import cn.leancloud.AVException;
import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;
import cn.leancloud.AVUser;
import cn.leancloud.livequery.AVLiveQuery;
import cn.leancloud.livequery.AVLiveQueryEventHandler;
import cn.leancloud.livequery.AVLiveQuerySubscribeCallback;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.a_service.ChatService;
import com.prirolor.quehua.a_service.GroupService;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.favour.FavourFragment;
import com.prirolor.quehua.group.GroupFragment;
import com.prirolor.quehua.me.MineFragment;
import com.prirolor.quehua.yo.YoFragment;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = "===" + MainActivity.class.getSimpleName();

    private FrameLayout mFlFragmentContent; //容纳fragment的id
    private static BGABadgeLinearLayout groupContainer; // 注意：一定要导入BGABadge下的BGABadgeLinearLayout类，切记切记
    private static BGABadgeLinearLayout favorContainer; // 注意：一定要导入BGABadge下的BGABadgeLinearLayout类，切记切记
    private static BGABadgeLinearLayout chatContainer; // 注意：一定要导入BGABadge下的BGABadgeLinearLayout类，切记切记
    private static BGABadgeLinearLayout meContainer; // 注意：一定要导入BGABadge下的BGABadgeLinearLayout类，切记切记

    private static List<AVObject> mConvs = new ArrayList<>();
    private static AVLiveQuery convLiveQuery;
    private static AVLiveQuery groupUserLiveQuery;
    static AVUser currentUser = AVUser.getCurrentUser();
    private static int tryTime = 3;
    private static int groupTryTime = 3;

    private RelativeLayout addLayout, shunLayout, yoLayout, meLayout;
    private ImageView addIV, shunIV, yoIV, meIV;
    private TextView addTV, shunTV, yoTV, meTV;

    private FragmentManager mFragmentManager; //管理Fragment
    private FragmentTransaction mTransaction; // 操作Fragment
    private GroupFragment mGroupFragment;
    private FavourFragment mFavourFragment;
    private YoFragment mYoFragment;
    private MineFragment mMePageFragment;

    private String tarbarColor = "#666666";
    private String orangeColor = "#FF9300";
    private IntentFilter selectShunIntentFilter;

    private LocalBroadcastManager localBroadcastManager;
    private FrontBackBroadcastReceiver frontBackBroadcastReceiver;
    private IntentFilter frontBackIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //设置状态栏颜色
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);

        // fragment
        mFragmentManager = this.getSupportFragmentManager();

        if (currentUser != null) {
            initView();
        }

        initConvLiveQueryAndSubscribe();

        initGroupUserLiveQueryAndSubscribe();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        frontBackIntentFilter = new IntentFilter();
        frontBackIntentFilter.addAction("com.prirolor.quehua.FRONT_BACK_NOTICE");

        frontBackBroadcastReceiver = new FrontBackBroadcastReceiver();
        localBroadcastManager.registerReceiver(frontBackBroadcastReceiver, frontBackIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(frontBackBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView() {

        //底部的按钮
        groupContainer = (BGABadgeLinearLayout) findViewById(R.id.tabbar_group_container);
        favorContainer = (BGABadgeLinearLayout) findViewById(R.id.tabbar_favor_container);
        chatContainer = (BGABadgeLinearLayout) findViewById(R.id.tabbar_chat_container);
        meContainer = (BGABadgeLinearLayout) findViewById(R.id.tabbar_me_container);
        mFlFragmentContent = (FrameLayout) findViewById(R.id.content_container);

        addLayout = findViewById(R.id.tabbar_add_layout);
        addIV = findViewById(R.id.add_iv);
        addTV = findViewById(R.id.add_tv);

        shunLayout = findViewById(R.id.tabbar_shun_layout);
        shunIV = findViewById(R.id.shun_iv);
        shunTV = findViewById(R.id.shun_tv);

        yoLayout = findViewById(R.id.tabbar_yo_layout);
        yoIV = findViewById(R.id.yo_iv);
        yoTV = findViewById(R.id.yo_tv);

        meLayout = findViewById(R.id.tabbar_me_layout);
        meIV = findViewById(R.id.me_iv);
        meTV = findViewById(R.id.me_tv);

        addLayout.setOnClickListener(this);
        shunLayout.setOnClickListener(this);
        yoLayout.setOnClickListener(this);
        meLayout.setOnClickListener(this);

        addLayout.setSelected(true);
        //一开始就加载群组页
        mTransaction = mFragmentManager.beginTransaction();
        mTransaction.replace(R.id.content_container, mGroupFragment = new GroupFragment());
        mTransaction.commit();
        addIV.setImageResource(R.drawable.tabbar_group_hl);
        addTV.setTextColor(Color.parseColor(orangeColor));

        groupContainer.getBadgeViewHelper().setBadgeGravity(BGABadgeViewHelper.BadgeGravity.RightTop);
        groupContainer.getBadgeViewHelper().setBadgeVerticalMarginDp(0);
        groupContainer.getBadgeViewHelper().setBadgeHorizontalMarginDp(25);

        favorContainer.getBadgeViewHelper().setBadgeGravity(BGABadgeViewHelper.BadgeGravity.RightTop);
        favorContainer.getBadgeViewHelper().setBadgeVerticalMarginDp(0);
        favorContainer.getBadgeViewHelper().setBadgeHorizontalMarginDp(25);

        chatContainer.getBadgeViewHelper().setBadgeGravity(BGABadgeViewHelper.BadgeGravity.RightTop);
        chatContainer.getBadgeViewHelper().setBadgeVerticalMarginDp(0);
        chatContainer.getBadgeViewHelper().setBadgeHorizontalMarginDp(25);

        meContainer.getBadgeViewHelper().setBadgeGravity(BGABadgeViewHelper.BadgeGravity.RightTop);
        meContainer.getBadgeViewHelper().setBadgeVerticalMarginDp(0);
        meContainer.getBadgeViewHelper().setBadgeHorizontalMarginDp(25);
    }

    @Override
    public void onClick(View view) {
        mTransaction = mFragmentManager.beginTransaction();

        switch (view.getId()) {
            case R.id.tabbar_add_layout://群组
                //beginTransaction每次都需要重新获取
                hideAllFragment(mTransaction);
                clearChioce();

                addIV.setImageResource(R.drawable.tabbar_group_hl);
                addTV.setTextColor(Color.parseColor(orangeColor));

                if (mGroupFragment == null) {
                    mGroupFragment = new GroupFragment();
                    mTransaction.add(R.id.content_container, mGroupFragment);
                } else {
                    mTransaction.show(mGroupFragment);
                    mGroupFragment.onResume();
                }

                break;

            case R.id.tabbar_me_layout://我的信息
                //beginTransaction每次都需要重新获取
                hideAllFragment(mTransaction);
                clearChioce();

                meIV.setImageResource(R.drawable.tabbar_me_hl);
                meTV.setTextColor(Color.parseColor(orangeColor));

                if (mMePageFragment == null) {
                    mMePageFragment = new MineFragment();
                    mTransaction.add(R.id.content_container, mMePageFragment);
                } else {
                    mTransaction.show(mMePageFragment);
                    mMePageFragment.onResume();
                }

                break;

            case R.id.tabbar_shun_layout://shun处理处
                //beginTransaction每次都需要重新获取
                hideAllFragment(mTransaction);
                clearChioce();

                shunIV.setImageResource(R.drawable.tabbar_meet_hl);
                shunTV.setTextColor(Color.parseColor(orangeColor));
                if (mFavourFragment == null) {
                    mFavourFragment = new FavourFragment();

                    mTransaction.add(R.id.content_container, mFavourFragment);
                } else {
                    mTransaction.show(mFavourFragment);
                    mFavourFragment.onResume();
                }

                break;

            case R.id.tabbar_yo_layout://yo处理处
                //beginTransaction每次都需要重新获取
                hideAllFragment(mTransaction);
                clearChioce();

                yoIV.setImageResource(R.drawable.tabbar_hi_hl);
                yoTV.setTextColor(Color.parseColor(orangeColor));

                if (mYoFragment == null) {
                    mYoFragment = new YoFragment();
                    mTransaction.add(R.id.content_container, mYoFragment);
                } else {
                    mTransaction.show(mYoFragment);
                    mYoFragment.onResume();
                }

                break;

        }

        //beginTransaction每次都需要重新commit
        mTransaction.commit();
    }

    public void clearChioce() {
        addIV.setImageResource(R.drawable.tabbar_group_normal);
        addTV.setTextColor(Color.parseColor(tarbarColor));

        shunIV.setImageResource(R.drawable.tabbar_meet_normal);
        shunTV.setTextColor(Color.parseColor(tarbarColor));

        yoIV.setImageResource(R.drawable.tabbar_hi_normal);
        yoTV.setTextColor(Color.parseColor(tarbarColor));

        meIV.setImageResource(R.drawable.tabbar_me_normal);
        meTV.setTextColor(Color.parseColor(tarbarColor));
    }

    private void hideAllFragment(FragmentTransaction transaction) {
        if (mGroupFragment != null) {
            transaction.hide(mGroupFragment);
            mGroupFragment.onPause();
        }
        if (mFavourFragment != null) {
            transaction.hide(mFavourFragment);
            mFavourFragment.onPause();
        }
        if (mYoFragment != null) {
            transaction.hide(mYoFragment);
            mYoFragment.onPause();
        }
        if (mMePageFragment != null) {
            transaction.hide(mMePageFragment);
            mMePageFragment.onPause();
        }
    }

    private static void subscribeConvLiveQuery() {
        if (convLiveQuery == null) {
            Log.d(TAG, "subscribeConvLiveQuery: null");
            return;
        }

        // 退订完成后再订阅，退订的回应不会晚于订阅而把它清掉
        convLiveQuery.unsubscribeInBackground(new AVLiveQuerySubscribeCallback() {
            @Override
            public void done(AVException unsubscribeError) {
                convLiveQuery.subscribeInBackground(new AVLiveQuerySubscribeCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null || tryTime <= 0) {
                            Log.d(TAG, "done: subscribeConvLiveQuery");
                            tryTime = 3;
                        } else {
                            tryTime--;
                            subscribeConvLiveQuery();
                        }
                    }
                });
            }
        });
    }

    public static void unsubscribeConvLiveQuery() {
        if (convLiveQuery == null) {
            Log.d(TAG, "unsubscribeConvLiveQuery: null");
            return;
        }

        convLiveQuery.unsubscribeInBackground(new AVLiveQuerySubscribeCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    Log.d(TAG, "成功unsubscribe convLiveQuery");
                } else {
                    Log.d(TAG, "Unsubscribe convLiveQuery 出错 e:" + e);
                }
            }
        });
    }

    private static void subscribeGroupLiveQuery() {
        if (groupUserLiveQuery == null) {
            Log.d(TAG, "subscribeGroupLiveQuery: null");
            return;
        }

        // 退订完成后再订阅，退订的回应不会晚于订阅而把它清掉
        groupUserLiveQuery.unsubscribeInBackground(new AVLiveQuerySubscribeCallback() {
            @Override
            public void done(AVException unsubscribeError) {
                groupUserLiveQuery.subscribeInBackground(new AVLiveQuerySubscribeCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null || groupTryTime <= 0) {
                            Log.d(TAG, "done: subscribe groupUserLiveQuery");
                            groupTryTime = 3;
                        } else {
                            groupTryTime--;
                            subscribeGroupLiveQuery();
                        }
                    }
                });
            }
        });
    }

    public static void unsubscribeGroupLiveQuery() {
        if (groupUserLiveQuery == null) {
            Log.d(TAG, "unsubscribe  groupUserLiveQuery: null");
            return;
        }


        groupUserLiveQuery.unsubscribeInBackground(new AVLiveQuerySubscribeCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    Log.d(TAG, "成功unsubscribe groupUserLiveQuery");
                } else {
                    Log.d(TAG, "Unsubscribe groupUserLiveQuery 出错 e:" + e);
                }
            }
        });
    }

    private void initConvLiveQueryAndSubscribe() {
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject user) {
                Log.d(TAG, "onNext: userId:" + user.getObjectId());
                _initLiveQuery(user);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                Log.d(TAG, "onComplete: ");
                // 开始实时查询
                subscribeConvLiveQuery();
            }
        });
    }

    private void _initLiveQuery(AVObject user) {
        AVQuery<AVObject> query1 = new AVQuery<>("Shun_ChatConversation");
        query1.whereEqualTo("user1", user);

        AVQuery<AVObject> query2 = new AVQuery<>("Shun_ChatConversation");
        query2.whereEqualTo("user2", user);

        AVQuery<AVObject> query = AVQuery.or(Arrays.asList(query1, query2));

        convLiveQuery = AVLiveQuery.initWithQuery(query);
        convLiveQuery.setEventHandler(new AVLiveQueryEventHandler() {
            @Override
            public void onObjectCreated(AVObject avObject) {
                convsDidUpdate();
            }

            @Override
            public void onObjectEnter(AVObject avObject, List<String> list) {
                super.onObjectEnter(avObject, list);

                convsDidUpdate();
            }

            @Override
            public void onObjectLeave(AVObject object, List<String> updatedKeyList) {
                super.onObjectLeave(object, updatedKeyList);

                Log.d(TAG, "onObjectLeave: ");
                convsDidUpdate();
            }

            @Override
            public void onObjectUpdated(AVObject avObject, List<String> updatedKeyList) {
                super.onObjectUpdated(avObject, updatedKeyList);

                convsDidUpdate();
            }
        });
    }

    private void initGroupUserLiveQueryAndSubscribe() {
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject user) {
                Log.d(TAG, "onNext: userId:" + user.getObjectId());
                _initGroupLiveQuery(user);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                Log.d(TAG, "onComplete: ");
                // 开始实时查询
                subscribeGroupLiveQuery();
            }
        });
    }

    private void _initGroupLiveQuery(AVObject user) {
        AVQuery<AVObject> query = new AVQuery<>("Shun_GroupUser");
        query.whereEqualTo("user", user);

        groupUserLiveQuery = AVLiveQuery.initWithQuery(query);
        groupUserLiveQuery.setEventHandler(new AVLiveQueryEventHandler() {
            @Override
            public void onObjectCreated(AVObject avObject) {
                groupUserDidUpdate();
            }

            @Override
            public void onObjectEnter(AVObject avObject, List<String> list) {
                super.onObjectEnter(avObject, list);

                groupUserDidUpdate();
            }

            @Override
            public void onObjectLeave(AVObject object, List<String> updatedKeyList) {
                super.onObjectLeave(object, updatedKeyList);

                Log.d(TAG, "onObjectLeave: ");
                groupUserDidUpdate();
            }

            @Override
            public void onObjectUpdated(AVObject avObject, List<String> updatedKeyList) {
                super.onObjectUpdated(avObject, updatedKeyList);

                groupUserDidUpdate();
            }
        });
    }

    private void convsDidUpdate() {
        // 发送广播，通知界面刷新
        sendConvsDidUpdateBroadcast();
    }

    private void groupUserDidUpdate() {
        sendGroupUserDidUpdateBroadcast();
    }

    public static void showChatTabbarBadge(int chatUnreadCount) {
        if(chatContainer == null) {
            return;
        }
        Log.d(TAG, "showChatTabbarBadge: " + chatUnreadCount);
        if (chatUnreadCount > 0) {
            chatContainer.showTextBadge("" + chatUnreadCount);
        } else {
            chatContainer.hiddenBadge();
        }
    }

    public static void showGroupTabbarBadge(int groupUnreadCount) {
        if(groupContainer == null) {
            return;
        }
        if (groupUnreadCount > 0) {
            groupContainer.showTextBadge("" + groupUnreadCount);
        } else {
            groupContainer.hiddenBadge();
        }
    }

    private void sendConvsDidUpdateBroadcast() {
        Intent intent = new Intent("com.prirolor.quehua.CONV_DID_UPDATE");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendGroupUserDidUpdateBroadcast() {
        Intent intent = new Intent("com.prirolor.quehua.GROUP_USER_DID_UPDATE");
        localBroadcastManager.sendBroadcast(intent);
    }

    public class FrontBackBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean isAppFront = intent.getBooleanExtra("isAppFront", true);
            if(isAppFront) {
                Log.d(TAG, "onReceive: appBecome active");
                ChatService.getInstance().loadConvsForUnread();
                GroupService.getInstance().loadGroupsForUnread();
                subscribeConvLiveQuery();
                subscribeGroupLiveQuery();
            } else {
                Log.d(TAG, "onReceive: app go back");
                unsubscribeConvLiveQuery();
                unsubscribeGroupLiveQuery();
            }
        }

    }

}
