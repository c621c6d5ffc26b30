/*
 * Covers the profile screens: my page in MainActivity's me tab, another user's UserActivity, the
 * profile editors and the settings. It also covers the block list, the follower and followee
 * lists, feedback, and the about and agreement screens. Test data is made on the server through
 * the base class's create and rest, and the results are read back with get and find. A click that
 * should open a screen is checked with next, which takes the intent the activity started. The test
 * then often opens that same intent with open to carry on in the new screen.
 */
package com.prirolor.quehua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVUser;

import com.alibaba.fastjson.JSONObject;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.me.AboutActivity;
import com.prirolor.quehua.me.AgreementActivity;
import com.prirolor.quehua.me.AvatarEditActivity;
import com.prirolor.quehua.me.EditAboutMeActivity;
import com.prirolor.quehua.me.FeedBackActivity;
import com.prirolor.quehua.me.GenderEditActivity;
import com.prirolor.quehua.me.MineFragment;
import com.prirolor.quehua.me.NameEditActivity;
import com.prirolor.quehua.me.ProfilerActivity;
import com.prirolor.quehua.me.SettingActivity;
import com.prirolor.quehua.me.UserActivity;
import com.prirolor.quehua.others.BlockListActivity;
import com.prirolor.quehua.others.RelationActivity;
import com.prirolor.quehua.yo.MessageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My page, another user's page, editing the profile, settings, blocked users,
 * relations, feedback and the about and agreement texts.
 */
public class MeTest extends AppTestBase {

    /**
     * Builds the activity with the given intent and runs it through setup, so its views are ready.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Takes the next intent the activity started and fails unless it targets expected. Each
     * started intent is consumed, so a second call returns the one after it.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Loads the user model through UserService's cache lookup and waits until the observer has
     * stored a model in the one-slot array. Only the first onNext is needed, and later ones
     * overwrite the slot.
     */
    private static UserModel userModel(String shunUserId) {
        UserModel[] user = {null};
        com.prirolor.quehua.a_service.UserService.getInstance().getUserUsingCache(shunUserId, new SimpleObserver<UserModel>() {
            @Override
            public void onNext(UserModel model) {
                user[0] = model;
            }
        });
        waitFor("the user", () -> user[0] != null);
        return user[0];
    }

    /**
     * Gives the user an uploaded avatar file, so the sized avatar URLs exist.
     */
    private static String giveAvatarFile(String shunUserId) {
        // The metaData holds width 300 and height 200. The avatar URL checked in the my-page test
        // crops to 200x200, the smaller of these two sides.
        JSONObject file = new JSONObject();
        file.put("name", "avatar.png");
        file.put("url", serverUrl + "files/avatar.png");
        file.put("mime_type", "image/png");
        JSONObject size = new JSONObject();
        size.put("width", 300);
        size.put("height", 200);
        file.put("metaData", size);
        // The file row is created first, so its objectId can be linked from the user's avatarFile
        // pointer.
        String fileId = create("_File", file);
        JSONObject avatar = new JSONObject();
        avatar.put("avatarFile", pointer("_File", fileId));
        rest("PUT", "1.1/classes/Shun_User/" + shunUserId, avatar);
        // Returns the plain file URL, on which the tests expect the sized suffixes to be appended.
        return file.getString("url");
    }

