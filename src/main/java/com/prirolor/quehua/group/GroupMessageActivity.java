/*
 * Shows a group chat screen with text and image messages, and adds a push-to-talk voice channel on
 * a real-time audio engine. onCreate reads the group from the intent, loads the newest page of
 * messages, builds a LiveQuery for messages from other users, creates the audio engine with a
 * muted local track and joins the group's speaker room. mGroupMessages is the one list shared by
 * paging, sending and live updates: new messages go at the end and older pages go in at index 0
 * with time cells. onResume and onPause subscribe and unsubscribe the LiveQuery and join and leave
 * the room, and onDestroy also leaves the room and destroys the engine. Holding the speaker button
 * publishes the local audio track and releasing it unpublishes and mutes the track, while engine
 * callbacks drive the local and remote speaker indicators.
 */
package com.prirolor.quehua.group;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.leancloud.AVException;
import cn.leancloud.AVOSCloud;
import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;
import cn.leancloud.livequery.AVLiveQuery;
import cn.leancloud.livequery.AVLiveQueryEventHandler;
import cn.leancloud.livequery.AVLiveQuerySubscribeCallback;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.prirolor.quehua.BaseAppCompatActivity;
import com.prirolor.quehua.ImageShower;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.GroupMessageModel;
import com.prirolor.quehua.a_data_model.GroupModel;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.GroupService;
import com.prirolor.quehua.a_service.Service;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.me.UserActivity;
import com.prirolor.quehua.third_party.EPGlideEngine;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNLocalAudioPacketCallback;
import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCEngineEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.model.QNAudioDevice;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own text watcher for the reply box, its own event listener for the audio
 * engine and its own click listener for avatars and images in the message list.
 */
public class GroupMessageActivity extends BaseAppCompatActivity implements TextWatcher, QNRTCEngineEventListener,GroupMessageAdapter.onItemClickListener {

    private static final String TAG ="===GroupMessageActivity" ;
    private TextView navTitle;
    private View navBack;
    private ImageView galleyImage;
    private EditText replyEditText;
    private Button replyBtn;
    private LinearLayout messageReplyContainer;
    private GroupModel group;
    private ImageView groupInfo; //群详细信息
    private RecyclerView recyclerView;
    private GroupMessageAdapter adapter;
    /**
     * Rows shown by the adapter: messages oldest first, plus the time cells that formatMessage
     * adds to loaded pages. Every change made here is followed by adapter.notifyDataSetChanged.
     */
    private List<GroupMessageModel> mGroupMessages = new ArrayList<>();
    /**
     * Stays null until initMessageLiveQueriy has fetched the current user, which is why onResume
     * and onPause check it for null.
     */
    private AVLiveQuery messageLiveQuery;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;
    /**
     * Set by getLastItemVisible to whether the last row was on screen at that moment.
     */
    private Boolean isLastItemVisible = true;
    private Boolean isKBShowing = false;
    private IntentFilter intentFilter;

    private LocalBroadcastManager localBroadcastManager;
    private Button speaker_button;

    /**
     * Created in initQNRTCEngine and set to null in onDestroy. Callbacks that can run after
     * destruction check it for null first.
     */
    private QNRTCEngine mEngine;
    /**
     * The track list holds only this audio track, and that list is what gets published.
     */
    private QNTrackInfo mLocalAudioTrack;    // 本地 AudioTrack
    private List<QNTrackInfo> mLocalTrackList;
    /**
     * The last token received in joinQiniuRoom. The rejoin paths in onError reuse it without
     * asking for a new one.
     */
    private String mRoomToken;
    private Handler mHandler;
    private Toast mLogToast;
    /**
     * Guards joinQiniuRoom against joining twice. It is set after joinRoom and on CONNECTED, and
     * cleared in leaveQiniuRoom.
     */
    private Boolean mIsJoinedRoom = false;

