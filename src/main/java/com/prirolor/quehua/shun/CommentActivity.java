/*
 * Shows one post's comment thread from the LeanCloud "Comment" class and lets the user reply,
 * report an item, filter to replies addressed to them, and open a chat with a commenter. onCreate
 * parses the post from the intent and starts an async load of the 50 newest comments, which builds
 * the adapter when it arrives. Pull-to-refresh pages older comments 20 at a time. onResume fetches
 * anything newer than commentLastUpdate and subscribes a live query whose create and leave events
 * feed addComment and deleteComment. Every view renders mComments, kept oldest-first, which gains
 * the post itself at index 0 once all comments are loaded; the "reply me" toggle swaps it with
 * saved copies held in the other lists.
 */
package com.prirolor.quehua.shun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.leancloud.AVException;
import cn.leancloud.AVOSCloud;
import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;
import cn.leancloud.AVUser;
import cn.leancloud.livequery.AVLiveQuery;
import cn.leancloud.livequery.AVLiveQueryEventHandler;
import cn.leancloud.livequery.AVLiveQuerySubscribeCallback;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.R;
import com.prirolor.quehua.ReportActivity;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.me.MineFragment;
import com.prirolor.quehua.utils.U;
import com.prirolor.quehua.yo.MessageActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Registered as the reply box's TextWatcher, so every edit re-runs checkText to enable or disable
 * the send button.
 */
public class CommentActivity extends AppCompatActivity implements TextWatcher {

  private static final String TAG = "===CommentActivity";
  private View navBack;

  private TextView navTitle;

  private AVUser currentUser;
  private LinearLayoutManager layoutManager;

  private Button replyMeBtn, replyBtn, reportButton, cancelBtn;

  private AVObject post;
  private EditText replyEditText;

  /**
   * createdAt of the newest comment seen so far; set by the first load, the catch-up query and
   * each live create event, and used by onResume to fetch only comments created strictly after it.
   */
  private Date commentLastUpdate;

  /**
   * Collects the older pages prepended by nextPage; the full view falls back to it when the toggle
   * returns and tmpComments is empty.
   */
  private List<AVObject> comments = new ArrayList<>();
  /**
   * Replies addressed to the current user, filled on the first switch to the filtered view and
   * afterwards kept current by addComment and deleteComment.
   */
  private List<AVObject> meRelatedCommnets = new ArrayList<>();
  /**
   * Snapshot of the full list taken when switching to the filtered view, restored when switching
   * back; new comments that arrive while filtered are appended here.
   */
  private List<AVObject> tmpComments = new ArrayList<>();
  /**
   * The list the adapter renders, oldest first; scrolling, report and chat lookups all index into
   * it.
   */
  private List<AVObject> mComments = new ArrayList<>();

  private ImageView replyUserAvatar;
  /**
   * Only isMeRelatedHasBeenQueried, isKBShowing and isLastItemVisible get initializers here;
   * isMerelated starts null until onCreate assigns it.
   */
  private Boolean isMerelated, isMeRelatedHasBeenQueried = false, isKBShowing = false, isLastItemVisible = true;
  private PopupWindow popupWindow;
  /**
   * Index into mComments of the row last long-pressed or whose chat button was tapped; the report
   * button and yoBtnClickHandler read it.
   */
  private int currentSelectPos = 0;

  private RecyclerView recyclerView;
  private IntentFilter intentFilter;
  private LinearLayout commentReplyContainer;
  /**
   * Author and content used when building the next comment; the post by default, or a tapped
   * comment while the keyboard is opening.
   */
  private AVObject objectToReply;
  private AVQuery<AVObject> commentQuery;
  private AVLiveQuery commentLiveQuery;
  private SwipeRefreshLayout swipeRefreshLayout;
  private View mPopupView;
  private CommentAdapter adapter;

  // 图片加载配置
  ImageLoader imageLoader = ImageLoader.getInstance();
  /**
   * Avatars are cached in memory and on disk and drawn as circles with a white border of width 5.
   */
  DisplayImageOptions options = new DisplayImageOptions.Builder()
      .cacheInMemory(true)
      .cacheOnDisk(true)
      .considerExifParams(true)
      .displayer(new CircleBitmapDisplayer(Integer.valueOf(Color.WHITE), 5))
      .build();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme(R.style.AppTheme_NoActionBar);
    setContentView(R.layout.activity_comment);
    StatusBarCompat.setStatusBarColor(this, Color.WHITE);
    // Must be set before any use, because unboxing the null Boolean in setSelected or an if would
    // throw.
    isMerelated = false;
    currentUser = AVUser.getCurrentUser();
    // The post arrives as a serialized string extra; it must be parsed before the two calls below,
    // which both read its object id.
    post = AVObject.parseAVObject(getIntent().getStringExtra("serializedPost"));
    // Only builds the live query; it is subscribed in onResume, which runs after onCreate returns.
    initCommentQueries();
    // Asynchronous: the adapter does not exist until this query's result arrives, so later code
    // checks adapter for null.
    initComments(post);

