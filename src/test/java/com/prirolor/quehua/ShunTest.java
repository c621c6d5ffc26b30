/*
 * Exercises the post, comment, report and image viewer screens against the test server. Rows are
 * seeded through the base class's REST helpers. Full objects are fetched and serialized into
 * intent extras to open CommentActivity and ReportActivity, and each step waits with waitFor for
 * asynchronous loads and saves. Failure paths run inside whileUnreachable, after which the tests
 * check that the screen recovers once the server answers. The pinch helper synthesizes a
 * two-finger gesture for the image viewer.
 */
package com.prirolor.quehua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.alibaba.fastjson.JSONObject;
import com.prirolor.quehua.add.AddActivity;
import com.prirolor.quehua.others.BlockListActivity;
import com.prirolor.quehua.shun.CommentActivity;
import com.prirolor.quehua.shun.CommentAdapter;
import com.prirolor.quehua.yo.MessageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * Posting a shun, its comments, reporting, and the image viewer.
 */
public class ShunTest extends AppTestBase {

    /**
     * Fetches a pointer-only object in the background and polls until createdAt is filled, which
     * happens once the server's fields have arrived. Its toString is what the activities receive
     * as a serialized object.
     */
    private static AVObject fetched(String className, String objectId) {
        AVObject object = AVObject.createWithoutData(className, objectId);
        object.fetchInBackground().subscribe(new SimpleObserver<AVObject>());
        waitFor("the " + className, () -> object.getCreatedAt() != null);
        return object;
    }

    /**
     * Posts and comments store the linked AVUser's objectId as userId, so this reads that id from
     * the Shun_User row's lcUser pointer.
     */
    private static String lcUserOf(String shunUserId) {
        return get("Shun_User", shunUserId).getJSONObject("lcUser").getString("objectId");
    }

    /**
     * Creates a Comment row holding a pointer to the post and its plain id, the author's AVUser id
     * and name, the text, and the AVUser id it replies to. Returns the new objectId.
     */
    private static String comment(String postId, String authorLcId, String authorName, String content, String toUserId) {
        JSONObject comment = new JSONObject();
        comment.put("post", pointer("Post", postId));
        comment.put("postId", postId);
        comment.put("userId", authorLcId);
        comment.put("userName", authorName);
        comment.put("content", content);
        comment.put("toUserId", toUserId);
        return create("Comment", comment);
    }

    /**
     * Three posts already made by this user leave "今天可以发送2条瞬", which puts the daily allowance at
     * five.
     */
    @Test
    public void postsAShunWithinTheDailyAllowance() throws Exception {
        JSONObject me = signInProfiled("发帖人", 0);
        for (int i = 0; i < 3; i++) {
            JSONObject post = new JSONObject();
            post.put("userId", AVUser.getCurrentUser().getObjectId());
            post.put("content", "早先的瞬" + i);
            create("Post", post);
        }
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        TextView left = add.findViewById(R.id.post_left_count_text);
        waitFor("the allowance", () -> left.getVisibility() == View.VISIBLE);
        assertEquals("今天可以发送2条瞬", left.getText().toString());
        EditText content = add.findViewById(R.id.add_edit_content);
        Button send = add.findViewById(R.id.add_btn);
        // 141 copies of one character put the counter at -1, so the limit is 140 and a longer text
        // disables sending.
        content.setText(new String(new char[141]).replace('\0', '字'));
        assertEquals("-1", ((TextView) add.findViewById(R.id.add_count)).getText().toString());
        assertFalse(send.isEnabled());
        // Leading blanks and the trailing newline are trimmed before saving, which is why the
        // query below finds the post by "新的一天" alone.
        content.setText("  新的一天\n");
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor("posting", add::isFinishing);
        JSONObject where = new JSONObject();
        where.put("content", "新的一天");
        JSONObject post = find("Post", where).getJSONArray("results").getJSONObject(0);
        // The post copies the author's name, gender and avatar from the profile, and the
        // activity's result intent carries ifSendPost as true.
        assertEquals("发帖人", post.getString("userName"));
        assertEquals(0, post.getIntValue("userGender"));
        assertTrue(shadowOf(add).getResultIntent().getBooleanExtra("ifSendPost", false));
        assertEquals(me.getString("avatarUrl"), post.getString("userAvatarUrl"));
    }

