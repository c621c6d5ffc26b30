/*
 * Lists the signed-in user's avatar, name and gender as three rows and opens the matching edit
 * screen for a tapped row. Each onResume fetches the user from the server, stores it in mUser and
 * installs a new ProfilerAdapter with this activity as its listener. Row positions 0, 1 and 2 map
 * to the avatar, name and gender screens, each passed mUser under "user".
 */
package com.prirolor.quehua.me;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVObject;

import com.githang.statusbar.StatusBarCompat;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.UserService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ProfilerActivity extends AppCompatActivity implements ProfilerAdapter.onItemClickLister{
  private final static String TAG = "===ProfilerActivity";
  private UserModel mUser;
  private View navBack;
  private LinearLayoutManager layoutManager;
  private ProfilerAdapter adapter;
  private RecyclerView recyclerView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so it applies when the window is created.
    setTheme(R.style.AppTheme_NoActionBar);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profiler);
    StatusBarCompat.setStatusBarColor(ProfilerActivity.this, Color.WHITE);
    navBack = findViewById(R.id.profiler_back_view);
    navBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
      }
    });
    recyclerView = findViewById(R.id.profiler_recycler);
    // Created here but attached only after a successful fetch, together with the adapter, so the
    // list shows nothing until then.
    layoutManager = new LinearLayoutManager(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshUserInfo();
  }

  @Override
  public void onItemClick(View view, int position) {
    // Positions must match ProfilerAdapter's row order; any other position is ignored.
    switch (position) {
      case 0: {
        gotoAvatarSetting();
        break;
      }
      case 1: {
        gotoNameSetting();
        break;
      }
      case 2: {
        gotoGenderSetting();
        break;
      }
    }
  }

  private void gotoAvatarSetting() {
    Intent intent = new Intent(this, AvatarEditActivity.class);
    // Rows exist only after a successful fetch, so mUser is already set when a tap arrives here.
    intent.putExtra("user", mUser);
    startActivity(intent);
    overridePendingTransition(R.anim.enter, R.anim.leave);
  }

  private void gotoNameSetting() {
    Intent intent = new Intent(this, NameEditActivity.class);
    intent.putExtra("user", mUser);
    startActivity(intent);
    overridePendingTransition(R.anim.enter, R.anim.leave);
  }

  private void gotoGenderSetting() {
    Intent intent = new Intent(this, GenderEditActivity.class);
    intent.putExtra("user", mUser);
    startActivity(intent);
    overridePendingTransition(R.anim.enter, R.anim.leave);
  }

  private void refreshUserInfo() {
    UserService.getInstance().getCurrentShunUserFromServer(new Observer<AVObject>() {
      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onNext(AVObject avObject) {
        // Replaces mUser, so rows tapped after a refresh open edit screens with the newly fetched
        // data.
        mUser = new UserModel(avObject);
        Log.d(TAG, "onNext: user Avatar:" + mUser.avatarUrl);
        // A new adapter is built for every fetch. On error, the previous list remains and a toast
        // says so.
        adapter = new ProfilerAdapter(mUser);
        adapter.setOnItemClickLister(ProfilerActivity.this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
      }

      @Override
      public void onError(Throwable e) {
        Toast.makeText(ProfilerActivity.this, "加载失败，请重试", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onComplete() {

      }
    });
  }
}
