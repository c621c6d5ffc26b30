/*
 * Shows the signed-in user's own page as a list and routes its taps. onCreateView inflates the
 * layout, wires the settings button and starts an async load of the current user into
 * mCurrentUser. Each onResume loads the user again into mUser and replaces the adapter,
 * registering this fragment as its click listener. Follow and chat taps read mCurrentUser, so they
 * do nothing until the first load has delivered. openChat is static and needs only an Activity, so
 * it can be called without this fragment.
 */
package com.prirolor.quehua.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVObject;

import com.prirolor.quehua.ImageShower;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.ChatConversationModel;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.ChatService;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.others.RelationActivity;
import com.prirolor.quehua.yo.MessageActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class MineFragment extends Fragment implements MineAdapter.MineClickListener{
  private final static String TAG="===MineFragment";
  private View view;
  private ImageView settingImage;
  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;
  private MineAdapter adapter;
  /**
   * User the adapter is built from; replaced on each resume by initAdapter.
   */
  private UserModel mUser;
  /**
   * Set by getCurrentUser on each onCreateView; null until that call delivers, which the follow
   * and chat handlers check.
   */
  private UserModel mCurrentUser;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView: ");
    // The inflated layout is kept in a field, so a later onCreateView reuses it rather than
    // inflating anew; the button and list are still looked up and wired on each call.
    if (view == null) {
      view = inflater.inflate(R.layout.fg_mine, container, false);
    }
    setupSettingButton();
    getCurrentUser();
    recyclerView = view.findViewById(R.id.mine_recycler);
    // The layout manager is set here but the adapter only once initAdapter's load delivers, so the
    // list stays empty until then.
    layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume: ==========");
    // Runs on every resume, so the page is rebuilt from a new getCurrentShunUser call each time it
    // comes back into view.
    initAdapter();
  }

  private void setupSettingButton() {
    settingImage = view.findViewById(R.id.mine_setting);
    settingImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.enter,R.anim.leave);
      }
    });
  }

  public void initAdapter() {
    /**
     * 当前登录的user
     */
    UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
      @Override
      public void onSubscribe(Disposable d) {
      }

      @Override
      public void onNext(AVObject avObject) {
        mUser = new UserModel(avObject);
        // Each delivery replaces the adapter, so the previous one and its listener are dropped.
        adapter = new MineAdapter(mUser, true);
        recyclerView.setAdapter(adapter);
        adapter.setmOnItemClickLister(MineFragment.this);
      }

      @Override
      public void onError(Throwable e) {

      }

      @Override
      public void onComplete() {

      }
    });
  }

  private void getCurrentUser(){
    UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onNext(AVObject avObject) {
        mCurrentUser = new UserModel(avObject);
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
  public void onAvatarClick(View view, String currentUserAvatarUrl) {
    Intent intent=new Intent(getActivity(), ImageShower.class);
    intent.putExtra("imageUrl",currentUserAvatarUrl);
    // Started through the root view's context; the image URL is sent under the key imageUrl.
    MineFragment.this.view.getContext().startActivity(intent);
  }

  @Override
  public void onFolloweeClick(View view,UserModel mUser) {
    // Ignored until getCurrentUser has delivered, since the self check below needs the signed-in
    // id.
    if(mCurrentUser==null){
      return;
    }
    // Uses the tapped page's user from the parameter, which shadows the field; isFollower is
    // always sent as false from this handler.
    String viewUserId=mUser.getObjectId();
    Intent intent=new Intent(getActivity(), RelationActivity.class);
    intent.putExtra("userId",viewUserId);
    String currentUserId=mCurrentUser.getObjectId();
    // Example: when both ids match, isSelfWatching is put as true; otherwise that extra is absent
    // rather than false.
    if(currentUserId.equals(viewUserId)) {
      intent.putExtra("isSelfWatching",true);
    }
    /**
     * 获取粉丝标志
     */
    intent.putExtra("isFollower",false);
    MineFragment.this.view.getContext().startActivity(intent);
  }

  @Override
  public void onFollowerClick(View view, UserModel mUser) {
    Log.d(TAG, "onFollowerClick: ");
  }

  @Override
  public void onEditButtonClick(View view, UserModel mUser) {
    Intent intent = new Intent(getActivity(), EditAboutMeActivity.class);
    // Sends the user that the page shows, reloaded on each resume.
    intent.putExtra("user", mUser);
    startActivity(intent);
    getActivity().overridePendingTransition(R.anim.enter,R.anim.leave);
  }

  @Override
  public void onHiButtonClick(View view, UserModel mUser) {
    // Compares against the field loaded in initAdapter, not the parameter. Taps are ignored until
    // getCurrentUser has delivered, as follow taps are.
    if(mCurrentUser==null){
      return;
    }
    // Example: when both ids are equal, the centered toast shows and no conversation is requested.
    String selfId=mCurrentUser.getObjectId();
    String userId=this.mUser.getObjectId();
    if(selfId.equals(userId)){
      makeToast("不能和自己聊天");
      return;
    }
    // getActivity() is handed to the static helper, which keeps it for the async callback.
    openChat(getActivity(), selfId, userId);
  }

  /**
   * Opens MessageActivity with the objectId of the two users' conversation. If the call fails,
   * nothing is shown. Other users' pages and the comments' Yo button open chats here too.
   */
  public static void openChat(final Activity activity, String selfId, String userId) {
    // Only the returned conversation's objectId is forwarded, under the key convId.
    ChatService.getInstance().getOrCreateConversation(selfId, userId, new Observer<ChatConversationModel>() {
      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onNext(ChatConversationModel chatConversationModel) {
        Intent intent = new Intent(activity, MessageActivity.class);
        intent.putExtra("convId", chatConversationModel.getObjectId());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.enter, R.anim.leave);
      }

      @Override
      public void onError(Throwable e) {

      }

      @Override
      public void onComplete() {

      }
    });
  }

  private void makeToast(String text) {
    Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
    // Centers the short toast on screen instead of the default position.
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }
}