    @Test
    public void myPageShowsMeEditsAboutMeAndOpensSettings() throws Exception {
        JSONObject me = signInProfiled("自己", 0);
        String avatarUrl = giveAvatarFile(me.getString("objectId"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.tabbar_me_layout).performClick();
        settle();
        MineFragment mine = null;
        // The loop keeps the last MineFragment the fragment manager lists, and it stays null if
        // there is none.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            mine = fragment instanceof MineFragment ? (MineFragment) fragment : mine;
        }
        RecyclerView rows = mine.getView().findViewById(R.id.mine_recycler);
        // The rows are filled after an asynchronous load, so the adapter is waited for. Row 0
        // holds the name, gender and avatar, row 1 the about-me text and edit button, and row 2
        // the hi button.
        waitFor("my rows", () -> rows.getAdapter() != null);
        assertEquals("自己", text(row(rows, 0), R.id.mine_name));
        // With no aboutMe saved, row 1 shows this fixed placeholder instead.
        assertEquals("ta还没说什么", text(row(rows, 1), R.id.mine_about_me_text_view));
        // Gender 0, as given in signInProfiled, is drawn with the girl1 drawable.
        assertEquals(R.drawable.girl1, shadowOf(((ImageView) row(rows, 0).findViewById(R.id.mine_gender_image)).getDrawable()).getCreatedFromResId());

        row(rows, 0).findViewById(R.id.mine_avatar).performClick();
        // Tapping the avatar opens ImageShower with the file URL plus the orient, crop and
        // thumbnail suffix.
        assertEquals(avatarUrl + "?imageMogr2/auto-orient/gravity/Center/crop/200x200/thumbnail/800x800",
                next(main, ImageShower.class).getStringExtra("imageUrl"));
        row(rows, 2).findViewById(R.id.mine_hi_button).performClick();
        // On my own page the hi button only shows a toast and opens no chat.
        assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());

        row(rows, 1).findViewById(R.id.mine_edit_button).performClick();
        EditAboutMeActivity edit = open(EditAboutMeActivity.class, next(main, EditAboutMeActivity.class));
        // The finish button stays disabled until something is typed.
        assertTrue(!edit.findViewById(R.id.edit_name_finish_btn).isEnabled());
        ((EditText) edit.findViewById(R.id.edit_name_edit_text)).setText("喜欢散步");
        edit.findViewById(R.id.edit_name_finish_btn).performClick();
        // The saved text is read back from the server row, not from the screen.
        waitFor("the saved about-me", () -> "喜欢散步".equals(get("Shun_User", me.getString("objectId")).getString("aboutMe")));
        waitFor("closing", edit::isFinishing);
        // back on my page, the editor opens with the saved text
        controller.pause().resume();
        waitFor("the saved about-me shown", () -> "喜欢散步".equals(text(row(rows, 1), R.id.mine_about_me_text_view)));
        row(rows, 1).findViewById(R.id.mine_edit_button).performClick();
        EditAboutMeActivity again = open(EditAboutMeActivity.class, next(main, EditAboutMeActivity.class));
        assertEquals("喜欢散步", ((EditText) again.findViewById(R.id.edit_name_edit_text)).getText().toString());

