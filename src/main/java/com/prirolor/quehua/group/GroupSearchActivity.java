/*
 * Lets the user find a group by join code and then join it. The search button is enabled only
 * while the code field has text. Pressing it calls GroupService.searchGroup; the observer keeps
 * the last emitted object in result, and onComplete either fills the result panel with the group's
 * name and owner or shows a not-found toast. The join button, enabled after a search finds a
 * group, sends that group's object id to joinGroup with role 3 and closes the screen when the call
 * emits. result is the state shared by the search callbacks and the join click.
 */
package com.prirolor.quehua.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.leancloud.AVObject;

import com.prirolor.quehua.BaseAppCompatActivity;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.GroupModel;
import com.prirolor.quehua.a_service.GroupService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class GroupSearchActivity extends BaseAppCompatActivity implements TextWatcher {
    private static final String TAG = "===GroupSearchActivity";
    private EditText joinCodeText;
    private Button   searchButton;
    private View navBack;

    private LinearLayout resultContainer;
    private TextView groupNameTextView;
    private TextView groupOwnerTextView;
    private Button   joinButton;

    /**
     * The group found by the last search; onSubscribe clears it at the start of every search, so
     * an empty or failed search leaves it null.
     */
    AVObject result = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.acitvity_group_search);

        // The back arrow closes the screen with the same slide animation used after a successful
        // join.
        navBack = findViewById(R.id.group_search_nav_backview);

        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupSearchActivity.this.finish();
                GroupSearchActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        joinCodeText = (EditText)findViewById(R.id.group_search_edit_text);
        joinCodeText.addTextChangedListener(this);

        searchButton = (Button)findViewById(R.id.group_search_button);

        resultContainer = (LinearLayout)findViewById(R.id.search_result_container);
        groupNameTextView = (TextView)findViewById(R.id.seach_result_group_name);
        groupOwnerTextView = (TextView)findViewById(R.id.seach_result_group_owner);

        joinButton = (Button)findViewById(R.id.join_button);

        // Search stays off until text is typed (onTextChanged), and join stays off until a search
        // finds a group.
        joinButton.setEnabled(false);        // 初始化加入按钮是不点亮的
        searchButton.setEnabled(false);     // 同上
        searchButton.setPadding(0, 0, 0, 0);
        joinButton.setPadding(0, 0, 0, 0);
        // The result panel stays hidden until a search completes with a group.
        resultContainer.setVisibility(View.GONE);


        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is read when the button is pressed, not kept from the text watcher.
                String joinCode = joinCodeText.getText().toString();

                GroupService.getInstance().searchGroup(joinCode, new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.d(TAG, "onSubscribe: ");

                        // Clearing here stops a group from an earlier search from being joined
                        // after this search.
                        result = null;
                    }

                    @Override
                    public void onNext(AVObject avObject) {
                        Log.d(TAG, "onNext: ");
                        // If the service emits more than once, the last object wins.
                        result = avObject;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // By the Observer contract onComplete does not follow an error, so the
                        // cleared result's panel is hidden here.
                        Log.d(TAG, "onError: ");
                        resultContainer.setVisibility(View.GONE);
                        makeToast("查找失败，请重试");
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete: ");
                        // Completing without any onNext means no group matched the code.
                        if (result == null) {
                            resultContainer.setVisibility(View.GONE);
                            makeToast("没有找到该群组");
                        } else {
                            resultContainer.setVisibility(View.VISIBLE);
                            // Wraps the raw object so the name and owner can be read through the
                            // model.
                            GroupModel group = new GroupModel(result);
                            groupNameTextView.setText("群组名称:" + group.getName());
                            groupOwnerTextView.setText("群主:" + group.ownerName);

                            joinButton.setEnabled(true);        // 找到群组后加入按钮点亮
                        }
                    }
                });
            }
        });

        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The join button stays enabled after a later search that finds nothing, so result
                // is checked here.
                if (result == null) {
                    return;
                }
                // Rebuilt from result at click time, so it joins the group from the latest
                // successful search.
                GroupModel group = new GroupModel(result);
                // 加入的role默认第三级
                GroupService.getInstance().joinGroup(group.getObjectId(), 3, new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(AVObject avObject) {
                        // The screen closes only on success. Errors leave it open with a message.
                        makeToast("加入群组");
                        GroupSearchActivity.this.finish();
                        GroupSearchActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    }

                    @Override
                    public void onError(Throwable e) {
                        makeToast("加入失败，请重试");
                    }

                    @Override
                    public void onComplete() {

                    }
                });

            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field, not s; any non-empty text, even spaces, enables search.
        String joinCode = joinCodeText.getText().toString();
        if (joinCode.length() > 0) {
            Log.d(TAG, "onTextChanged: ");
            searchButton.setEnabled(true);
        } else {
            searchButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Short toast placed in the centre of the screen.
     */
    private void makeToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
