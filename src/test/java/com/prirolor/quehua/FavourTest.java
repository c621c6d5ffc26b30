/*
 * Drives the books tab of MainActivity under Robolectric for a user who already likes one book. It
 * checks the first rows and their like icons, then likes the first book with a message through the
 * tab's popup. It then reads the server by REST to confirm two likes and one reading record whose
 * updatedAt moves past its createdAt. Last, it resets PoiService and UserService, lets
 * getOrCreateBookRecord fail while the server is unreachable, and checks that the next call
 * answers the same record.
 */
package com.prirolor.quehua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirolor.quehua.a_data_model.BookRecordModel;
import com.prirolor.quehua.a_service.PoiService;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.favour.FavourFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The books tab, liking a book with a message, and the reading record.
 */
public class FavourTest extends AppTestBase {

    /**
     * Compares the drawable resource the like image was created from, read through Robolectric's
     * shadow, so like_button and like_button_normal tell a liked row from one not liked.
     */
    private static int likeIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.favour_like_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likesABookWithAMessageAndKeepsTheReadingRecord() throws Exception {
        // The earlier like is written by REST as a Shun_Poi row, so the list must already show it:
        // the test expects row 1 liked and row 0 not.
        JSONObject me = signInProfiled("读者", 0);
        JSONObject earlierLike = new JSONObject();
        earlierLike.put("user", pointer("Shun_User", me.getString("objectId")));
        earlierLike.put("book", pointer("Shun_Book", "5f1a00000000000000000032"));
        earlierLike.put("comment", "好书一本推荐给大家");
        create("Shun_Poi", earlierLike);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabbar_shun_layout).performClick();
        settle();
        // Keeps the last FavourFragment the manager holds; if there is none, books stays null and
        // the next line fails.
        FavourFragment books = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            books = fragment instanceof FavourFragment ? (FavourFragment) fragment : books;
        }
        RecyclerView list = books.getView().findViewById(R.id.favour_recycler);
        // At least three books are needed for rows 0 and 1; the exact count is not checked.
        waitFor("the books", () -> list.getAdapter().getItemCount() >= 3);
        assertEquals("活着", text(row(list, 0), R.id.favour_book_name));
        assertEquals("余华", text(row(list, 0), R.id.favour_book_author));
        assertEquals(R.drawable.like_button_normal, likeIcon(row(list, 0)));
        assertEquals(R.drawable.like_button, likeIcon(row(list, 1)));

        row(list, 0).performClick();
        EditText message = findInPopup(books, R.id.balloon_favour_edit_text);
        Button confirm = findInPopup(books, R.id.balloon_favour_confirm_button);
        // A leading space with a trailing newline leaves the button disabled, while "hello!"
        // enables it.
        message.setText(" hello\n");
        assertFalse(confirm.isEnabled());
        message.setText("hello!");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // row() lays the list out again on each poll, so the icon is read from the rebound row.
        waitFor("the like", () -> likeIcon(row(list, 0)) == R.drawable.like_button);

        JSONObject where = new JSONObject();
        where.put("user", pointer("Shun_User", me.getString("objectId")));
        JSONArray likes = find("Shun_Poi", where).getJSONArray("results");
        // The like made through the popup plus the one created above.
        assertEquals(2, likes.size());
        JSONArray records = find("Shun_BookRecord", where).getJSONArray("results");
        assertEquals(1, records.size());
        JSONObject record = records.getJSONObject(0);
        // record is the first read; polling stops once a later write has moved updatedAt away from
        // its createdAt.
        waitFor("the last-read update", () -> !find("Shun_BookRecord", where).getJSONArray("results").getJSONObject(0)
                .getString("updatedAt").equals(record.getString("createdAt")));

        // a failed user lookup answers the record's waiters, so the next call looks again
        PoiService.getInstance().reset();
        UserService.getInstance().reset();
        Throwable[] failed = {null};
        // The wait stays inside the block, so the error arrives while the server is still off; the
        // finally in whileUnreachable then turns it back on.
        whileUnreachable(() -> {
            PoiService.getInstance().getOrCreateBookRecord(new SimpleObserver<BookRecordModel>() {
                @Override
                public void onError(Throwable e) {
                    failed[0] = e;
                }
            });
            waitFor("the failure", () -> failed[0] != null);
        });
        String[] found = {null};
        PoiService.getInstance().getOrCreateBookRecord(new SimpleObserver<BookRecordModel>() {
            @Override
            public void onNext(BookRecordModel model) {
                found[0] = model.getObjectId();
            }
        });
        waitFor("the record", () -> found[0] != null);
        // An equal objectId shows the second call found the existing record instead of creating
        // another.
        assertEquals(record.getString("objectId"), found[0]);
    }

    /**
     * Reads FavourFragment's private popup field by reflection and finds the view inside it; the
     * cast to T is unchecked, so a wrong type fails at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T findInPopup(FavourFragment books, int id) {
        try {
            java.lang.reflect.Field popup = FavourFragment.class.getDeclaredField("popup");
            popup.setAccessible(true);
            return ((razerdp.basepopup.BasePopupWindow) popup.get(books)).findViewById(id);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
