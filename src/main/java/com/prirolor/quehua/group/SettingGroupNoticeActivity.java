/*
 * Screen for editing a group's notice, reusing the rename layout and ids. It reads the group from
 * the "group" extra, prefills the field with the current notice and enables Finish only when the
 * trimmed text differs from it. On Finish the text goes through U.replaceBlank and then to
 * GroupService.setGroupNotice with the group's object id, and the screen closes when the service
 * emits. Unlike the rename screen, no length limit is checked.
 */
package com.prirolor.quehua.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.leancloud.AVObject;

import com.prirolor.quehua.BaseAppCompatActivity;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.GroupModel;
import com.prirolor.quehua.a_service.GroupService;
import com.prirolor.quehua.utils.U;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/*
* 群公告编辑界面
* */
public class SettingGroupNoticeActivity extends BaseAppCompatActivity implements TextWatcher {
    private View navBack;
    private TextView navTitle;
    private Button finishBtn;
    private EditText nameEditText;

    private GroupModel mGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_name_edit);

        // The group must be passed in the intent; its notice and object id are used below.
        mGroup = (GroupModel) getIntent().getSerializableExtra("group");

        navBack = findViewById(R.id.edit_name_nav_backview);
        navTitle = (TextView) findViewById(R.id.edit_name_nav_title);
        finishBtn = (Button) findViewById(R.id.edit_name_finish_btn);
        nameEditText = (EditText) findViewById(R.id.edit_name_edit_text);

        finishBtn.setEnabled(false);        // 初始化的时候 禁用完成按钮

        // Added before the prefill, so setText also runs the change check once.
        nameEditText.addTextChangedListener(this);

        nameEditText.setText(mGroup.getNotice());

        nameEditText.requestFocus();        // 进入页面 输入框获取焦点

        // Puts the cursor at the end of the existing notice.
        nameEditText.setSelection(nameEditText.getText().length());        // 光标在最后面

        navTitle.setText("更改群公告");

        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingGroupNoticeActivity.this.finish();
                SettingGroupNoticeActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String notice = nameEditText.getText().toString();

                // The notice is passed through U.replaceBlank before it is sent.
                notice = U.replaceBlank(notice);

                GroupService.getInstance().setGroupNotice(notice, mGroup.getObjectId(), new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(AVObject avObject) {
                        // Closing only when the service emits keeps the screen open otherwise.
                        SettingGroupNoticeActivity.this.finish();
                        SettingGroupNoticeActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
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
        String notice = nameEditText.getText().toString();
        // The trimmed text is compared with the stored notice; a match means no change, so Finish
        // stays off.
        if (notice.trim().equals(mGroup.getNotice())) {
            finishBtn.setEnabled(false);
        } else {
            finishBtn.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