    private LinearLayout localSpeakerInfoContainer;
    private LinearLayout remoteSpeakerInfoContainer;
    private TextView localSpeakerText;
    private TextView remoteSpeakerText;
    private Button localSpeakerLamp;
    private Button remoteSpeakerLamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_message);
        Log.d(TAG, "onCreate: ");
        // The "group" extra is required: setupNavTitle, loadMessages, the LiveQuery and the room
        // join all dereference it.
        group = (GroupModel)getIntent().getSerializableExtra("group");

        navTitle = findViewById(R.id.group_message_nav_title);
        navBack = findViewById(R.id.group_message_nav_backview);
        galleyImage = findViewById(R.id.group_message_image_galley);
        replyBtn = findViewById(R.id.group_message_rpl_btn);
        replyEditText = findViewById(R.id.group_message_edit_text);
        messageReplyContainer = findViewById(R.id.group_message_input_container);
        groupInfo = findViewById(R.id.group_message_nav_more);
        speaker_button = findViewById(R.id.speaker_button);
        // The button starts inactive and only becomes active while a finger is held on it.
        speaker_button.setActivated(false);

        localSpeakerInfoContainer = findViewById(R.id.local_speaker_info_container);
        localSpeakerLamp = findViewById(R.id.local_speaker_lamp);
        localSpeakerText = findViewById(R.id.local_speaker_info_text);
        remoteSpeakerInfoContainer = findViewById(R.id.remote_speaker_info_container);
        remoteSpeakerLamp = findViewById(R.id.remote_speaker_lamp);
        remoteSpeakerText = findViewById(R.id.remote_speaker_info_text);
        // Both speaker indicators start hidden (state 0) until the engine reports that something
        // was published.
        setLocalSpeakerInfo(0);
        setRemoteSpeakerInfo(0,null);

        recyclerView = findViewById(R.id.group_message_recycler);
        adapter = new GroupMessageAdapter(mGroupMessages);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(this);

        // The no-argument Handler binds to the thread running onCreate, so delayed rejoins from
        // onError run on the main thread.
        mHandler = new Handler();

        setupNavTitle();
        // A null date asks for the newest page. Later pages come from the swipe-refresh handler.
        loadMessages(null);
        initMessageLiveQueriy();
        setUpSwipeRefresh();
        askPermissions();
        // The engine and its muted local track must exist before joinQiniuRoom, because the token
        // callback calls joinRoom only when mEngine is set.
        initQNRTCEngine();
        joinQiniuRoom();
        // Sets the send button's first state: disabled and grey while the box is empty.
        checkText();
        galleyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGalley();
            }
        });
        replyEditText.addTextChangedListener(this);

        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    if (isLastItemVisible) {
                    }
                }
            }
        });

        replyEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records whether the list bottom is in view at the moment the user touches the
                // input. Returning false lets the EditText still get focus and the cursor.
                getLastItemVisible();
                return false;
            }
        });

        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the IME to hide for the reply box's window when the list itself is clicked.
                InputMethodManager inputMethodManager = (InputMethodManager) AVOSCloud.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(replyEditText.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
            }
        });
        groupInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: ");
                Intent intent = new Intent(GroupMessageActivity.this,GroupInfoActivity.class);
                intent.putExtra("group",group);
                startActivity(intent);
                overridePendingTransition(R.anim.enter,R.anim.leave);
            }
        });
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The untrimmed text is sent. Clearing the box afterwards fires onTextChanged,
                // which disables the send button again.
                sendText(replyEditText.getText().toString());
                hideKeyboard();
                replyEditText.setText("");
            }
        });

        // This is a push-to-talk button: pressing it starts sending audio and lifting the finger,
        // or the system cancelling the gesture, stops it. The listener returns true to take the
        // whole gesture, so the ACTION_UP and ACTION_CANCEL events also reach it.
        speaker_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction()== MotionEvent.ACTION_DOWN){
                    startSpeaking();
                    speaker_button.setActivated(true);
                }
                if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
                    stopSpeaking();
                    speaker_button.setActivated(false);
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 销毁 QNRTCEngine 实例
        if (mEngine != null) {
            leaveQiniuRoom();
            mEngine.destroy();
            mEngine = null;
        }
    }

    /**
     * Requests microphone and storage access. A grant needs no action here. When a denial is
     * permanent, startPermissionActivity sends the user to the app's permission settings instead.
     */
    void askPermissions(){
        XXPermissions.with(this)
                .permission("android.permission.RECORD_AUDIO")
                .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {

                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            XXPermissions.startPermissionActivity(GroupMessageActivity.this, permissions);
                        }
                    }
                });
    }

    /**
     * A pull-down loads the page before the first row's createdAt. If the list is empty the date
     * stays null, so the newest page is fetched again. loadMessages stops the spinner in onError
     * and onComplete.
     */
    private void setUpSwipeRefresh() {
        swipeRefreshLayout = findViewById(R.id.group_message_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(0xFFFF9300);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Date date = null;
                if (mGroupMessages != null && mGroupMessages.size() > 0) {
                    date = mGroupMessages.get(0).getCreatedAt();
                }
                loadMessages(date);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // The LiveQuery is built asynchronously, so on the first resume it is usually still null.
        // The return then also skips joinQiniuRoom, which onCreate has already called.
        if (messageLiveQuery == null) {
            return;
        }
        messageLiveQuery.subscribeInBackground(new AVLiveQuerySubscribeCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    Log.d(TAG, "成功订阅订阅messageLiveQuery");
                } else {
                    Log.d(TAG, "订阅messageLiveQuery 出错 e:" + e);
                }
            }
        });
        // Rejoins the room that onPause left. The mIsJoinedRoom check makes the call a no-op while
        // already joined.
        joinQiniuRoom();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        // messageLiveQuery 在获取当前用户后才创建，可能仍为 null
        if (messageLiveQuery != null) {
            messageLiveQuery.unsubscribeInBackground(new AVLiveQuerySubscribeCallback() {
                @Override
                public void done(AVException e) {
                    if (e==null){
                        Log.d(TAG, "成功unsubscribe commentLiveQuery");
                    }else{
                        Log.d(TAG, "Unsubscribe commentLiveQuery 出错 e:" + e);
                    }
                }
            });
        }
        // Leaves the voice room on every pause, so push-to-talk only works while this screen is in
        // the foreground.
        leaveQiniuRoom();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Re-evaluates the send button after every edit, including the programmatic clear after
        // sending.
        checkText();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Example: groupType 3, name "A" and 5 members give the title "(私)A(5)". Any other type gives
     * "A(5)".
     */
    private void setupNavTitle() {
        String t = "";
        // 3: 私有群
        if (group.groupType == 3) {
            t = "(私)";
        }
        t += group.getName() + "(" + group.getMemberCount() + ")";
        navTitle.setText(t);
    }

    private void scrollToBottom() {
        Log.d(TAG, "scrollToBottom: ");
        // Scrolls immediately to the current last row. addGroupMessage calls it right after
        // appending.
        recyclerView.scrollToPosition(mGroupMessages.size() - 1);
    }

    private void scrollToBottomDelay() {
        Log.d(TAG, "scrollToBottomDelay: ");
        // Reads the list size when the 200 ms delay ends rather than when it is posted, so rows
        // added in between are counted.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(mGroupMessages.size() - 1);
            }
        }, 200);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs on every ACTION_DOWN in the window before any child sees it. The event is always
        // passed on, so hiding the keyboard never swallows the tap.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //获得当前得到焦点的View
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, event)) {
                hideKeyboard();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns true only when an EditText has focus and the touch falls outside the input
     * container. Example: a container at (0,1500) sized 1080x150 keeps the keyboard for a tap at
     * y=1600 and hides it for a tap at y=1400. The strict comparisons treat a touch exactly on an
     * edge as outside.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            messageReplyContainer.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + messageReplyContainer.getHeight(),
                    right = left + messageReplyContainer.getWidth();
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }
    /**
     * 隐藏键盘
     */
    private void hideKeyboard(IBinder token) {
        // Records the list position before the keyboard goes away, the same as the no-argument
        // version. The IME is only touched when a token is given.
        getLastItemVisible();
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            replyEditText.clearFocus();
        }
    }
    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // Records whether the list bottom was visible before the layout changes size.
        getLastItemVisible();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any view in this window gives the same window token, so the nav title's token hides the
        // keyboard even when the reply box holds focus.
        imm.hideSoftInputFromWindow(navTitle.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        replyEditText.clearFocus();
    }

    /**
     * 判断是否显示键盘
     */
    private boolean isSoftShowing() {
        //获取当前屏幕内容的高度
        int screenHeight = getWindow().getDecorView().getHeight();
        //获取View可见区域的bottom
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The keyboard counts as showing when the visible frame ends above two thirds of the decor
        // height. Example: with height 2400, the threshold is 1600, so a visible bottom of 1500
        // means showing and 2400 means hidden.
        isKBShowing = (screenHeight * 2 / 3 > rect.bottom);
        return isKBShowing;
    }

    private void getLastItemVisible() {
        // When no rows are laid out, findLastVisibleItemPosition returns -1. On an empty list that
        // equals size - 1, so the flag comes out true.
        isLastItemVisible = (layoutManager.findLastVisibleItemPosition() == mGroupMessages.size() - 1);
    }

    private void checkText() {
        // Newlines become spaces before trimming, so input made only of spaces and line breaks
        // keeps the button disabled.
        String replyContent = replyEditText.getText().toString().replace('\n', ' ').trim();
        int textLength = replyContent.length();
        if (textLength > 0) {
            replyBtn.setEnabled(true);
            replyBtn.setTextColor(0xffff9300);
        } else {
            replyBtn.setEnabled(false);
            replyBtn.setTextColor(0xffaaaaaa);
        }
    }

    private void sendText(String text) {
        // The time is taken before the user lookup, so the local copy carries the moment of
        // sending, not the moment the lookup returns.
        final Date serverTime = Service.getInstance().serverTime();
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject currentUser) {
                // Optimistic send: the local copy is shown at once and later updated in place with
                // the server's copy through refreshWith.
                GroupMessageModel message = new GroupMessageModel(text, group, currentUser, serverTime);
                addGroupMessage(message);
                GroupService.getInstance().sendTextMessage(text, group.getObjectId(), currentUser, new Observer<GroupMessageModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(GroupMessageModel m) {
                        message.refreshWith(m);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // the unsent local copy leaves the list
                        mGroupMessages.remove(message);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(GroupMessageActivity.this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            // If the current user cannot be fetched, nothing is added to the list and nothing is
            // sent.
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

    }

    private void sendImage(String imagePath) {
        // The local copy of the image message gets the server time from before the user lookup,
        // the same as sendText.
        final Date date = Service.getInstance().serverTime();
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject currentUser) {
                // 2: 图片消息
                final GroupMessageModel message = new GroupMessageModel(imagePath, 2, group, currentUser, date);
                addGroupMessage(message);
                GroupService.getInstance().sendImageMessage(imagePath, group.getObjectId(), currentUser,
                        new Observer<GroupMessageModel>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(GroupMessageModel oneMessage) {
                                // Copies the server's fields into the row already in the list,
                                // then redraws so the saved message replaces the local copy's
                                // contents.
                                message.refreshWith(oneMessage);
                                adapter.notifyDataSetChanged();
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
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void showGalley() {
        // 选中文件夹的返回的照片如果为空或者照片数大于零
        EasyPhotos.createAlbum(this, false, false, EPGlideEngine.getInstance())
                .setFileProviderAuthority("com.prirolor.quehua.fileProvider")
                .setCount(9)
                .start(new SelectCallback() {
                    @Override
                    public void onResult(ArrayList<Photo> photos, boolean isOriginal) {
                        if (photos != null && photos.size() > 0) {
                            for (Photo photo : photos) {
                                sendImage(photo.path);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Appends at the end and jumps to the new last row. Both local sends and LiveQuery arrivals go
     * through here.
     */
    private void addGroupMessage(GroupMessageModel message) {
        mGroupMessages.add(message);
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    private void loadMessages(Date date){
        // Asks for 20 messages for this group relative to date, where null means the newest page.
        GroupService.getInstance().loadMessage(group, date, 20, new Observer<List<GroupMessageModel>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<GroupMessageModel> messages) {
                // An empty page leaves the list and scroll position untouched. onComplete still
                // stops the refresh spinner.
                if (messages.isEmpty()) {
                    return;
                }
                // The size before insertion tells a first load (0), which scrolls to the bottom,
                // apart from a paging load.
                int oldSize = mGroupMessages.size();

                // The formatted page, with its time cells, goes in at index 0 above everything
                // already shown.
                mGroupMessages.addAll(0, formatMessage(messages));

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    if (oldSize > 0) {
                        // After older messages are put at the top, the list jumps to a position
                        // just past the new page instead of staying at the top. For example, a
                        // page of 20 rows (messages and the time cells that formatMessage adds)
                        // scrolls to position 21.
                        recyclerView.scrollToPosition(mGroupMessages.size() - oldSize + 1);
                    } else {
                        scrollToBottom();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onComplete() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void initMessageLiveQueriy() {
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject currentUser) {
                // 时刻关注实时消息(来决定动态更新)
                AVQuery groupMessageQuery = new AVQuery("Shun_GroupMessage");
                // The local variable shadows the group field, so the field has to be reached
                // through GroupMessageActivity.this.
                AVObject group = GroupService.getInstance().createGroup(GroupMessageActivity.this.group.getObjectId());
                groupMessageQuery.whereEqualTo("group", group);
                groupMessageQuery.whereNotEqualTo("fromUser", currentUser);
                // The event handler is attached here, but subscribing happens in onResume and
                // unsubscribing in onPause.
                messageLiveQuery = AVLiveQuery.initWithQuery(groupMessageQuery);
                messageLiveQuery.setEventHandler(new AVLiveQueryEventHandler() {
                    @Override
                    public void onObjectCreated(AVObject avObject) {
                        String messageObjectId = avObject.getObjectId();
                        // The created object from the live event is fetched again by id, and only
                        // the full object from loadFullMessage becomes a model.
                        GroupService.getInstance().loadFullMessage(messageObjectId, new Observer<AVObject>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(AVObject avObject) {
                                Log.d(TAG, "onObjectCreated: message string:" + avObject.toString());
                                GroupMessageModel message = new GroupMessageModel(avObject);
                                addGroupMessage(message);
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
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * 格式化Message List
     * 即时间相隔大于5分钟
     */
    private List<GroupMessageModel> formatMessage(List<GroupMessageModel> messages) {
        // Builds a new list and leaves the input untouched. An empty input gives an empty result.
        List<GroupMessageModel> msgs = new ArrayList<>();
        if (messages.size() > 0) {
            // The page goes in above the messages shown, so its first message gets a time cell.
            GroupMessageModel prevMsg = null;
            // Gaps are measured between neighbours in the order given. Example: messages at 10:00,
            // 10:03 and 10:10 give [time, 10:00, 10:03, time, 10:10], because 3 minutes is not
            // over the limit and 7 minutes is.
            for (GroupMessageModel msg : messages) {
                GroupMessageModel timeCell = timeMessage(msg, prevMsg);
                if (timeCell != null) {
                    msgs.add(timeCell);
                }
                msgs.add(msg);
                prevMsg = msg;
            }
        }
        return msgs;
    }

    /**
     * 获取时间文本Message
     */
    private GroupMessageModel timeMessage(GroupMessageModel msg, GroupMessageModel prevMsg) {
        // Returns a time cell for msg, built by the two-argument GroupMessageModel constructor, or
        // null when none is needed.
        if (prevMsg == null) {
            return new GroupMessageModel(msg, true);
        } else {
            Date prevDate = prevMsg.getCreatedAt();
            // The gap must be strictly more than 300000 ms. A gap of exactly 5 minutes gives no
            // time cell.
            Boolean needShowTime = msg.getCreatedAt().getTime() - prevDate.getTime() > 5 * 60 * 1000;
            return needShowTime ? new GroupMessageModel(msg, true) : null;
        }
    }

    @Override
    public void onAvatarClick(UserModel user) {
        // Opens the profile of the clicked sender, passing the UserModel from the adapter.
        Intent intent = new Intent(this,UserActivity.class);
        intent.putExtra("user",user);
        startActivity(intent);
        overridePendingTransition(R.anim.enter,R.anim.leave);
    }

    @Override
    public void onImageClick(String imageUrl) {
        // Opens the image viewer with the clicked image's URL.
        Intent intent = new Intent(this,ImageShower.class);
        intent.putExtra("imageUrl",imageUrl);
        startActivity(intent);
        overridePendingTransition(R.anim.enter,R.anim.leave);
    }






    /*与七牛对讲相关 开始*/

//    通过调用以下接口对 QNRTCEngine 进行初始化：
//    QNRTCEngine.createEngine(Context context, QNRTCSetting setting, QNRTCEngineEventListener listener)
//    其中，
//    QNRTCEngineEventListener 是为使用者提供的 QNRTCEngine 事件回调通知的，
//    QNRTCSetting 是为使用者提供音视频通话功能设置的。
    private void initQNRTCEngine() {
        // 创建 QNRTCSetting
        QNRTCSetting setting = new QNRTCSetting();
        // Turns on the low audio sample rate and AEC3 echo cancellation for every track of this
        // engine.
        setting.setLowAudioSampleRateEnabled(true)
                .setAEC3Enabled(true);
        // 创建 QNRTCEngine 实例
        mEngine = QNRTCEngine.createEngine(getApplicationContext(), setting, this);
        mLocalTrackList = new ArrayList<>();

        // 创建本地 Audio Track，需要在 joinRoom 之前完成
        mLocalAudioTrack = mEngine.createTrackInfoBuilder()
                .setSourceType(QNSourceType.AUDIO)
                .setMaster(true/*在 setting 中设置了 enableAec，则需要将其中一个订阅的 audio track 设为 master */)
                .create();

        // Every hook returns 0 and leaves the buffers untouched.
        mEngine.setLocalAudioPacketCallback(mLocalAudioTrack, new QNLocalAudioPacketCallback() {
            @Override
            public int onPutExtraData(ByteBuffer buffer, int maxSize) {
                return 0;
            }

            @Override
            public int onSetMaxEncryptSize(int size) {
                return 0;
            }

            @Override
            public int onEncrypt(ByteBuffer byteBuffer, int count, ByteBuffer encryptedData) {
                return 0;
            }
        });

        // The one-track list that startSpeaking and the publish retry in onError hand to
        // publishTracks.
        mLocalTrackList.add(mLocalAudioTrack);

        // 暂不发布，先将本地 track 静音
        mEngine.muteTracks(Collections.singletonList(mLocalAudioTrack));
    }

    /**
     * Asks the server for a room token for this group, saves it in mRoomToken and joins. Token
     * errors are ignored, so a failed fetch leaves the room unjoined.
     */
    private void joinQiniuRoom() {
        if (mIsJoinedRoom){
            return;
        }
        GroupService.getInstance().getSpeakerRoomToken(group.getObjectId(), new Observer<String>(){
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String token) {
                Log.d(TAG, "onNext: token:"+token);
                mRoomToken = token;
                if (mEngine!=null){
                    mEngine.joinRoom(token);
                    mIsJoinedRoom = true;
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                mIsJoinedRoom = false;
            }
        });
    }

    private void leaveQiniuRoom() {
        // mEngine is not checked here. onPause runs only after onCreate has created the engine,
        // and onDestroy checks it before calling.
        mEngine.leaveRoom();
        mIsJoinedRoom = false;
        // Also tells the server that this user left the group's speaker room.
        GroupService.getInstance().leaveSpeakerRoom(group.getObjectId());
    }



    /**
     * Shows the "connecting" indicator (state 2), unmutes the track and publishes it.
     * onLocalPublished later switches the indicator to state 1.
     */
    private void startSpeaking() {
        if (mEngine == null || mLocalAudioTrack == null) {
            return;
        }
        logAndToast("startSpeaking");
        setLocalSpeakerInfo(2);
        mLocalAudioTrack.setMuted(false);
        mEngine.publishTracks(mLocalTrackList);
    }
    /**
     * Hides the local indicator, unpublishes and then mutes the track again, returning to the
     * muted state that initQNRTCEngine set up.
     */
    private void stopSpeaking() {
        if (mEngine == null || mLocalAudioTrack == null) {
            return;
        }
        logAndToast("stopSpeaking");
        setLocalSpeakerInfo(0);
        mEngine.unPublish();
        mLocalAudioTrack.setMuted(true);
        mEngine.muteTracks(Collections.singletonList(mLocalAudioTrack));
    }

    @Override
    public void onRoomStateChanged(QNRoomState roomState) {

        // Only CONNECTED changes state, by marking the room as joined. The other states only log.
        Log.d(TAG, "onRoomStateChanged:"+roomState.name());

        switch (roomState){
            case RECONNECTING:
                logAndToast("重连中...");
                break;
            case CONNECTED:
                logAndToast("连接成功");
                mIsJoinedRoom = true;
                break;
            case RECONNECTED:
                logAndToast("重连成功");
                break;
            case CONNECTING:
                logAndToast("正在连接...");
                break;
            default:
                break;
        }
    }

    @Override
    public void onRoomLeft() {

    }

    @Override
    public void onRemoteUserJoined(String remoteUserId, String userData) {

        logAndToast("远端用户: " + remoteUserId + " 加入");
        // Looks up the joining user through getUserAndCache. setRemoteSpeakerInfo later resolves
        // users by id through getUserUsingCache.
        UserService.getInstance().getUserAndCache(remoteUserId);
    }

    @Override
    public void onRemoteUserReconnecting(String remoteUserId) {
        logAndToast("远端用户: " + remoteUserId + " 重连中");
    }

    @Override
    public void onRemoteUserReconnected(String remoteUserId) {
        logAndToast("远端用户: " + remoteUserId + " 重连成功");
    }

    @Override
    public void onRemoteUserLeft(String remoteUserId) {
        logAndToast("远端用户: " + remoteUserId + " 离开");
    }

    @Override
    public void onLocalPublished(List<QNTrackInfo> published) {
        // The publish that startSpeaking started has finished, so the local lamp goes from
        // "connecting" to active.
        setLocalSpeakerInfo(1);
        logAndToast("本地成功发布");
    }

    @Override
    public void onRemotePublished(String remoteUserId, List<QNTrackInfo> publishedTracks) {
        logAndToast("远端用户: " + remoteUserId + " onRemotePublished");
        // Passes the remote user id, which setRemoteSpeakerInfo uses to look up the nickname
        // shown.
        setRemoteSpeakerInfo(1,remoteUserId);
    }

    @Override
    public void onRemoteUnpublished(String remoteUserId, List<QNTrackInfo> published) {
        logAndToast("远端用户: " + remoteUserId + " onRemoteUnpublished");
        // Hides the remote indicator whichever user stopped publishing.
        setRemoteSpeakerInfo(0,null);
    }

    @Override
    public void onSubscribed(String remoteUserId, List<QNTrackInfo> subscribedTracks) {
    }

    @Override
    public void onSubscribedProfileChanged(String remoteUserId, List<QNTrackInfo> subscribedTracks) {

    }

    @Override
    public void onMessageReceived(QNCustomMessage message) {

    }

    @Override
    public void onKickedOut(String userId) {

    }

    @Override
    public void onRemoteUserMuted(String s, List<QNTrackInfo> list) {

    }

    @Override
    public void onStatisticsUpdated(QNStatisticsReport report) {

    }

    @Override
    public void onRemoteStatisticsUpdated(List<QNStatisticsReport> reports) {

    }

    @Override
    public void onAudioRouteChanged(QNAudioDevice routing) {

    }

    @Override
    public void onCreateMergeJobSuccess(String jobId) {

    }

    @Override
    public void onCreateForwardJobSuccess(String jobId) {

    }

    /**
     * logAndToast only writes to the debug log, so none of these branches shows anything to the
     * user. Codes 10005 and 20503 are ignored on purpose.
     */
    @Override
    public void onError(int code, String message) {
        switch (code) {
            case 10001:
                // roomToken 无效
                logAndToast("roomToken 错误，请检查后重新生成，再加入房间");
                break;
            case 10002:
                // roomToken 过期，重新获取后加入房间
                logAndToast("roomToken过期");
                joinQiniuRoom();
                break;
            case 10005:
                break;
            case 10011:
                logAndToast("房间人数已满!");
                break;
            case 10022:
                logAndToast("不允许同一用户重复加入");
                break;
            case 10051:
                logAndToast("请检查用户权限:" + message);
                break;
            case 10053:
                logAndToast("请检查参数设置:" + message);
                break;
            case 20103:
                logAndToast("roomToken 错误，请检查后重新生成，再加入房间");
                break;
            case 10004:
            case 20111:
                // 1 秒后使用当前 roomToken 重新加入房间
                if (code==10004){
                    logAndToast("ERROR_RECONNECT_TOKEN_ERROR 即将重连，请注意网络质量！");
                }
                if (code==20111){
                    logAndToast("ERROR_AUTH_FAIL 即将重连");
                }
                // The rejoin runs 1000 ms later on mHandler, the main-thread Handler made in
                // onCreate, unless the engine was destroyed meanwhile. It reuses mRoomToken as
                // saved by the last joinQiniuRoom.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mEngine != null) mEngine.joinRoom(mRoomToken);
                    }
                }, 1000);
                break;
            case 20500:
                // 发布失败：未连接时重新加入房间，否则重新发布
                if (!(mEngine.getRoomState() == QNRoomState.CONNECTED || mEngine.getRoomState() == QNRoomState.RECONNECTED)) {
                    logAndToast("发布失败，请加入房间发布: " + message);
                    mEngine.joinRoom(mRoomToken);
                    return;
                }
                logAndToast("发布失败: " + message);
                mEngine.publishTracks(mLocalTrackList);
                break;
            case 20503:
                break;
            default:
                logAndToast("errorCode:" + code + " description:" + message);
                break;
        }
    }

    /**
     * Only writes to the debug log under TAG. No toast is shown.
     */
    private void logAndToast(String msg) {
        Log.d(TAG, msg);
    }
    /*与七牛对讲相关 结束*/

    private void setLocalSpeakerInfo(int state){
        // State 0 hides the container, lamp and text. State 1 shows them with the lamp enabled and
        // the "talking" text. State 2 shows them with the lamp disabled and the "connecting" text.
        // Any other value leaves the views as they are.
        switch (state){
            case 0:
                localSpeakerInfoContainer.setVisibility(View.GONE);
                localSpeakerLamp.setVisibility(View.GONE);
                localSpeakerText.setVisibility(View.GONE);
                break;
            case 1:
                localSpeakerInfoContainer.setVisibility(View.VISIBLE);
                localSpeakerLamp.setVisibility(View.VISIBLE);
                localSpeakerText.setVisibility(View.VISIBLE);
                localSpeakerLamp.setEnabled(true);
                localSpeakerText.setText("对讲中...");
                break;
            case 2:
                localSpeakerInfoContainer.setVisibility(View.VISIBLE);
                localSpeakerLamp.setVisibility(View.VISIBLE);
                localSpeakerText.setVisibility(View.VISIBLE);
                localSpeakerLamp.setEnabled(false);
                localSpeakerText.setText("对讲连接中...");
                break;
        }
    }
    /**
     * Same three states as setLocalSpeakerInfo. In state 1, nickname holds a user id: when it is
     * not null, the text is filled in later from the looked-up user's nickname, and when it is
     * null, generic text is shown.
     */
    private void setRemoteSpeakerInfo(int state,String nickname){
        switch (state){
            case 0:
                remoteSpeakerInfoContainer.setVisibility(View.GONE);
                remoteSpeakerLamp.setVisibility(View.GONE);
                remoteSpeakerText.setVisibility(View.GONE);
                break;
            case 1:
                remoteSpeakerInfoContainer.setVisibility(View.VISIBLE);
                remoteSpeakerLamp.setVisibility(View.VISIBLE);
                remoteSpeakerText.setVisibility(View.VISIBLE);
                remoteSpeakerLamp.setEnabled(true);
                if (nickname!=null){
                    UserService.getInstance().getUserUsingCache(nickname, new Observer<UserModel>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(UserModel user) {
                            remoteSpeakerText.setText(user.nickname+"对讲中...");
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }else{
                    remoteSpeakerText.setText("有人对讲中...");
                }
                break;
            case 2:
                remoteSpeakerInfoContainer.setVisibility(View.VISIBLE);
                remoteSpeakerLamp.setVisibility(View.VISIBLE);
                remoteSpeakerText.setVisibility(View.VISIBLE);
                remoteSpeakerLamp.setEnabled(false);
                remoteSpeakerText.setText("对讲连接中...");
                break;
        }
    }
}