    navTitle = (TextView) findViewById(R.id.comment_nav_title);
    navTitle.setText(post.getString("userName") + "发表的瞬");
    navBack = findViewById(R.id.comment_nav_backview);
    replyMeBtn = (Button) findViewById(R.id.comment_reply_btn);
    replyEditText = (EditText) findViewById(R.id.rpl_edit_text);
    replyUserAvatar = (ImageView) findViewById(R.id.rpl_avatar);
    replyBtn = (Button) findViewById(R.id.reply_btn);
    commentReplyContainer = findViewById(R.id.comment_input_container);
    replyMeBtn.setSelected(isMerelated);

    recyclerView = (RecyclerView) findViewById(R.id.comment_recycler);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    replyEditText.addTextChangedListener(this);

    // 广播过滤器
    intentFilter = new IntentFilter();
    intentFilter.addAction("com.prirolor.quehua.COMMENT_BROADCAST");

    // 默认回复的是原帖
    objectToReply = post;
    // The avatar beside the input shows whose content is being replied to, starting with the post
    // author.
    imageLoader.displayImage(objectToReply.getString("userAvatarUrl"), replyUserAvatar, options);
    // Inflated once and reused by every showPopupWindow call; its pick-picture button is
    // relabelled as the report action.
    mPopupView = getLayoutInflater().inflate(R.layout.layout_picture_selector, null);
    reportButton = (Button) mPopupView.findViewById(R.id.picture_selector_pick_picture_btn);
    reportButton.setText("举报");
    cancelBtn = (Button) mPopupView.findViewById(R.id.picture_selector_cancel_btn);

    setUpListeners();
    setUpSwipeRefresh();

