/*
 * Lets the signed-in user write a short text post and save it as a LeanCloud "Post" object
 * carrying the user's id, avatar, nickname and gender. Each text edit runs checkText, which
 * updates the 140-character counter. It enables the send button only for non-blank text within the
 * limit, and only while the quota in postLeftCount is above zero. That quota is fetched again from
 * a cloud function on every resume. A successful save returns "ifSendPost" true to the caller,
 * finishes, and sends a local MAIN_SELECT broadcast; cancel returns false under the same key.
 */
package com.prirolor.quehua.add;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.leancloud.AVCloud;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.R;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AddActivity extends AppCompatActivity implements TextWatcher {

    private TextView cancelText;
    private EditText contentEditText;
    private Button addBtn;
    private TextView countText;
    private LocalBroadcastManager localBroadcastManager;

    private TextView leftCountText;
    /**
     * Posts still allowed. It starts at 5 so typing can enable the button before the quota reply
     * arrives; getPostLeftCount then overwrites it.
     */
    private int postLeftCount = 5;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.activity_add);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        cancelText = (TextView)findViewById(R.id.add_cancel);
        addBtn = (Button)findViewById(R.id.add_btn);
        countText =(TextView)findViewById(R.id.add_count);
        contentEditText = (EditText)findViewById(R.id.add_edit_content);
        leftCountText = (TextView)findViewById(R.id.post_left_count_text);
        contentEditText.addTextChangedListener(this);

        // The quota label stays hidden until the cloud reply reports fewer than 3 posts left.
        leftCountText.setVisibility(View.INVISIBLE);
        // Disabled until checkText sees acceptable text.
        addBtn.setEnabled(false);
        
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AVObject post = new AVObject("Post");
                AVUser user = AVUser.getCurrentUser();
                post.put("user", user);
                post.put("userId", user.getObjectId());
                post.put("userAvatarUrl", user.getString("avatarUrl"));
                post.put("userName", user.getString("nickname"));
                post.put("userGender", user.getInt("gender"));
                // Saves the trimmed text, with newlines turned into spaces, not the raw editor
                // contents.
                post.put("content", getTrimedContent());
                // A new random UUID on every save; the button waits for this one's reply.
                post.put("localUUID", UUID.randomUUID());
                // Turned off while the save is pending so a second tap cannot start another save;
                // onError turns it back on, while success closes the screen instead.
                addBtn.setEnabled(false);
                post.saveInBackground().subscribe(new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(AVObject avObject) {
                        // 传递出去的 key，都用这个，统一一下
                        Intent intent = new Intent();
                        // The launching screen receives "ifSendPost" in the result; cancel sets it
                        // to false under the same key.
                        intent.putExtra("ifSendPost", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        // finish() does not stop this method, so the broadcast is still sent after
                        // the screen is told to close.
                        sendSelectShunPageBroadCast();
                    }

                    @Override
                    public void onError(Throwable e) {
                        addBtn.setEnabled(true);
                        Toast.makeText(AddActivity.this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("ifSendPost", false);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    // 发送本地广播，通知主页面切换
    private void sendSelectShunPageBroadCast() {
        // Delivered only to receivers registered in this app process for this action string.
        Intent intent = new Intent("com.prirolor.quehua.MAIN_SELECT");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Refreshes the quota each time the screen comes to the foreground, not only when it first
        // opens.
        getPostLeftCount();
    }

    private void checkText() {
        // The counter uses the raw length, spaces and newlines included, while the enable check
        // below uses trimmed text. 150 characters give -10 and a red count; 5 spaces give 135, but
        // the button stays off because the trimmed text is empty.
        int countNum = 140 - this.contentEditText.getText().toString().length(); // 字符本身的数目
        countText.setText(String.valueOf(countNum));
        if (countNum < 0) {
            countText.setTextColor(Color.parseColor("#DC143C"));
        } else {
            countText.setTextColor(Color.parseColor("#121212"));
        }
        // All three must hold: some non-blank text, at most 140 characters, and at least one post
        // left.
        if (getTrimedContent().length() > 0 && countNum >= 0 && postLeftCount > 0) {
            addBtn.setEnabled(true);
        } else {
            addBtn.setEnabled(false);
        }
    }

    private String getTrimedContent() {
        String content =contentEditText.getText().toString();
        // Newlines become spaces before trimming, so "\nhi\nthere\n" yields "hi there".
        content = content.replace('\n', ' ');
        content = content.trim();
        return content;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Runs on every edit, including ones made by code, so the counter and button follow each
        // change.
        checkText();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private void getPostLeftCount() {
        AVUser currentUser = AVUser.getCurrentUser();
        String userId = currentUser.getObjectId();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("userId", userId);
        // Asks a cloud function how many posts this user has already sent; the reply's string form
        // is parsed as an integer.
        AVCloud.callFunctionInBackground("howManyPostSendTimeLeft",parameters).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(Object o) {
                String sendTime = o.toString();
                // A reply of 3 gives 5 - 3 = 2 left, which shows the label with 2; a reply of 5
                // gives 0 and disables the button.
                postLeftCount = 5 - Integer.parseInt(sendTime);
                if (postLeftCount < 3) {
                    leftCountText.setVisibility(View.VISIBLE);
                    leftCountText.setText("今天可以发送" + (postLeftCount) + "条瞬");
                } else {
                    leftCountText.setVisibility(View.INVISIBLE);
                }
                // This only ever disables. A positive count does not turn the button back on here;
                // that is left to checkText on the next edit.
                if (postLeftCount < 1) {
                    addBtn.setEnabled(false);
                }
            }

            // On failure postLeftCount keeps its previous value.
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });


    }


}