    @Test
    public void commentsPageFilterReplyLiveReportAndYo() throws Exception {
        String author = newShunUser("作者", 0);
        String authorLc = lcUserOf(author);
        JSONObject me = signInProfiled("评论者", 1);
        loadCurrentUser();
        String myLc = AVUser.getCurrentUser().getObjectId();
        JSONObject postFields = new JSONObject();
        postFields.put("userId", authorLc);
        postFields.put("userName", "作者");
        postFields.put("userGender", 0);
        postFields.put("content", "今天天气真好");
        String postId = create("Post", postFields);
        // a removed comment, the oldest, is left out of every page; the post counts the 52 others
        JSONObject removed = new JSONObject();
        removed.put("isDead", true);
        rest("PUT", "1.1/classes/Comment/" + comment(postId, authorLc, "作者", "已删除", authorLc), removed);
        // The short sleep gives the removed comment an earlier creation time than every comment
        // created after it.
        Thread.sleep(5);
        for (int i = 0; i < 51; i++) {
            comment(postId, authorLc, "作者", "楼" + i, authorLc);
        }
        comment(postId, authorLc, "作者", "回复你", myLc);
        JSONObject count = new JSONObject();
        count.put("commentCount", 52);
        rest("PUT", "1.1/classes/Post/" + postId, count);
        String post = fetched("Post", postId).toString();

        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("serializedPost", post)).setup().get();
        assertEquals("作者发表的瞬", ((TextView) comments.findViewById(R.id.comment_nav_title)).getText().toString());
        RecyclerView list = comments.findViewById(R.id.comment_recycler);
        // The first page holds the newest 50 of the 52 live comments, oldest first, so it starts
        // at 楼2.
        waitFor("the newest comments", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 50);
        assertEquals("楼2", text(row(list, 0), R.id.comment_content));
        SwipeRefreshLayout swipe = comments.findViewById(R.id.swipelayout);
        // A failed older page only has to stop the spinner; the pull after it, with the server
        // back, loads 楼0 and 楼1.
        whileUnreachable(() -> {
            pullDown(swipe);
            waitFor("a failed page to stop the spinner", () -> !swipe.isRefreshing());
        });
        pullDown(swipe);
        // the older two, and the post itself on top once every comment is there
        waitFor("the older page", () -> list.getAdapter().getItemCount() == 53);
        // Once all 52 comments are loaded, the post itself fills row 0, which moves 楼0 to row 1.
        assertEquals("今天天气真好", text(row(list, 0), R.id.comment_content));
        assertEquals("楼0", text(row(list, 1), R.id.comment_content));