    // 让列表的最后一个显示在键盘上面
    scrollToBottom();
  }

  private void setUpSwipeRefresh() {
    // 设置下拉刷新
    swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
    //  颜色可以自定义，最多四个颜色
    swipeRefreshLayout.setColorSchemeColors(0xFFFF9300);
    // Pulling down loads the next page of older comments, which are prepended above the current
    // first row.
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        nextPage();
      }
    });
  }

  /**
   * Called only from the first load's onNext, so taps and long presses do nothing before comments
   * have loaded.
   */
  private void setUpAdapter() {
    adapter = new CommentAdapter(mComments);
    adapter.setmOnItemClickLister(new CommentAdapter.onItemClickLister() {
      // 点击条目
      @Override
      public void onItemClick(View view, int position) {
        // Records whether the last row was visible before the keyboard changes the layout, so the
        // layout listener knows whether to follow the bottom.
        getLastItemVisible();
        // A tap toggles: with the keyboard up it closes it and points the reply back at the post;
        // with it down it opens it and targets the tapped row, which may also be the post at index
        // 0.
        if (isSoftShowing()) {
          replyEditText.clearFocus();
          commentReplyContainer.requestFocus();
          hideKeyboard();
          objectToReply = post;
        } else {
          replyEditText.requestFocus();
          //让软键盘显示
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(replyEditText, InputMethodManager.SHOW_IMPLICIT);
          objectToReply = mComments.get(position);
        }
        // Refreshes the avatar to the author of whatever is now the reply target.
        imageLoader.displayImage(objectToReply.getString("userAvatarUrl"), replyUserAvatar, options);
      }
      // 长按
      @Override
      public void onItemLongPress(View view, int position) {
        // The position is saved because the popup's report button reads it later, after this
        // callback has returned.
        currentSelectPos = position;
        showPopupWindow(CommentActivity.this);
      }

      @Override
      public void onYoBtnClick(View view, int position) {
        currentSelectPos = position;
        yoBtnClickHandler();
      }
    });

    recyclerView.setAdapter(adapter);
  }

  private void setUpListeners() {
    // 点击空白处收起软键盘
    recyclerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) AVOSCloud.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
          imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
    });

    // 监听底部布局改变
    recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // 列表变矮且最后一条可见时，滚动到底部
        if (bottom < oldBottom && isLastItemVisible) {
          // Delayed by 200 ms so the scroll happens after the shrunken list has been laid out;
          // scrolling immediately would use the old height.
          scrollToBottomDelay();
        }
      }
    });

    // EditText的触摸事件
    replyEditText.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // 只需要在最后一个条目在窗口里的时候需要这个滚动
        getLastItemVisible();
        // Returning false leaves the touch to the EditText, so focus and cursor placement still
        // work.
        return false;
      }
    });

    navBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
      }
    });

    replyBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Must run before objectToReply is reset on the next line, because sendComment reads the
        // reply target.
        sendComment(getTrimedContent());
        objectToReply = post; // 之前变了，恢复
        hideKeyboard();
        // Clearing the text fires onTextChanged, so checkText disables the send button again.
        replyEditText.setText("");
      }
    });

    replyMeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isMerelated) { // 从显示回复我的 到 显示全部
          isMerelated = false;
          replyMeBtn.setSelected(isMerelated);
          mComments.clear();
          // The snapshot also holds comments that arrived while filtered, so it is preferred; only
          // an empty snapshot falls back to the paged list plus the post.
          if (!tmpComments.isEmpty()) {
            mComments.addAll(tmpComments);
          } else {
            mComments.addAll(comments);
            insertPostAndUpdateTableView();
          }
          adapter.notifyDataSetChanged();
          scrollToBottom();
        } else { // 从显示全部 到 显示回复我的
          isMerelated = true;
          replyMeBtn.setSelected(isMerelated);
          if (isMeRelatedHasBeenQueried) { // 已经查过了
            // Reusing the earlier server result avoids a second query; the current full list is
            // saved first so it can be restored on the way back.
            tmpComments.clear();
            tmpComments.addAll(mComments);
            mComments.clear();
            if (meRelatedCommnets.isEmpty()) {
              // With no replies to the user a single empty AVObject is shown so the list has one
              // row; isComment treats it as a comment.
              AVObject object = new AVObject();
              mComments.add(object);
            } else {
              mComments.addAll(meRelatedCommnets);
            }
            adapter.notifyDataSetChanged();
            scrollToBottom();
          } else { // 还没查过
            // First switch: the list swap happens later in the query's onNext, and onError flips
            // the toggle back.
            getMeRelatedComments();
          }
        }
        // Runs right away, even while the query above is still pending; with isMerelated now true
        // it disables pull-to-refresh.
        shouldMakePullRefreshAvailable();
      }
    });

    reportButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(CommentActivity.this, ReportActivity.class);
        // Posts and comments share the report screen; the object travels as its string form and
        // the type extra tells them apart.
        AVObject object = mComments.get(currentSelectPos);
        intent.putExtra("object", object.toString());
        if (isComment(object)) {
          intent.putExtra("type", "comment");
        } else {
          intent.putExtra("type", "post");
        }
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.leave);
        // Dismissing also fires the popup's dismiss listener, which restores the window's opacity.
        popupWindow.dismiss();
      }
    });

    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        popupWindow.dismiss();
      }
    });
  }

  /**
   * The catch-up query covers comments created while paused; the live subscription then delivers
   * later ones until onPause unsubscribes.
   */
  @Override
  public void onResume() {
    super.onResume();
    queryCommentFromeLastUpdate();
    commentLiveQuery.subscribeInBackground(new AVLiveQuerySubscribeCallback() {
      @Override
      public void done(AVException e) {
        if (null == e) {
          Log.d(TAG, "成功订阅订阅commentLiveQuery");
        } else {
          Log.d(TAG, "订阅commentLiveQuery 出错 e:" + e);
        }
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unsubscribing on pause means live events only reach the lists while the screen is in front.
    commentLiveQuery.unsubscribeInBackground(new AVLiveQuerySubscribeCallback() {
      @Override
      public void done(AVException e) {
        if (null == e) {
          Log.d(TAG, "成功unsubscribe commentLiveQuery");
        } else {
          Log.d(TAG, "Unsubscribe commentLiveQuery 出错 e:" + e);
        }
      }
    });

    // 清除该post的未读消息数
    ShunFragment.clearUnreadNoticeOfPost(post.getObjectId());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    this.finish();
    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
  }

  /**
   * Objects already present by object id are not added again, so a comment delivered by both the
   * catch-up query and the live query appears once.
   */
  private void addComment(AVObject comment) {
    // The filtered list is only kept current once it exists; comments addressed to other users
    // never enter it.
    if (isMeRelatedHasBeenQueried && comment.getString("toUserId").equals(AVUser.getCurrentUser().getObjectId())) {
      int pos = U.searchAVObjectByObjectId(meRelatedCommnets, comment);
      if (pos == -1) {
        meRelatedCommnets.add(comment);
      }
    }

    // While filtered, every new comment joins the full-view snapshot, but only replies to the
    // current user join the visible list; for example, a comment to someone else appears only
    // after switching back.
    if (isMerelated) {
      int pos = U.searchAVObjectByObjectId(tmpComments, comment);
      if (pos == -1) {
        tmpComments.add(comment);
      }

      if (comment.getString("toUserId").equals(AVUser.getCurrentUser().getObjectId())) {
        int pos1 = U.searchAVObjectByObjectId(mComments, comment);
        if (pos1 == -1) {
          mComments.add(comment);
          if (adapter != null) adapter.notifyDataSetChanged();
          scrollToBottom();
        }
      }
    } else {
      int pos = U.searchAVObjectByObjectId(mComments, comment);
      if (pos == -1) {
        mComments.add(comment);
      }
      // The adapter refresh and scroll run even for a duplicate, which leaves the list unchanged.
      if (adapter != null) adapter.notifyDataSetChanged();
      scrollToBottom();
    }
  }

  /**
   * Called for live leave events; the comment is removed by object id from the filtered list, the
   * snapshot and the visible list.
   */
  private void deleteComment(AVObject comment) {
    Log.d(TAG, "deleteComment: " + comment.getString("content"));
    removeCommentFromList(meRelatedCommnets, comment);
    removeCommentFromList(tmpComments, comment);
    removeCommentFromList(mComments, comment);
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  /**
   * The parameter shadows the field of the same name; an empty list skips the lookup.
   */
  private void removeCommentFromList(List<AVObject> comments, AVObject comment) {
    if (!comments.isEmpty()) {
      Log.d(TAG, "removeCommentFromList: " + comments.size());
      int pos = U.searchAVObjectByObjectId(comments, comment);
      if (pos != -1) {
        comments.remove(pos);
      }
    }
  }

  private void scrollToBottom() {
    // Jumps to the last index; mComments is oldest-first, so this shows the newest comment.
    recyclerView.scrollToPosition(mComments.size() - 1);
  }

  private void scrollToBottomDelay() {
    recyclerView.postDelayed(new Runnable() {
      @Override
      public void run() {
        recyclerView.scrollToPosition(mComments.size() - 1);
      }
    }, 200);
  }

  // 没用得上
  private void scrollToBottom(boolean skipSomeTimeRule) {
    // 只有在最后一个条目在窗口的时候才滚动
    if (skipSomeTimeRule) {
      if (layoutManager.findLastVisibleItemPosition() == mComments.size()) {
        recyclerView.scrollToPosition(mComments.size() - 1);
      }
    }
  }

  /**
   * Fetches up to 100 of the newest comments on this post addressed to the current user and not
   * written by them, then reverses them to oldest-first to match mComments.
   */
  private void getMeRelatedComments() {
    String userId = AVUser.getCurrentUser().getObjectId();
    AVQuery commentQuery = new AVQuery("Comment");
    commentQuery.whereGreaterThan("id", 0);
    commentQuery.whereNotEqualTo("content", "");
    commentQuery.whereEqualTo("isDead", false);
    commentQuery.whereEqualTo("toUserId", userId);
    commentQuery.whereEqualTo("postId", post.getObjectId());
    commentQuery.whereNotEqualTo("userId", userId);
    commentQuery.orderByDescending("createdAt");
    commentQuery.limit(100);
    Observable<List<AVObject>> commentQueryObservable = commentQuery.findInBackground();
    commentQueryObservable.subscribe(new Observer<List<AVObject>>() {

      @Override
      public void onSubscribe(Disposable d) {
        // 更改按钮状态
        replyMeBtn.setText("加载中..");
      }

      @Override
      public void onNext(List<AVObject> comments) {
        // The server list itself becomes the filtered list, so later live events add to and remove
        // from this object.
        isMeRelatedHasBeenQueried = true;
        Collections.reverse(comments);
        meRelatedCommnets = comments;
        replyMeBtn.setText("回复我的");
        tmpComments.clear();
        tmpComments.addAll(mComments);
        mComments.clear();
        if (comments.isEmpty()) {
          AVObject object = new AVObject();
          mComments.add(object);
        } else {
          mComments.addAll(meRelatedCommnets);
        }
        // Always refreshes; addComment also checks for null only because events can arrive before
        // the first load.
        adapter.notifyDataSetChanged();
        scrollToBottom();
      }

      @Override
      public void onError(Throwable e) {
        // back to the full list, which is still shown
        isMerelated = false;
        replyMeBtn.setSelected(isMerelated);
        replyMeBtn.setText("回复我的");
        shouldMakePullRefreshAvailable();
        Toast.makeText(CommentActivity.this, "加载失败，请重试", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onComplete() {

      }
    });

  }

  /**
   * On each press, a focused EditText and a touch outside the input container close the keyboard;
   * the event is still passed on, so the touched view also receives it.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      View v = getCurrentFocus();
      if (isShouldHideKeyboard(v, ev)) {
        hideKeyboard();
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  private boolean isShouldHideKeyboard(View v, MotionEvent ev) {
    if (v != null && v instanceof EditText) {
      int[] l = {0, 0};
      commentReplyContainer.getLocationInWindow(l);
      // Bounds of the input container in window coordinates; the comparisons are strict, so a
      // touch exactly on an edge counts as outside. For example, with top 1800 and height 150, a
      // touch at y 1700 returns true.
      int left = l[0], top = l[1], bottom = top + commentReplyContainer.getHeight(), right = left + commentReplyContainer.getWidth();
      if (!(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom)) {
        return true;
      }
    }
    return false;
  }

  // 点击空白区域隐藏键盘
  private void hideKeyboard(IBinder token) {
    // Like the no-argument version, but does nothing when the token is null.
    getLastItemVisible();
    if (token != null) {
      InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
      replyEditText.clearFocus();
    }
  }

  private void hideKeyboard() {
    getLastItemVisible();
    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // Any view attached to this window supplies a valid token, so the title's token is used to
    // close the keyboard for the whole window.
    im.hideSoftInputFromWindow(navTitle.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    replyEditText.clearFocus();
  }

  // 现在认为只要控件将Activity向上推的高度超过了1/3屏幕高，就认为软键盘弹起
  private boolean isSoftShowing() {
    //获取当屏幕内容的高度
    int screenHeight = getWindow().getDecorView().getHeight();
    //获取View可见区域的bottom
    Rect rect = new Rect();
    getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    // Multiplication comes first so integer division keeps precision: with a decor height of 2400
    // the threshold is 1600, and a visible bottom of 1400 reports the keyboard as showing.
    isKBShowing = screenHeight * 2 / 3 > rect.bottom;
    return isKBShowing;
  }

  // 只有最后一个条目能被看到才继续滑动
  private void getLastItemVisible() {
    // True only when the last visible adapter position equals the last index of mComments.
    isLastItemVisible = layoutManager.findLastVisibleItemPosition() == mComments.size()-1;
  }

  private void shouldMakePullRefreshAvailable() {
    // commentCount comes from the post as passed in the intent, so it is not updated by comments
    // added on this screen.
    int messageCount = post.getInt("commentCount");
    Log.d(TAG, "shouldMakePullRefreshAvailable: " +  mComments.size() + "count" + messageCount);
    if (!isMerelated) {
      // With all comments loaded, pull-to-refresh is turned off and the post is added as the first
      // row; for example, a count of 30 with 30 rows disables it, while 29 rows keeps it enabled.
      if (mComments.size() >= messageCount) {
        swipeRefreshLayout.setEnabled(false);
        insertPostAndUpdateTableView();
      } else {
        swipeRefreshLayout.setEnabled(true);
      }
    } else {
      swipeRefreshLayout.setEnabled(false);
    }
  }

  private void insertPostAndUpdateTableView() {
    int messageCount = post.getInt("commentCount");
    Log.d(TAG, "insertPostAndUpdateTableView: mComments.size" + mComments.size() + "count" + messageCount);
    // Inserts the post only when every comment is loaded and index 0 is not already a post; after
    // insertion the list is one longer than the count, which stops this branch from repeating.
    if (mComments.size() == messageCount) {
      if (mComments.isEmpty() || isComment(mComments.get(0))) {
        mComments.add(0, post);
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    } else if (mComments.size() == 0) {
      // For an empty list nextPage has no cursor, so it only stops the refresh indicator.
      nextPage();
    }
  }

  /**
   * Fetches the 20 newest comments and prepends them oldest-first to both the paged list and the
   * visible list, then rechecks pull-to-refresh.
   */
  private void getLeastComment() {
    String postId = post.getObjectId();
    AVQuery commentQuery = new AVQuery("Comment");
    commentQuery.whereNotEqualTo("content", "");
    commentQuery.whereEqualTo("postId", postId);
    commentQuery.whereEqualTo("isDead", false);
    commentQuery.orderByDescending("createdAt");
    commentQuery.limit(20);
    commentQuery.findInBackground().subscribe(new Observer<List<AVObject>>() {
      @Override
      public void onSubscribe(Disposable d) {
      }

      @Override
      public void onNext(List<AVObject> avObjects) {
        if (!avObjects.isEmpty()) {
          int originLength = comments.size();
          Collections.reverse(avObjects);
          comments.addAll(0, avObjects);
          mComments.addAll(0, avObjects);
          adapter.notifyDataSetChanged();
          if (originLength > 0) { // 不是第一次刷新, 因为有comments要永远多插入一个
            // The offset is one larger when the list already had rows, per the existing note that
            // an extra row is always inserted.
            recyclerView.scrollToPosition(avObjects.size() + 1);
          } else {
            recyclerView.scrollToPosition(avObjects.size());
          }
          shouldMakePullRefreshAvailable();
        }
        swipeRefreshLayout.setRefreshing(false);
      }

      @Override
      public void onError(Throwable e) {
      }

      @Override
      public void onComplete() {
      }
    });

  }

  // 加载更多
  private void nextPage() {
    // Pages backwards: mComments is oldest-first, so index 0 is the oldest shown, and only
    // comments created before it are fetched. With none shown there is no cursor to page from.
    if (mComments.isEmpty()) {
      swipeRefreshLayout.setRefreshing(false);
      return;
    }
    // The cursor is the createdAt of the oldest shown row; once the post is at index 0 it becomes
    // the cursor instead.
    Date lastObjecCreatedAt = mComments.get(0).getCreatedAt();
    String postId = post.getObjectId();
    AVQuery commentQuery = new AVQuery("Comment");
    commentQuery.whereNotEqualTo("content", "");
    commentQuery.whereEqualTo("postId", postId);
    commentQuery.whereEqualTo("isDead", false);
    // The strict bound keeps the row at the cursor from being fetched again.
    commentQuery.whereLessThan("createdAt", lastObjecCreatedAt);
    commentQuery.orderByDescending("createdAt");
    commentQuery.limit(20);
    commentQuery.findInBackground().subscribe(new Observer<List<AVObject>>() {
      @Override
      public void onSubscribe(Disposable d) {
      }

      @Override
      public void onNext(List<AVObject> avObjects) {
        if (!avObjects.isEmpty()) {
          int originLength = comments.size();
          // Results arrive newest first; reversing before prepending keeps mComments oldest-first.
          Collections.reverse(avObjects);
          comments.addAll(0, avObjects);
          mComments.addAll(0, avObjects);
          adapter.notifyDataSetChanged();
          if (originLength > 0) { // 不是第一次刷新, 因为有messages要永远多插入一个
            // Scrolls to around the boundary between the new page and the rows that were already
            // shown, so the view does not jump to the top.
            recyclerView.scrollToPosition(avObjects.size() + 1);
          } else {
            recyclerView.scrollToPosition(avObjects.size());
          }
          // When this page brings the row count up to commentCount, refresh is disabled and the
          // post is added as the first row.
          shouldMakePullRefreshAvailable();
        }
        swipeRefreshLayout.setRefreshing(false);
      }

      @Override
      public void onError(Throwable e) {
        // Stops the refresh indicator so the user can pull again after a failure.
        swipeRefreshLayout.setRefreshing(false);
      }

      @Override
      public void onComplete() {

      }
    });
  }

  private boolean isComment(AVObject object) {
    // Posts carry a commentCount field and comments do not, so any object without it, including a
    // new empty AVObject, counts as a comment.
    return object.get("commentCount") == null;
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    checkText();
  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  // 文本做了改变
  private void checkText() {
    // The 140-character limit counts the raw text including spaces and newlines, while enabling
    // requires non-empty trimmed text; 150 characters give x = -10 and the label "超出:10".
    int x = 140 - replyEditText.getText().toString().length();
    if (getTrimedContent().length() > 0 && x >= 0) {
      replyBtn.setEnabled(true);
      replyBtn.setTextColor(0xFFFF9300);
      replyBtn.setText("回复");
    } else {
      replyBtn.setEnabled(false);
      replyBtn.setTextColor(0xFFAAAAAA);
      replyBtn.setText("回复");
      if (x < 0) {
        replyBtn.setText("超出:" + Math.abs(x));
      }
    }
  }

  private String getTrimedContent() {
    String content = replyEditText.getText().toString();
    // Newlines become spaces before trimming, so "  hi\n" is sent as "hi" and a text of only
    // newlines counts as empty.
    return content.replace('\n', ' ').trim(); // 不允许回车
  }

  private void sendComment(String content) {
    AVObject comment = new AVObject("Comment");
    AVUser currentUser = AVUser.getCurrentUser();
    AVUser toUser = new AVUser();
    // Both a post and a comment carry userId, userName, userGender, userAvatarUrl and content, so
    // either can be the reply target.
    String toUserId = objectToReply.getString("userId");
    toUser.setObjectId(toUserId);
    // 内容
    comment.put("content", content);

    // 评论者信息
    comment.put("userId", currentUser.getObjectId());
    comment.put("userAvatarUrl", currentUser.getString("avatarUrl"));
    comment.put("userName", currentUser.getString("nickname"));
    comment.put("userGender", currentUser.getInt("gender"));
    // A fresh random UUID is stored with every comment sent.
    comment.put("localUUID", UUID.randomUUID());

    // 评论post信息
    comment.put("post", post);
    comment.put("postId", post.getObjectId());

    // 被评论者信息
    comment.put("toUser", toUser);
    comment.put("toUserId", toUserId);
    comment.put("toUserName", objectToReply.getString("userName"));
    comment.put("toUserGender", objectToReply.getInt("userGender"));
    comment.put("toUserAvatarUrl", objectToReply.getString("userAvatarUrl"));
    comment.put("replyContent", objectToReply.getString("content")); // 被评论的正文
    // The lists are not updated here; comments enter them only through the queries and live-query
    // events.
    comment.saveInBackground().subscribe(new Observer<AVObject>() {
      public void onSubscribe(Disposable disposable) {
      }

      public void onNext(AVObject avObject) {
      }

      public void onError(Throwable throwable) {
        // the reply comes back into the input, which the send had cleared
        replyEditText.setText(content);
        Toast.makeText(CommentActivity.this, "评论失败，请重试", Toast.LENGTH_SHORT).show();
      }

      public void onComplete() {
      }
    });
  }

  /**
   * Dims the activity to 70% opacity and shows the report/cancel sheet at the bottom; dismissing
   * it restores full opacity.
   */
  public void showPopupWindow(Activity conText) {
    popupWindow = new PopupWindow(mPopupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));// 要为popupWindow设置一个背景才有效
    //设置popupWindow显示的位置，参数依次是参照View，对齐方式，x轴的偏移量，y轴的偏移量
    popupWindow.showAtLocation(conText.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    // 设置动画
    popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
    // 设置不为焦点
    popupWindow.setFocusable(false);
    // 刷新状态
    popupWindow.update();

    // Captured as final so the dismiss listener can restore the same window's alpha.
    final Window window = getWindow();
    WindowManager.LayoutParams wl = window.getAttributes();
    wl.alpha = 0.7f;
    window.setAttributes(wl);
    popupWindow.showAtLocation(mPopupView, Gravity.BOTTOM, 0, 50);
    popupWindow.setFocusable(true);
    popupWindow.setOutsideTouchable(true);
    // 弹窗消失时恢复透明度
    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.alpha = 1f;
        window.setAttributes(wl);
      }
    });

    // A touch that reaches the popup's root view dismisses it; returning false does not consume
    // the event.
    mPopupView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        popupWindow.dismiss();
        return false;
      }
    });
  }

  private void startNewMessageActivity(AVObject conv) {
    List<AVObject> conversations = new ArrayList<>();
    Intent intent = new Intent(CommentActivity.this, MessageActivity.class);
    // The conversation travels to the chat screen as its serialized string.
    intent.putExtra("serializedConv", conv.toString());
    startActivity(intent);
    overridePendingTransition(R.anim.enter, R.anim.leave);
  }
  /**
   * Linear search by the "convId" field; returns null when no conversation matches.
   */
  private AVObject findConvByConvId(List<AVObject> convs, String convId){
    for (AVObject conv : convs) {
      if (conv.getString("convId").equals(convId)) {
        return conv;
      }
    }
    return null;
  }

  /**
   * Puts the lexically smaller id first, so both users derive the same conversation id: ids "b1"
   * and "a2" give "a2b1" in either order.
   */
  private String generateConvId( String currentUserObjectId, String toUserObjectId){
    if (currentUserObjectId.compareTo(toUserObjectId) > 0) {
      return toUserObjectId + currentUserObjectId;
    } else {
      return currentUserObjectId + toUserObjectId;
    }
  }

  /**
   * The live query uses the same filter as the loads, so it reports new matching comments and ones
   * that stop matching, for example by being marked dead.
   */
  private void initCommentQueries() {
    commentQuery = new AVQuery("Comment");
    commentQuery.whereGreaterThan("id", 0);
    commentQuery.whereEqualTo("postId", post.getObjectId());
    commentQuery.whereEqualTo("isDead", false);
    commentQuery.whereNotEqualTo("content", "");
    commentQuery.orderByDescending("createdAt");
    commentLiveQuery = AVLiveQuery.initWithQuery(commentQuery);
    commentLiveQuery.setEventHandler(new AVLiveQueryEventHandler() {
      @Override
      public void onObjectCreated(AVObject avObject) {
        // Advancing the cursor keeps the next onResume catch-up from refetching this comment.
        commentLastUpdate = avObject.getCreatedAt(); // 更新commentLastUpdate
        addComment(avObject);
      }

      @Override
      public void onObjectLeave(AVObject avObject, List<String> updateKeyList) {
        super.onObjectLeave(avObject, updateKeyList);
        Log.d(TAG, "on comment ObjectLeave: ");
        deleteComment(avObject);
      }
    });
  }

  /**
   * Loads the 50 newest comments, records the newest createdAt (or the post's when there are none)
   * as the catch-up cursor, reverses them to oldest-first and only then creates the adapter.
   */
  private void initComments(AVObject post) {
    AVQuery commentQuery = new AVQuery("Comment");
    commentQuery.whereNotEqualTo("content", "");
    commentQuery.whereEqualTo("postId", post.getObjectId());
    commentQuery.whereEqualTo("isDead", false);
    commentQuery.orderByDescending("createdAt");
    commentQuery.limit(50);
    Observable<List<AVObject>> commentQueryObservable = commentQuery.findInBackground();
    commentQueryObservable.subscribe(new Observer<List<AVObject>>() {

      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onNext(List<AVObject> comments) {
        if (!comments.isEmpty()) {
          commentLastUpdate = comments.get(0).getCreatedAt(); // 时间是逆序, 最新的在最前面
        } else {
          commentLastUpdate = post.getCreatedAt(); // 没有评论时以post的创建时间为准
        }
        // reverse
        Collections.reverse(comments);
        // adapter
        mComments.clear();
        mComments.addAll(comments);
        setUpAdapter();
        // 显示加载更多
        shouldMakePullRefreshAvailable();
        scrollToBottom();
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
   * Fetches up to 200 comments created strictly after commentLastUpdate, newest first, so the
   * first result becomes the new cursor.
   */
  private void queryCommentFromeLastUpdate() {
    AVQuery commentQuery = new AVQuery("Comment");
    commentQuery.whereGreaterThan("id", 0);
    commentQuery.whereNotEqualTo("content", "");
    commentQuery.whereEqualTo("postId", post.getObjectId());
    commentQuery.whereEqualTo("isDead", false);
    commentQuery.whereGreaterThan("createdAt", commentLastUpdate);
    commentQuery.orderByDescending("createdAt");
    commentQuery.limit(200);
    Observable<List<AVObject>> commentQueryObservable = commentQuery.findInBackground();
    commentQueryObservable.subscribe(new Observer<List<AVObject>>() {

      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onNext(List<AVObject> comments) {
        if (!comments.isEmpty()) {
          commentLastUpdate = comments.get(0).getCreatedAt(); // 时间是逆序, 最新的在最前面
          updateCommentsWithUpdate(comments);
        }
      }

      @Override
      public void onError(Throwable e) {

      }

      @Override
      public void onComplete() {

      }
    });
  }

  private void updateCommentsWithUpdate(List<AVObject> comments) {
    // Reversed so comments are appended oldest first; addComment skips any already delivered by
    // the live query.
    Collections.reverse(comments);
    for (AVObject comment : comments) {
      addComment(comment);
    }
    scrollToBottom();
  }

  private void yoBtnClickHandler() {
    // The comment keeps its author's AVUser id; the chat is with that user's Shun_User.
    AVUser author = new AVUser();
    // The selected row's userId is used as the id of the comment author's AVUser.
    author.setObjectId(mComments.get(currentSelectPos).getString("userId"));
    UserService.getInstance().getUserWithLCUser(author, new Observer<AVObject>() {
      @Override
      public void onSubscribe(Disposable d) {
      }

      @Override
      public void onNext(final AVObject shunUser) {
        // Both lookups must succeed before the chat opens; it is opened with the current user's
        // and the author's object ids, and failures are ignored.
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
          @Override
          public void onSubscribe(Disposable d) {
          }

          @Override
          public void onNext(AVObject self) {
            MineFragment.openChat(CommentActivity.this, self.getObjectId(), shunUser.getObjectId());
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
}
