/*
 * Screen for renaming a group. It reads the group from the "group" serializable extra and prefills
 * the field with its current name. A text watcher enables Finish only when the trimmed text
 * differs from that name and is at most 15 characters. On Finish the text goes through
 * U.replaceBlank and then to GroupService.setGroupName with the group's object id, and the screen
 * closes when the service emits.
 */
package com.prirolor.quehua.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.leancloud.AVObject;

import com.prirolor.quehua.BaseAppCompatActivity;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.GroupModel;
import com.prirolor.quehua.a_service.GroupService;
import com.prirolor.quehua.utils.U;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/*
 * 修改群名称界面
 * */
public class SettingGroupNameActivity extends BaseAppCompatActivity implements TextWatcher {
    private View navBack;
    private TextView navTitle;
    private Button finishBtn;
    private EditText nameEditText;
    private GroupModel mGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_name_edit);

        // The group must be passed in the intent; its name and object id are used below.
        mGroup = (GroupModel) getIntent().getSerializableExtra("group");

        navBack = findViewById(R.id.edit_name_nav_backview);
        navTitle = (TextView) findViewById(R.id.edit_name_nav_title);
        finishBtn = (Button) findViewById(R.id.edit_name_finish_btn);
        nameEditText = (EditText) findViewById(R.id.edit_name_edit_text);

        finishBtn.setEnabled(false);        // 初始化的时候 禁用完成按钮

        // The watcher is added before setText, so the prefill itself runs onTextChanged and is
        // compared with the current name.
        nameEditText.addTextChangedListener(this);

        nameEditText.setText(mGroup.getName());

        nameEditText.requestFocus();        // 进入页面 输入框获取焦点

        // Puts the cursor after the prefilled text.
        nameEditText.setSelection(nameEditText.getText().length());        // 光标在最后面

        navTitle.setText("更改群名称");

        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingGroupNameActivity.this.finish();
                SettingGroupNameActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEditText.getText().toString();

                // The name is passed through U.replaceBlank before it is sent, so what is saved
                // can differ from what the watcher checked.
                name = U.replaceBlank(name);

                GroupService.getInstance().setGroupName(name, mGroup.getObjectId(), new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(AVObject avObject) {
                        // The screen closes only when the service emits a result.
                        SettingGroupNameActivity.this.finish();
                        SettingGroupNameActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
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
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String name = nameEditText.getText().toString();
        // Only the typed text is trimmed; if it then equals the stored name, there is nothing to
        // save.
        if (name.trim().equals(mGroup.getName())) {
            finishBtn.setEnabled(false);
        } else {
            finishBtn.setEnabled(true);
        }

        // Checked after the equality test, so it overrides it; the count uses the untrimmed text.
        // For example, 16 characters disables Finish and shows the toast again on each further
        // edit.
        if (name.length() > 15) {
            finishBtn.setEnabled(false);
            Toast.makeText(this, "名字最长15个字", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
