/*
 * Shows the signed-in user's avatar, gender icon and nickname at the top of the "me" tab, and
 * routes taps on its rows to the profile, about, feedback and agreement screens. The user data
 * comes from AVUser.getCurrentUser(), read when the view is created and again in every onResume,
 * so changes made on other screens appear when the user comes back. The quit row opens a
 * confirmation AlertView whose callbacks arrive at this fragment through its OnItemClickListener
 * and OnDismissListener methods. Confirming logs out and restarts at the login check screen.
 */
package com.prirolor.quehua.me;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.leancloud.AVUser;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnDismissListener;
import com.bigkoo.alertview.OnItemClickListener;
import com.prirolor.quehua.CheckLoginActivity;
import com.prirolor.quehua.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

public class MeFragment extends Fragment implements OnItemClickListener, OnDismissListener {
    /**
     * Root view kept across onCreateView calls, so the layout is inflated only once per fragment
     * instance.
     */
    private View view;

    private RelativeLayout meContainer;

    private ImageView avatar;
    private ImageView gender;
    private TextView name;
    private RelativeLayout aboutContainer;
    private RelativeLayout feedBackContainer;
    private RelativeLayout agreementContainer;
    private LinearLayout quitContainer;

    private AVUser currentUser;

    private AlertView mAlertView;

    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Avatars are cached in memory and on disk and drawn as a circle with a white border of width
     * 5.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
            .build();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment's view is recreated, the earlier root is reused and only the lookups
        // below run again.
        if (view == null) {
            view = inflater.inflate(R.layout.fg_me, container, false);
        }

        meContainer = (RelativeLayout) view.findViewById(R.id.me_info_container);
        avatar = view.findViewById(R.id.me_avatar);
        gender = view.findViewById(R.id.me_gender);
        name = view.findViewById(R.id.me_name);
        aboutContainer = (RelativeLayout) view.findViewById(R.id.about_container);
        feedBackContainer = (RelativeLayout) view.findViewById(R.id.feedback_container);
        agreementContainer = (RelativeLayout) view.findViewById(R.id.agreement_container);
        quitContainer = (LinearLayout) view.findViewById(R.id.quit_container);

        // Built on each onCreateView with this fragment as both the item-click and dismiss
        // listener, so onItemClick below receives the dialog's button taps.
        mAlertView = new AlertView("瞬Yo", "确认退出使用？", "取消", new String[]{"确定"}, null, getContext(), AlertView.Style.Alert, this).setCancelable(true).setOnDismissListener(this);

        // 当前的用户
        currentUser = AVUser.getCurrentUser();
        // A signed-in user is needed here, since its fields are read at once; the avatar URL comes
        // from its "avatarUrl" field.
        imageLoader.displayImage(currentUser.getString("avatarUrl"), avatar, options);
        // 性别
        if(currentUser.getInt("gender") == 0) {
            // Gender 0 shows the girl icon; any other value shows the boy icon.
            gender.setImageResource(R.drawable.girl);
        } else {
            gender.setImageResource(R.drawable.boy);
        }
        name.setText(currentUser.getString("nickname"));

        meContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toProfileIntent = new Intent(getActivity(), ProfilerActivity.class);
                startActivity(toProfileIntent);
                // Every row opens its screen with the same enter/leave animation pair.
                getActivity().overridePendingTransition(R.anim.enter, R.anim.leave);
            }
        });

        aboutContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toAboutIntent = new Intent(getActivity(), AboutActivity.class);
                startActivity(toAboutIntent);
                getActivity().overridePendingTransition(R.anim.enter, R.anim.leave);
            }
        });

        feedBackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toFeedbackIntent = new Intent(getActivity(), FeedBackActivity.class);
                startActivity(toFeedbackIntent);
                getActivity().overridePendingTransition(R.anim.enter, R.anim.leave);
            }
        });

        agreementContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toAgreementIntent = new Intent(getActivity(), AgreementActivity.class);
                startActivity(toAgreementIntent);
                getActivity().overridePendingTransition(R.anim.enter, R.anim.leave);
            }
        });

        quitContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertView.show();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the header refresh from onCreateView so edits made on the profile screen show up
        // on return.
        currentUser = AVUser.getCurrentUser();
        imageLoader.displayImage(currentUser.getString("avatarUrl"), avatar, options);
        // 性别
        if(currentUser.getInt("gender") == 0) {
            gender.setImageResource(R.drawable.girl);
        } else {
            gender.setImageResource(R.drawable.boy);
        }
        name.setText(currentUser.getString("nickname"));
    }

    /**
    * 点击对话框控处理
    * @param o 当前对象
    * @param position 点击按钮的位置
    */
    @Override
    public void onItemClick(Object o, int position) {
        // Only events from the quit dialog are handled here.
        if (o == mAlertView) {
            // A position of -1 leaves the user signed in; any other position logs out and then
            // starts CheckLoginActivity in a cleared task, so Back cannot return to this tab.
            if (position != -1) {
                //退出当前用户
                AVUser.logOut();

                // 跳转到登录/注册界面; the screens of the old account close with it
                startActivity(new Intent(getActivity(), CheckLoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }

    }

    @Override
    public void onDismiss(Object o) {

    }
}
