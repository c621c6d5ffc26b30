/*
 * Shows one chat conversation, chosen by the "convId" extra, as a scrolling list of rows that the
 * adapter reads from mMessages. History comes from ChatService in pages. Each page goes through
 * formatMessage to interleave time rows and is then prepended, and a pull-to-refresh asks for the
 * page older than the first row. New messages from the other user arrive through a live query that
 * is built once the current user is known, subscribed in onResume and unsubscribed in onPause.
 * Sent texts and images are appended at once as local copies and then refreshed with the server's
 * result, while a local broadcast receiver handles add, delete and leave events.
 */
package com.prirolor.quehua.yo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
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

import androidx.appcompat.app.AppCompatActivity;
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

import com.githang.statusbar.StatusBarCompat;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.ChatConversationModel;
import com.prirolor.quehua.a_data_model.ChatMessageModel;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.ChatService;
import com.prirolor.quehua.a_service.Service;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.me.UserActivity;
import com.prirolor.quehua.third_party.EPGlideEngine;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own TextWatcher for the reply box and as the adapter's avatar click listener, so
 * both kinds of callback land in methods of this class.
 */
public class MessageActivity extends AppCompatActivity implements TextWatcher, MessageAdapter.onAvatarClickListener {
    private static final String TAG = "===MessageActivity";