        // The reply button toggles a filter to comments addressed to the reader, here only 回复你; a
        // second tap restores all 53 rows.
        comments.findViewById(R.id.comment_reply_btn).performClick();
        waitFor("the replies to me", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("回复你", text(row(list, 0), R.id.comment_content));
        comments.findViewById(R.id.comment_reply_btn).performClick();
        assertEquals(53, list.getAdapter().getItemCount());

        ((EditText) comments.findViewById(R.id.rpl_edit_text)).setText("写得好\n");
        // The trailing newline is trimmed, and the reply goes to the post's author with
        // toUserGender taken from the post's userGender. Once saved, the thread holds 54 rows.
        comments.findViewById(R.id.reply_btn).performClick();
        JSONObject mine = new JSONObject();
        mine.put("userId", myLc);
        waitFor("my comment", () -> find("Comment", mine).getJSONArray("results").size() == 1);
        JSONObject sent = find("Comment", mine).getJSONArray("results").getJSONObject(0);
        assertEquals("写得好", sent.getString("content"));
        assertEquals(authorLc, sent.getString("toUserId"));
        assertEquals("评论者", sent.getString("userName"));
        assertEquals(Integer.valueOf(0), sent.getInteger("toUserGender"));
        // a reply that can't be saved comes back into the input
        EditText input = comments.findViewById(R.id.rpl_edit_text);
        whileUnreachable(() -> {
            input.setText("没发出去");
            comments.findViewById(R.id.reply_btn).performClick();
            waitFor("the failure", () -> "评论失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals("没发出去", input.getText().toString());

        // a comment on another post stays out of this thread
        JSONObject otherPost = new JSONObject();
        otherPost.put("content", "别的瞬");
        String otherPostId = create("Post", otherPost);
        // Both comments are made while the screen listens. The one on this post lands as the last
        // row, 54, and settle gives any stray update time to arrive before the count is checked
        // again.
        changeAndWaitFor("a live comment", () -> list.getAdapter().getItemCount() >= 55, () -> {
            comment(otherPostId, authorLc, "作者", "别处的评论", authorLc);
            comment(postId, authorLc, "作者", "新来的评论", authorLc);
        });
        assertEquals("新来的评论", text(row(list, 54), R.id.comment_content));
        settle();
        assertEquals(55, list.getAdapter().getItemCount());

        // Row 1 is 楼0. A long press opens a popup whose button, reusing the picture-selector id,
        // starts ReportActivity with the comment serialized and the type "comment".
        row(list, 1).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.picture_selector_pick_picture_btn).performClick();
        Intent report = shadowOf(comments).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("comment", report.getStringExtra("type"));
        assertEquals("楼0", AVObject.parseAVObject(report.getStringExtra("object")).getString("content"));

        // The yo button opens MessageActivity for a conversation stored with the reader as user1
        // and the comment's author as user2.
        row(list, 1).findViewById(R.id.comment_yo_btn).performClick();
        Intent[] chat = {null};
        waitFor("the chat", () -> (chat[0] = shadowOf(comments).getNextStartedActivity()) != null);
        assertEquals(MessageActivity.class.getName(), chat[0].getComponent().getClassName());
        JSONObject conversation = get("Shun_ChatConversation", chat[0].getStringExtra("convId"));
        assertEquals(author, conversation.getJSONObject("user2").getString("objectId"));
        assertEquals(me.getString("objectId"), conversation.getJSONObject("user1").getString("objectId"));

        // a post that counts comments of which none is left: pulling down finds nothing older
        postFields.put("commentCount", 2);
        // The new post reuses the earlier fields, so it has the same author, but it counts 2
        // comments while none exist.
        CommentActivity empty = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("serializedPost", fetched("Post", create("Post", postFields)).toString())).setup().get();
        settle();
        SwipeRefreshLayout emptySwipe = empty.findViewById(R.id.swipelayout);
        pullDown(emptySwipe);
        // With nothing older to find, the spinner is already stopped right after the pull.
        assertFalse(emptySwipe.isRefreshing());
        // with no list the adapter shows its one placeholder row
        assertEquals(CommentAdapter.TYPE_NONE, new CommentAdapter(null).getItemViewType(0));
    }

    /**
     * Submit stays disabled until a reason is chosen. Reasons are exclusive, so picking the ad
     * reason after "others" hides the others mark, while blocking is a separate toggle.
     */
    @Test
    public void reportRecordsTheChosenReasonAndBlock() throws Exception {
        String author = newShunUser("被举报", 0);
        signInProfiled("举报人", 1);
        JSONObject postFields = new JSONObject();
        postFields.put("userId", lcUserOf(author));
        postFields.put("content", "广告内容");
        String postId = create("Post", postFields);
        String commentId = comment(postId, lcUserOf(author), "被举报", "加我微信", lcUserOf(author));
        Intent intent = new Intent().putExtra("object", fetched("Comment", commentId).toString()).putExtra("type", "comment");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        Button submit = report.findViewById(R.id.report_submit_btn);
        assertFalse(submit.isEnabled());
        report.findViewById(R.id.report_others_container).performClick();
        report.findViewById(R.id.report_ad_container).performClick();
        assertTrue(submit.isEnabled());
        assertEquals(View.VISIBLE, report.findViewById(R.id.report_ad_image).getVisibility());
        assertEquals(View.INVISIBLE, report.findViewById(R.id.report_others_image).getVisibility());
        report.findViewById(R.id.report_block_container).performClick();
        assertEquals(View.VISIBLE, report.findViewById(R.id.report_block_image).getVisibility());
        // a failed save says so and lets the user submit again
        whileUnreachable(() -> {
            submit.performClick();
            // The button is disabled while the save is pending; the failure re-enables it and
            // keeps the screen open.
            assertFalse(submit.isEnabled());
            waitFor("the failure", () -> "举报失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertTrue(submit.isEnabled());
        assertFalse(report.isFinishing());
        submit.performClick();
        // With blocking on, the success toast says the author is blocked.
        waitFor("the thanks", () -> "该用户已拉黑，不会收到来自他的Yo".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject where = new JSONObject();
        where.put("postOrCommentId", commentId);
        waitFor("the report", () -> find("Report", where).getJSONArray("results").size() == 1);
        JSONObject saved = find("Report", where).getJSONArray("results").getJSONObject(0);
        // The ad reason is stored as type 0 with its label and a comment as contentType 0. The
        // reported user is stored by AVUser id, with the comment's text copied.
        assertEquals(0, saved.getIntValue("reportType"));
        assertEquals("垃圾广告", saved.getString("reportTypeContent"));
        assertEquals(0, saved.getIntValue("contentType"));
        assertTrue(saved.getBooleanValue("ifBlockUser"));
        assertEquals(lcUserOf(author), saved.getString("userIdBeReported"));
        assertEquals("加我微信", saved.getString("content"));
        // the author is blocked: the block list shows them
        loadCurrentUser();
        BlockListActivity blocked = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        RecyclerView rows = blocked.findViewById(R.id.block_list_recycler);
        // The block list shows the author by name once it loads.
        waitFor("the blocked author", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        assertEquals("被举报", text(row(rows, 0), R.id.blocked_user_name));
    }

    /**
     * Uploads the picture to the test server with a raw HTTP PUT so the viewer can load it by URL.
     * It then checks that a pinch zooms without closing, a tap closes, and a burning image counts
     * down from 5 and closes.
     */
    @Test
    public void imageViewerZoomsClosesAndBurns() throws Exception {
        java.io.File png = picture("shown.png");
        HttpURLConnection upload = (HttpURLConnection) new URL(serverUrl + "files/shown.png").openConnection();
        upload.setRequestMethod("PUT");
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(java.nio.file.Files.readAllBytes(png.toPath()));
        }
        assertEquals(200, upload.getResponseCode());

        ImageShower plain = Robolectric.buildActivity(ImageShower.class,
                new Intent().putExtra("imageUrl", serverUrl + "files/shown.png")).setup().get();
        ImageView image = plain.findViewById(R.id.image_of_image_shower);
        waitFor("the image", () -> image.getDrawable() != null);
        // Laying the view out at 400×400 gives it a size whose middle, at 200 and 200, is where
        // the pinch and the tap land.
        image.layout(0, 0, 400, 400);
        Matrix before = new Matrix(image.getImageMatrix());
        pinch(image, 100, 300);
        shadowOf(Looper.getMainLooper()).idle();
        // A changed image matrix shows that the pinch zoomed the image.
        assertFalse(before.equals(image.getImageMatrix()));
        assertFalse("a pinch leaves the viewer open", plain.isFinishing());
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one spot make a tap, which finishes the viewer once the
        // main looper has run.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(plain.isFinishing());

        ImageShower burning = Robolectric.buildActivity(ImageShower.class, new Intent()
                .putExtra("imageUrl", serverUrl + "files/shown.png").putExtra("isDestroyable", true)).setup().get();
        TextView countDown = burning.findViewById(R.id.count_down_text);
        waitFor("the countdown", () -> countDown.getText().length() > 0);
        assertEquals("5", countDown.getText().toString());
        // Advancing the main looper clock by six seconds runs the five-second countdown past its
        // end, which finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(burning.isFinishing());
    }

    /**
     * Two fingers moving apart from distance `from` to `to` across the middle of the view, then lifted.
     */
    private static void pinch(View view, float from, float to) {
        // The first finger goes down alone at the left. Step 0 adds the second finger as pointer
        // index 1, and steps 1 to 5 move both so their gap changes linearly: from 100 to 300, step
        // 2 gives a half gap of 90, with fingers at x 110 and 290.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200 - from / 2, 200, 0));
        for (int step = 0; step <= 5; step++) {
            float half = (from + (to - from) * step / 5) / 2;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 200 - half;
            at[0].y = 200;
            at[1].x = 200 + half;
            at[1].y = 200;
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // This obtain overload takes pointer count 2, the ids and coordinates, then meta and
            // button state 0, x and y precision 1, and zero for device, edge flags, source and
            // flags.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            // After the last step the second finger lifts, and then the first lifts at its final
            // position, 200 - to / 2.
            if (step == 5) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_POINTER_UP
                        | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, 200 - to / 2, 200, 0));
    }
}