        mine.getView().findViewById(R.id.mine_setting).performClick();
        next(main, SettingActivity.class);
    }

    @Test
    public void anotherUsersPageSaysHiAndBlocks() throws Exception {
        String other = newShunUser("邻居", 0);
        JSONObject about = new JSONObject();
        about.put("aboutMe", "住在隔壁");
        rest("PUT", "1.1/classes/Shun_User/" + other, about);
        JSONObject me = signInProfiled("访客", 1);
        loadCurrentUser();
        UserActivity page = open(UserActivity.class, new Intent().putExtra("user", userModel(other)));
        RecyclerView rows = page.findViewById(R.id.user_recycler);
        assertEquals("邻居", text(row(rows, 0), R.id.mine_name));
        assertEquals("住在隔壁", text(row(rows, 1), R.id.mine_about_me_text_view));
        // The edit button is hidden on someone else's page.
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.mine_edit_button).getVisibility());

        row(rows, 2).findViewById(R.id.mine_hi_button).performClick();
        Intent[] chat = {null};
        // The chat opens only after the conversation is found or made on the server. The condition
        // stores the intent it sees, because reading it again would consume the next one.
        waitFor("the chat", () -> (chat[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals(MessageActivity.class.getName(), chat[0].getComponent().getClassName());
        JSONObject conversation = get("Shun_ChatConversation", chat[0].getStringExtra("convId"));
        // The user who says hi is stored as user1, and the page's owner as user2.
        assertEquals(me.getString("objectId"), conversation.getJSONObject("user1").getString("objectId"));
        assertEquals(other, conversation.getJSONObject("user2").getString("objectId"));
        settle();
        // Once everything has settled, no second screen has been started by the single tap.
        assertNull(shadowOf(page).getNextStartedActivity());

        page.findViewById(R.id.user_block_button).performClick();
        JSONObject where = new JSONObject();
        where.put("user", pointer("Shun_User", me.getString("objectId")));
        // The block is written asynchronously, and exactly one Shun_Block row for me is expected.
        waitFor("the block", () -> find("Shun_Block", where).getJSONArray("results").size() == 1);
        assertEquals(other, find("Shun_Block", where).getJSONArray("results").getJSONObject(0)
                .getJSONObject("blockedUser").getString("objectId"));
    }

    @Test
    public void profileEditsNameGenderAndAvatar() throws Exception {
        JSONObject me = signInProfiled("旧名", 1);
        loadCurrentUser();
        ProfilerActivity profile = open(ProfilerActivity.class, new Intent());
        RecyclerView rows = profile.findViewById(R.id.profiler_recycler);
        waitFor("the rows", () -> rows.getAdapter() != null);
        assertEquals("旧名", text(row(rows, 1), R.id.tta_right_text));

        row(rows, 1).performClick();
        NameEditActivity name = open(NameEditActivity.class, next(profile, NameEditActivity.class));
        EditText nameText = name.findViewById(R.id.edit_name_edit_text);
        // Sixteen characters is too long, so the finish button stays off.
        nameText.setText("一二三四五六七八九十一二三四五六");
        assertTrue(!name.findViewById(R.id.edit_name_finish_btn).isEnabled());
        nameText.setText("新 名");
        name.findViewById(R.id.edit_name_finish_btn).performClick();
        // The space in the typed name is dropped before saving, and the name is stored as nickname
        // on the _User row, not on Shun_User.
        waitFor("the new name", () -> "新名".equals(get("_User", AVUser.getCurrentUser().getObjectId()).getString("nickname")));

        row(rows, 2).performClick();
        GenderEditActivity gender = open(GenderEditActivity.class, next(profile, GenderEditActivity.class));
        gender.findViewById(R.id.girl_gender_container).performClick();
        gender.findViewById(R.id.edit_gender_finish_btn).performClick();
        // Picking the girl option stores gender 0 on the Shun_User row.
        waitFor("the new gender", () -> get("Shun_User", me.getString("objectId")).getIntValue("gender") == 0);
        // A freshly opened ProfilerActivity shows the new gender's label in row 2.
        ProfilerActivity reopened = open(ProfilerActivity.class, new Intent());
        RecyclerView newRows = reopened.findViewById(R.id.profiler_recycler);
        waitFor("女 shown", () -> newRows.getAdapter() != null && "女".equals(text(row(newRows, 2), R.id.tta_right_text)));

        // The first ProfilerActivity's rows are still used for the avatar row.
        row(rows, 0).performClick();
        AvatarEditActivity avatar = open(AvatarEditActivity.class, next(profile, AvatarEditActivity.class));
        picture("new-avatar.png");
        avatar.findViewById(R.id.avatar_edit_pick_button).performClick();
        pickPictures("new-avatar.png");
        // The upload is finished once avatarFile is set, and avatarUrl then points to a .png under
        // the test server's files path.
        waitFor("the new avatar", () -> get("Shun_User", me.getString("objectId")).getJSONObject("avatarFile") != null);
        String url = get("Shun_User", me.getString("objectId")).getString("avatarUrl");
        assertTrue(url.startsWith(serverUrl + "files/") && url.endsWith(".png"));
        // The download uses a thumbnail query on the new URL. Its first bytes are checked last,
        // where bytes 1 to 3 of any PNG file read PNG in ASCII.
        byte[] uploaded = download(url + "?imageMogr2/thumbnail/200x200");
        // the simpler profile screen shows what the signed-in user carries
        com.prirolor.quehua.me.Profile simple = open(com.prirolor.quehua.me.Profile.class, new Intent());
        // This screen still shows the name and gender from sign-in, not the edits made above.
        assertEquals("旧名", ((TextView) simple.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("男", ((TextView) simple.findViewById(R.id.profile_gender)).getText().toString());
        simple.findViewById(R.id.profile_avatar_container).performClick();
        next(simple, AvatarEditActivity.class);
        simple.findViewById(R.id.profile_name_container).performClick();
        NameEditActivity naming = open(NameEditActivity.class, next(simple, NameEditActivity.class));
        // The name editor opened from here starts with the same sign-in name.
        assertEquals("旧名", ((EditText) naming.findViewById(R.id.edit_name_edit_text)).getText().toString());
        assertEquals("PNG", new String(uploaded, 1, 3, java.nio.charset.StandardCharsets.US_ASCII));
    }

    @Test
    public void settingsOpenTheirScreensAndLogOut() throws Exception {
        signInProfiled("设置者", 0);
        SettingActivity settings = open(SettingActivity.class, new Intent());
        settings.findViewById(R.id.me_info_container).performClick();
        next(settings, ProfilerActivity.class);
        settings.findViewById(R.id.about_container).performClick();
        next(settings, AboutActivity.class);
        settings.findViewById(R.id.feedback_container).performClick();
        next(settings, FeedBackActivity.class);
        settings.findViewById(R.id.agreement_container).performClick();
        next(settings, AgreementActivity.class);
        assertEquals("设置者", ((TextView) settings.findViewById(R.id.me_name)).getText().toString());

        settings.findViewById(R.id.quit_container).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cancelling the confirm dialog keeps the user signed in, and the second tap then
        // confirms.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertNotNull(AVUser.getCurrentUser());
        settings.findViewById(R.id.quit_container).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(AVUser.getCurrentUser());
        // the screens of the old account close: none is there to come back to
        assertTrue((next(settings, CheckLoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void blockListUnblocksAndOpensProfiles() throws Exception {
        String first = newShunUser("黑一", 1);
        String second = newShunUser("黑二", 0);
        JSONObject me = signInProfiled("拉黑者", 1);
        loadCurrentUser();
        for (String blocked : new String[]{first, second}) {
            JSONObject block = new JSONObject();
            block.put("user", pointer("Shun_User", me.getString("objectId")));
            block.put("blockedUser", pointer("Shun_User", blocked));
            create("Shun_Block", block);
            // The pause keeps the two blocks' creation times apart. The list puts the newest
            // first, so row 0 is the second user.
            Thread.sleep(5);
        }
        BlockListActivity list = open(BlockListActivity.class, new Intent());
        RecyclerView rows = list.findViewById(R.id.block_list_recycler);
        waitFor("the blocked users", () -> rows.getAdapter().getItemCount() == 2);
        assertEquals("黑二", text(row(rows, 0), R.id.blocked_user_name));
        row(rows, 1).findViewById(R.id.blocked_user_avatar).performClick();
        // The blocked user's avatar opens UserActivity with that user's model as the user extra.
        assertEquals("黑一", ((UserModel) next(list, UserActivity.class).getSerializableExtra("user")).nickname);
        // both unblocked before the first reply arrives
        View secondRemove = row(rows, 1).findViewById(R.id.blocked_user_action_button);
        // The second row's button was taken before the first click, so the second tap still hits
        // that row's view after the first row is removed.
        row(rows, 0).findViewById(R.id.blocked_user_action_button).performClick();
        secondRemove.performClick();
        waitFor("the unblocks", () -> rows.getAdapter().getItemCount() == 0);
        JSONObject where = new JSONObject();
        where.put("user", pointer("Shun_User", me.getString("objectId")));
        // Both rows are gone on the server too, not only from the list.
        assertEquals(0, find("Shun_Block", where).getJSONArray("results").size());
    }

    @Test
    public void relationsListFollowersAndFollowees() throws Exception {
        String star = newShunUser("明星", 0);
        String fan = newShunUser("粉丝", 1);
        String idol = newShunUser("偶像", 0);
        JSONObject follower = new JSONObject();
        follower.put("user", pointer("Shun_User", star));
        follower.put("follower", pointer("Shun_User", fan));
        create("Shun_Follower", follower);
        JSONObject followee = new JSONObject();
        followee.put("user", pointer("Shun_User", star));
        followee.put("followee", pointer("Shun_User", idol));
        // star has one follower and one followee. The two rows go to separate classes, which lets
        // each list be checked alone.
        create("Shun_Followee", followee);
        signInProfiled("旁观", 1);

        // isFollower true lists the Shun_Followee entries under the followee title, and false
        // lists the Shun_Follower entries.
        RelationActivity followees = open(RelationActivity.class, new Intent().putExtra("userId", star).putExtra("isFollower", true));
        assertEquals("Ta的关注", ((TextView) followees.findViewById(R.id.relation_nav_title)).getText().toString());
        RecyclerView rows = followees.findViewById(R.id.relation_recycler);
        waitFor("the followees", () -> rows.getAdapter().getItemCount() == 1);
        assertEquals("偶像", text(row(rows, 0), R.id.relation_user_name));

        RelationActivity followers = open(RelationActivity.class, new Intent().putExtra("userId", star).putExtra("isFollower", false));
        RecyclerView others = followers.findViewById(R.id.relation_recycler);
        waitFor("the followers", () -> others.getAdapter().getItemCount() == 1);
        assertEquals("粉丝", text(row(others, 0), R.id.relation_user_name));
    }

    @Test
    public void feedbackIsSent() throws Exception {
        JSONObject me = signInProfiled("反馈者", 1);
        FeedBackActivity feedback = open(FeedBackActivity.class, new Intent());
        ((EditText) feedback.findViewById(R.id.feedback_edit_text)).setText("希望增加夜间模式");
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        // The activity finishes once the feedback is saved.
        waitFor("the feedback", feedback::isFinishing);
        JSONObject where = new JSONObject();
        where.put("content", "希望增加夜间模式");
        // The feedback row is found by its text. It is expected to carry a pointer to me and the
        // app version 1.0.0.
        JSONObject sent = find("Shun_FeedBack", where).getJSONArray("results").getJSONObject(0);
        assertEquals(me.getString("objectId"), sent.getJSONObject("user").getString("objectId"));
        assertEquals("1.0.0", sent.getString("appVersion"));
    }

    @Test
    public void aboutAndAgreementTexts() {
        AboutActivity about = open(AboutActivity.class, new Intent());
        // The about text is the app name followed by version 1.0.0.
        assertEquals("却话 1.0.0", ((TextView) about.findViewById(R.id.text_content)).getText().toString());
        AgreementActivity agreement = open(AgreementActivity.class, new Intent());
        // Without the isPrivacy extra, AgreementActivity shows the user agreement. With it, the
        // screen shows the privacy title and the privacy_text string.
        assertEquals("用户协议", ((TextView) agreement.findViewById(R.id.text_title)).getText().toString());
        AgreementActivity privacy = open(AgreementActivity.class, new Intent().putExtra("isPrivacy", true));
        assertEquals("隐私政策", ((TextView) privacy.findViewById(R.id.text_title)).getText().toString());
        assertEquals(privacy.getString(R.string.privacy_text), ((TextView) privacy.findViewById(R.id.text_content)).getText().toString());
        privacy.findViewById(R.id.text_back_view).performClick();
        // The back view finishes the activity straight away, with no wait.
        assertTrue(privacy.isFinishing());
    }
}