    private TextView navTitle;
    private View navBack;
    private ImageView galleyImage;
    private Button replyBtn;
    private EditText replyEditText;
    private LinearLayout messageReplyContainer;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    /**
     * Rows for the adapter, oldest first, holding real messages and time rows alike, so every
     * position and size taken from it counts both kinds. Each change to it in this class is
     * followed by a notify call on the adapter.
     */
    private List<ChatMessageModel> mMessages = new ArrayList<>();
    private AVLiveQuery messageLiveQuery;
    private Date messageLastUpdate;
    private LocalBroadcastManager localBroadcastManager;
    private IntentFilter intentFilter;
    private LocalReceiver localReceiver;
    /**
     * Whether the newest row was on screen at the last getLastItemVisible check. It starts true,
     * so the first shrink of the list after opening still follows the bottom.
     */
    private Boolean isLastItemVisible = true;
    private Boolean isKBShowing = false;
    private LinearLayoutManager layoutManager;
    private ChatConversationModel conv;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String convId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.activity_message);

        StatusBarCompat.setStatusBarColor(this, Color.WHITE);

        // The conversation must already be known to ChatService under this id, because its other
        // user's nickname is read right away for the title.
        convId = getIntent().getStringExtra("convId");
        conv = ChatService.getInstance().getConvById(convId);

        //UI components
        navTitle = findViewById(R.id.message_nav_title);
        navTitle.setText(conv.theOtherUser.nickname);

        navBack = findViewById(R.id.message_nav_backview);
        replyBtn = findViewById(R.id.message_rpl_btn);
        replyEditText = findViewById(R.id.message_edit_text);
        messageReplyContainer = findViewById(R.id.message_input_container);
        galleyImage = findViewById(R.id.message_image_galley);

        recyclerView = findViewById(R.id.message_recycler);
        adapter = new MessageAdapter(mMessages, AVOSCloud.getContext()) ;
        // Tapping an image row calls destroy on the model and, through this activity's destroy, on
        // ChatService, then redraws only that row. The row itself stays in mMessages at the same
        // position.
        adapter.setmOnImageClickLister(new MessageAdapter.ImageClickLister() {
            @Override
            public void imageClick(View v, int postion) {
                ChatMessageModel msg = mMessages.get(postion);
                msg.destroy();
                MessageActivity.this.destroy(msg);
                adapter.notifyItemChanged(postion);
            }
        });
        adapter.setOnAvatarClickListener(this);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        //broadcast
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.prirolor.quehua.MESSAGE_BROADCAST");
        localReceiver = new LocalReceiver();
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);

        // The first load passes no date bound. Later pull-to-refresh loads pass the createdAt of
        // row 0 as the bound.
        loadMessages(null);
        // The live query is created inside a user lookup callback, so messageLiveQuery gets its
        // value from that callback rather than during this call.
        initMessageLiveQueriy();

        addListeners();
        setUpSwipeRefresh();
        // Runs once here so the send button starts disabled and grey for an empty box. After that,
        // onTextChanged keeps it current on every edit.
        checkText();
    }

    private void addListeners() {
        replyEditText.addTextChangedListener(this);

        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom than before means the list area got shorter, for example when
                // the keyboard opens. If the newest row was visible, the list scrolls back to it
                // after a delay so the new layout has settled first.
                if (bottom < oldBottom ) {
                    if (isLastItemVisible)
                        scrollToBottomDelay();
                }
            }
        });

        replyEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records whether the user was at the bottom before the keyboard opens. Returning
                // false lets the EditText still handle the touch and take focus.
                getLastItemVisible();
                return false;
            }
        });

        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide keyboard when keyboard is opening and click outside
                InputMethodManager imm = (InputMethodManager) AVOSCloud.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageActivity.this.finish();
                // Plays the reverse slide when leaving; onBackPressed uses the same animation
                // pair.
                MessageActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        galleyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGalley();
            }
        });

        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same test as checkText: newlines become spaces before trimming, so text
                // made only of spaces and line breaks is never sent. The raw text, not the trimmed
                // one, goes to sendText, and the box is cleared only after sending has started.
                String txt = replyEditText.getText().toString();
                if (txt.replace('\n', ' ').trim().length() > 0) {
                    sendText(txt);
                    hideKeyboard();
                    replyEditText.setText("");
                }
            }
        });
    }

    // Swipe refresh
    private void setUpSwipeRefresh() {
        swipeRefreshLayout = findViewById(R.id.message_swipe_refresh_layout);
        // Uses the same orange as the enabled send button.
        swipeRefreshLayout.setColorSchemeColors(0xFFFF9300);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no rows the bound stays null, so the refresh loads the same way as the
                // first load in onCreate.
                Date oldestMessageDate = null;
                if (mMessages != null && mMessages.size() > 0) {
                    // 有message
                    oldestMessageDate = mMessages.get(0).getCreatedAt();
                }

                loadMessages(oldestMessageDate);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing on each resume and unsubscribing on each pause means new messages are pushed
        // only while this screen is in front.
        messageLiveQuery.subscribeInBackground(new AVLiveQuerySubscribeCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) { Log.d(TAG, "成功订阅订阅messageLiveQuery");}
                else { Log.d(TAG, "messageLiveQuery 出错 e:"+e); }
            }
        });
        // The conversation is marked read on both resume and pause, so messages that arrive while
        // the screen is open are not left counted as unread.
        clearUnreadOf(conv);
    }

    @Override
    public void onPause() {
        super.onPause();
        messageLiveQuery.unsubscribeInBackground(new AVLiveQuerySubscribeCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) { Log.d(TAG, "成功unsubscribe messageLiveQuery");}
                else { Log.d(TAG, "Unsubscribe messageLiveQuery 出错 e:"+e); }
            }
        });
        clearUnreadOf(conv);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkText();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        localBroadcastManager.unregisterReceiver(localReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    private void loadMessages(Date oldestDate) {
        // ChatService delivers a page through this observer. onNext prepends the page after
        // formatMessage has added time rows, and the remaining callbacks only stop the spinner.
        ChatService.getInstance().loadMessage(convId, oldestDate, new Observer<List<ChatMessageModel>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<ChatMessageModel> chatMessageModels) {
                // An empty page leaves the list and the scroll position untouched.
                if (chatMessageModels.isEmpty()) return;

                // The size is taken before the insert. A size of 0 marks the first load, and size
                // minus oldCount afterwards is the number of rows inserted.
                int oldCount = mMessages.size();
                mMessages.addAll(0, formatMessage(chatMessageModels));

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    // A non-empty list means this page is older history, so the view stays near
                    // the inserted block instead of jumping to the bottom; with 20 rows (messages
                    // and time rows) inserted it scrolls to position 21.
                    if (oldCount > 0) {
                        recyclerView.scrollToPosition(mMessages.size() - oldCount + 1);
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
                // The refresh spinner is stopped here, or in onError.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void scrollToBottom() {
        recyclerView.scrollToPosition(mMessages.size() - 1);
    }

    private void scrollToBottomDelay() {
        // The 200 ms delay lets the shrunken layout finish before scrolling. The size is read when
        // the runnable runs, so rows added in the meantime are included.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(mMessages.size() - 1);
            }
        }, 200);
    }

    // keyboard
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only presses are checked. The event is always passed on to super, so the touched view
        // still receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when a text field has focus and the press falls outside the reply
     * container's rectangle in the window. The comparisons are strict, so a press exactly on an
     * edge also counts as outside. Example: a container at (0, 1500) sized 1080 by 150 returns
     * true for a press at y 1200 and false for a press at y 1550.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            messageReplyContainer.getLocationInWindow(leftTop);
            int left = leftTop[0],
                    top = leftTop[1],
                    bottom = top + messageReplyContainer.getHeight(),
                    right = left + messageReplyContainer.getWidth();

            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Hides only when a window token is given, but the last-row check runs in every case.
     */
    private void hideKeyboard(IBinder token) {
        getLastItemVisible();
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            replyEditText.clearFocus();
        }
    }

    private void hideKeyboard() {
        // Refreshes isLastItemVisible before hiding. Any view's token in this window serves;
        // navTitle's is used here.
        getLastItemVisible();
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(navTitle.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        replyEditText.clearFocus();
    }

    /**
     * Treats the keyboard as open when the visible frame ends above two thirds of the decor
     * height. Example: a decor 1800 high gives 1800 * 2 / 3 = 1200, so a visible bottom of 1000
     * counts as open and 1700 does not.
     */
    private boolean isSoftShowing() {
        int screenHeight = getWindow().getDecorView().getHeight();
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        this.isKBShowing = screenHeight * 2 / 3 > rect.bottom;

        return this.isKBShowing;
    }

    private void getLastItemVisible() {
        // Both sides count time rows, since adapter positions index mMessages.
        // findLastVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when nothing is shown,
        // so an empty list compares -1 with -1 and reads as true.
        isLastItemVisible = layoutManager.findLastVisibleItemPosition() == mMessages.size() - 1;
    }

    // check the reply txt
    private void checkText() {
        // Uses the same whitespace test as the send button handler: orange and enabled when there
        // is something to send, grey and disabled otherwise.
        String text = replyEditText.getText().toString();
        if ( text.replace('\n', ' ').trim().length() > 0) {
            replyBtn.setEnabled(true);
            replyBtn.setTextColor(0xFFFF9300);
        } else {
            replyBtn.setEnabled(false);
            replyBtn.setTextColor(0xFFAAAAAA);
        }
    }

    // live query message
    private void initMessageLiveQueriy() {

        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject avObject) {
                //not from current user
                AVQuery query = new AVQuery("Shun_ChatMessage");
                query.whereEqualTo("conversation", ChatService.getInstance().createConversation(convId));
                query.whereNotEqualTo("fromUser", avObject);
                messageLiveQuery = AVLiveQuery.initWithQuery(query);
                messageLiveQuery.setEventHandler(new AVLiveQueryEventHandler() {

                    @Override
                    public void onObjectCreated(AVObject avObject) {
                        // The pushed object is fetched again by its id through loadFullMessage.
                        // Only the fetched object is wrapped in a model and appended.
                        ChatService.getInstance().loadFullMessage(avObject.getObjectId(), new Observer<AVObject>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(AVObject avObject) {
                                ChatMessageModel messageModel = new ChatMessageModel(avObject);
                                addChatMessage(messageModel);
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
     * Appends at the end without a time row, unlike the pages from formatMessage, then scrolls to
     * the new last row.
     */
    private void addChatMessage(ChatMessageModel messageModel) {
        mMessages.add(messageModel);
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    private void destroy(ChatMessageModel chatMessageModel) {
        ChatService.getInstance().destory(chatMessageModel);
    }

    private void clearUnreadOf(ChatConversationModel chatConversationModel) {
        ChatService.getInstance().clearUnreadOf(chatConversationModel);
    }

    //MARK: 发消息
    private void sendText(final String textString) {
        // The time is taken from Service's server time before the user lookup starts, so the local
        // copy is stamped with the moment of sending, not the moment the lookup returns.
        final Date sendDate = Service.getInstance().serverTime();

        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject currentUserObj) {

                //insert a message
                ChatMessageModel msg = new ChatMessageModel(textString, conv, currentUserObj, sendDate);
                // The local copy shows up at once. The same object is later updated in onNext, so
                // its row keeps its place in the list.
                addChatMessage(msg);

                // send message async
                ChatService.getInstance().sendTextMessage(textString, conv, currentUserObj, new Observer<ChatMessageModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ChatMessageModel chatMessageModel) {
                        //update message
                        msg.refreshWith(chatMessageModel);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // the unsent local copy leaves the list
                        mMessages.remove(msg);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(MessageActivity.this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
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

    private void sendImage(final String path) {
        // Follows the same flow as sendText: stamp the time, show a local copy at once, then
        // refresh it with the server's model. Here a full redraw follows the refresh.
        final Date sendDate = Service.getInstance().serverTime();

        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject currentUserObj) {

                // insert a message
                final ChatMessageModel msg = new ChatMessageModel(path, 2, conv, currentUserObj, sendDate);
                addChatMessage(msg);

                //sending message
                ChatService.getInstance().sendImageMessage(path, conv, currentUserObj, new Observer<ChatMessageModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ChatMessageModel chatMessageModel) {
                        msg.refreshWith(chatMessageModel);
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
        // Opens the album picker with a limit of nine photos. Each chosen photo is sent as a
        // separate image message, in the order the picker returns them.
        EasyPhotos.createAlbum( this, false, false, EPGlideEngine.getInstance() )
                .setFileProviderAuthority( "com.prirolor.quehua.fileProvider" )
                .setCount( 9 )
                .start(new SelectCallback() {
                    @Override
                    public void onResult(ArrayList<Photo> photos, boolean isOriginal) {
                        for (Photo photo : photos) {
                            sendImage(photo.path);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    // add time messages
    private List<ChatMessageModel> formatMessage(List<ChatMessageModel> chatMessageModels) {
        // Returns a new list with a time entry inserted before each message that starts a new time
        // group; an empty input gives an empty list. The page goes in above the messages shown, so
        // its first message always gets a time entry.
        List<ChatMessageModel> messages = new ArrayList<>();

        if (chatMessageModels.size() > 0) {
            ChatMessageModel preMsg = null;

            for (ChatMessageModel chatMessageModel : chatMessageModels) {
                ChatMessageModel timeMsg = timeMessage(chatMessageModel, preMsg);
                if (timeMsg != null) { messages.add(timeMsg); }
                messages.add(chatMessageModel);

                preMsg = chatMessageModel;
            }
        }

        return messages;
    }

    // add time message
    private ChatMessageModel timeMessage(ChatMessageModel chatMessageModel, ChatMessageModel preMsg) {
        if (preMsg == null) {
            return new ChatMessageModel(chatMessageModel, true);
        } else {
            // 和前一条消息比较, 是否超过5分钟
            Date preDate = preMsg.getCreatedAt();
            if (chatMessageModel.getCreatedAt().getTime() - preDate.getTime() > 5 * 60 * 1000) {
                return new ChatMessageModel(chatMessageModel, true);
            }
        }

        return null;
    }

    // message adapter's click delegate
    @Override
    public void onAvatarClick(UserModel user) {
        // Passes the UserModel as the "user" extra and opens the profile with the enter and leave
        // animations.
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.leave);
    }


    // MARK: Push message broadcast callback
    private void sendMessage(String message) {

    }

    private void addMessage(AVObject messageObj) {

    }

    private void deleteMessage(String messageId) {

    }

    private void deleteMessage(AVObject messageObj) {

    }

    private void updateMessagesWithUpdate(List<AVObject> messageObjects) {

    }
    /**
     * Reads a "type" string and a "serializedMessage" JSON string from each broadcast. For "add"
     * and "delete" the JSON is parsed back into an AVObject and handed to addMessage or
     * deleteMessage. For "leave" a notice is shown and the screen closes later. Any other type
     * falls through the switch and does nothing.
     */
    class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            String aVObjectJsonString = intent.getStringExtra("serializedMessage");

            switch (type) {
                case "add":
                    AVObject avObject = AVObject.parseAVObject(aVObjectJsonString);
                    addMessage(avObject);

                    break;
                case "delete": {
                    AVObject msgObj = AVObject.parseAVObject(aVObjectJsonString);
                    Log.d(TAG, "delete message:"+msgObj.getString("content"));
                    deleteMessage(msgObj);
                    break;
                }
                case "leave":
                    Toast.makeText(context, "聊天过了该结束的时间", Toast.LENGTH_SHORT).show();
                    // Waits 3000 ms so the notice can be read, then finishes with the enter and
                    // leave animations.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            MessageActivity.this.finish();
                            MessageActivity.this.overridePendingTransition(R.anim.enter, R.anim.leave);
                        }
                    }, 3000);

                    break;
            }

        }
    }
}
