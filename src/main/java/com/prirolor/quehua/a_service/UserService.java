/*
 * Loads, caches and edits the app's own "Shun_User" records on the LeanCloud backend, linking each
 * one to the logged-in AVUser through its lcUser pointer. The singleton keeps the current user's
 * record in currentShunUser: the getCurrentShunUser calls fill it, and the profile setters, block
 * calls, action logging and ban lookup read it. Each of those methods returns without any callback
 * while that field is null, so a current-user fetch must finish first. Other users are fetched by
 * objectId into a map keyed by that id. Results come back through RxJava Observers, and logout
 * clears the session and related services before starting the login screen.
 */
package com.prirolor.quehua.a_service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.leancloud.AVFile;
import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;
import cn.leancloud.AVUser;
import cn.leancloud.types.AVNull;

import com.prirolor.quehua.CheckLoginActivity;
import com.prirolor.quehua.a_data_model.UserModel;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UserService {
    private final static String TAG = "===UserService";
    /**
     * Record of the logged-in user. It is set only by the fetch methods and cleared by reset; the
     * setters change it in place and save it.
     */
    private AVObject currentShunUser;
    /**
     * Created eagerly when the class loads, so getInstance only returns it and every caller shares
     * the same record and cache.
     */
    private static UserService instance = new UserService();
    /**
     * Maps a Shun_User objectId to its model. Entries are only ever added, and reset leaves this
     * map untouched.
     */
    private HashMap<String, UserModel> cachedUsers = new HashMap<String, UserModel>();

    private UserService() {
    }

    public static synchronized UserService getInstance() {
        return instance;
    }

    /**
     * Returns whatever is held now, possibly null, without fetching.
     */
    public AVObject getCurrentShunUser() {
        return currentShunUser;
    }

    /**
     * On a cache miss the lookup is by the logged-in AVUser and the result replaces
     * currentShunUser before observer.onNext runs.
     */
    public void getCurrentShunUser(Observer<AVObject> observer) {
        // Refetch when there is no record, when it has no avatarUrl, when it has no lcUser
        // pointer, or when that pointer belongs to a different logged-in AVUser. A cache hit
        // delivers onNext and onComplete, as a fetch does.
        if (currentShunUser == null ||
                currentShunUser.get("avatarUrl") == null ||
                currentShunUser.getAVObject("lcUser") == null ||
                !currentShunUser.getAVObject("lcUser").getObjectId().equals(AVUser.getCurrentUser().getObjectId())) {
            getUserWithLCUser(AVUser.getCurrentUser(), new Observer<AVObject>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(AVObject shunUser) {
                    currentShunUser = shunUser;
                    Log.d("==UserService", "getCurrentShunUser onNext: currentShunUserId: " + currentShunUser.getObjectId());
                    observer.onNext(shunUser);

                    // Called only once currentShunUser has just been set, so those services are
                    // reached after the user record exists.
                    GroupService.getInstance();
                    PoiService.getInstance();
                }

                @Override
                public void onError(Throwable e) {
                    observer.onError(e);
                }

                @Override
                public void onComplete() {
                    observer.onComplete();
                }
            });
        } else {
            observer.onNext(currentShunUser);
            observer.onComplete();
        }
    }

    /**
     * 云端获取到当前的用户，不使用缓存
     * @param observer
     */
    public void getCurrentShunUserFromServer(Observer<AVObject> observer) {
        UserService.getInstance().getUserWithLCUser(AVUser.getCurrentUser(), new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {
                observer.onSubscribe(d);
            }

            @Override
            public void onNext(AVObject shunUser) {
                UserService.getInstance().currentShunUser = shunUser;

                observer.onNext(shunUser);

            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }

            @Override
            public void onComplete() {
                observer.onComplete();
            }
        });
    }

    /**
     * A cache hit calls only onNext. On a miss the fetched record is cached and a second, separate
     * UserModel built from the same object goes to the observer, whose onComplete is not called on
     * either path.
     */
    public void getUserUsingCache(String shunUserId, Observer<UserModel> observer) {
        UserModel shunUser = retrieveCachedUser(shunUserId);
        if (shunUser != null) {    // 存在
            observer.onNext(shunUser);
        } else {    // 不存在
            this.getUser(shunUserId, new Observer<AVObject>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(AVObject userAVObject) {
                    UserService.this.addUserToCache(new UserModel(userAVObject));
                    observer.onNext(new UserModel(userAVObject));
                }

                @Override
                public void onError(Throwable e) {
                    observer.onError(e);
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    private UserModel retrieveCachedUser(String userId) {
        return this.cachedUsers.get(userId);
    }

    private void addUserToCache(UserModel shunUser) {
        String userId = shunUser.getObjectId();
        this.cachedUsers.put(userId, shunUser);
    }

    /**
     * Includes avatarFile and its metaData, so the avatar file details come back nested in the
     * same response instead of needing a second fetch.
     */
    private void getUser(String userId, Observer<AVObject> observer) {
        AVQuery<AVObject> query = new AVQuery<>("Shun_User");
        query.whereEqualTo("objectId",userId);
        query.include("avatarFile");
        query.include("avatarFile.metaData");
        query.getFirstInBackground().subscribe(observer);
    }

    /**
     * Fills the cache ahead of use. Errors are dropped, and a later getUserUsingCache for the same
     * id finds the entry only once this request has finished.
     */
    public void getUserAndCache(String userId) {
        this.getUser(userId, new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject userAVObject) {
                UserModel user= new UserModel(userAVObject);
                UserService.this.cachedUsers.put(user.getObjectId(), user);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Same includes as getUser plus interactCounts. It matches on the lcUser pointer and not on
     * objectId.
     */
    public void getUserWithLCUser(AVUser lcUser, Observer<AVObject> observer) {
        AVQuery<AVObject> query = new AVQuery<>("Shun_User");
        query.whereEqualTo("lcUser", lcUser);
        query.include("avatarFile");
        query.include("avatarFile.metaData");
        query.include("interactCounts");
        query.getFirstInBackground().subscribe(observer);
    }

    /**
     * Blocks the calling thread until the query returns and writes the result straight into
     * currentShunUser.
     */
    private void getUserWithLCUserSyncly() {
        AVQuery<AVObject> query = new AVQuery<>("Shun_User");
        query.whereEqualTo("lcUser", AVUser.getCurrentUser());
        query.include("avatarFile");
        query.include("avatarFile.metaData");
        currentShunUser = query.getFirst();
    }

    // 使用 用户对象的 id 来创建一个 Shun_User
    // userId 可能为空
    public AVObject createUser(String userId) {
        if (userId != null) {
            return AVObject.createWithoutData("Shun_User", userId);
        } else {
            return new AVObject("Shun_User");
        }
    }

    /**
     * Reads Shun_Follower rows whose user is the given id, newest updated first and capped at 100
     * rows, then returns each row's follower in that order. For example, three rows give three
     * models.
     */
    public void getFollower(String userId, Observer<List<UserModel>> observer) {
        AVObject shunUser = UserService.getInstance().createUser(userId);

        AVQuery<AVObject> query = new AVQuery<>("Shun_Follower");
        query.whereEqualTo("user", shunUser);
        query.orderByDescending("updatedAt");
        query.include("follower");
        query.include("follower.interactCounts");
        query.include("follower.avatarFile");
        query.include("follower.avatarFile.metaData");
        query.limit(100);
        // The includes above mean each follower pointer arrives with its interactCounts and avatar
        // data filled in before UserModel.users converts the list.
        query.findInBackground().subscribe(new Observer<List<AVObject>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<AVObject> shun_followerList) {
                List<AVObject> shun_followers = new ArrayList<>();
                for (AVObject shun_follower: shun_followerList) {
                    shun_followers.add(shun_follower.getAVObject("follower"));
                }
                List<UserModel> followers = UserModel.users(shun_followers);
                observer.onNext(followers);
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }

            @Override
            public void onComplete() {
                observer.onComplete();
            }
        });
    }


    /**
     * Mirror of getFollower over Shun_Followee, taking each row's followee pointer with the same
     * ordering and the same 100-row cap.
     */
    public void getFollowee(String userId, Observer<List<UserModel>> observer) {
        AVObject shunUser = UserService.getInstance().createUser(userId);

        AVQuery<AVObject> query = new AVQuery<>("Shun_Followee");
        query.whereEqualTo("user", shunUser);
        query.orderByDescending("updatedAt");
        query.include("followee");
        query.include("followee.interactCounts");
        query.include("followee.avatarFile");
        query.include("followee.avatarFile.metaData");
        query.limit(100);
        query.findInBackground().subscribe(new Observer<List<AVObject>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<AVObject> shun_followeeList) {
                List<AVObject> shun_followees = new ArrayList<>();
                for (AVObject shun_followee: shun_followeeList) {
                    shun_followees.add(shun_followee.getAVObject("followee"));
                }
                List<UserModel> followees = UserModel.users(shun_followees);
                observer.onNext(followees);
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }

            @Override
            public void onComplete() {
                observer.onComplete();
            }
        });
    }

    /**
     * Writes both the file pointer and its URL. getCurrentShunUser treats a missing avatarUrl as a
     * reason to refetch, so the URL must be kept in step.
     */
    public void setAvatar(AVFile avatar, Observer<AVObject> observer) {
        if (currentShunUser == null) {
            return;
        }
        currentShunUser.put("avatarFile", avatar);
        currentShunUser.put("avatarUrl", avatar.getUrl());
        currentShunUser.saveInBackground().subscribe(observer);
    }

    /**
     * This and the setters below change the shared record locally before the save. If
     * currentShunUser is null the observer is never called.
     */
    public void setGender(int gender, Observer<AVObject> observer) {
        if (currentShunUser == null) {
            return;
        }
        currentShunUser.put("gender", gender);
        currentShunUser.saveInBackground().subscribe(observer);
    }

    public void setAboutMe(String aboutMe, Observer<AVObject> observer) {
        if (currentShunUser == null) {
            return;
        }
        currentShunUser.put("aboutMe", aboutMe);
        currentShunUser.saveInBackground().subscribe(observer);
    }

    public void setName(String name, Observer<AVObject> observer) {
        if (currentShunUser == null) {
            return;
        }
        currentShunUser.put("nickname", name);
        currentShunUser.saveInBackground().subscribe(observer);
    }

    /**
     * Lists users blocked by the current user, newest first and at most 100. Each Shun_Block row
     * is reduced to its blockedUser.
     */
    public void getBlockedUsers(Observer<List<UserModel>> observer) {
        if (currentShunUser == null) {
            return;
        }

        AVQuery<AVObject> query = new AVQuery<>("Shun_Block");
        query.whereEqualTo("user", currentShunUser);
        query.orderByDescending("updatedAt");
        query.include("blockedUser");
        query.include("blockedUser.avatarFile");
        query.include("blockedUser.avatarFile.metaData");
        query.limit(100);
        query.findInBackground().subscribe(new Observer<List<AVObject>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<AVObject> shun_blockList) {
                List<AVObject> shun_blockeds = new ArrayList<>();

                for (AVObject shun_block: shun_blockList) {
                    shun_blockeds.add(shun_block.getAVObject("blockedUser"));
                }
                List<UserModel> blockeds = UserModel.users(shun_blockeds);
                observer.onNext(blockeds);
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }

            @Override
            public void onComplete() {
                observer.onComplete();
            }
        });
    }

    /**
     * Each call saves a new Shun_Block row; nothing checks for an existing one, so blocking the
     * same id twice stores two rows.
     */
    public void blockUser(String userId, Observer<AVObject> observer) {
        if (currentShunUser == null) {
            return;
        }
        AVObject block = this.createBlock(null);
        block.put("user", currentShunUser);
        block.put("blockedUser", UserService.getInstance().createUser(userId));
        block.saveInBackground().subscribe(observer);
    }

    /**
     * Finds the first Shun_Block row linking the current user to the given user and deletes it.
     * The observer gets onNext with the deleted row only after the delete completes, and lookup or
     * delete errors reach no callback.
     */
    public void unBlockUser(UserModel blocked, Observer<AVObject> observer) {
        if (currentShunUser == null) {
            return;
        }

        AVObject shunUserAV = UserService.getInstance().createUser(blocked.getObjectId());

        AVQuery<AVObject> query = new AVQuery<>("Shun_Block");
        query.whereEqualTo("user", currentShunUser);
        query.whereEqualTo("blockedUser", shunUserAV);
        query.getFirstInBackground().subscribe(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject shun_block) {
                // Resolves to the AVObject overload below, because shun_block is an AVObject and
                // not a UserModel.
                unBlockUser(shun_block, new Observer<AVNull>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(AVNull aVoid) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        observer.onNext(shun_block);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Deletes the given row directly, with no check that it belongs to the current user.
     */
    public void unBlockUser(AVObject shun_block, Observer<AVNull> observer) {
        shun_block.deleteInBackground().subscribe(observer);
    }

    /**
     * Same pattern as createUser: a pointer for an existing id, or a new record when the id is
     * null.
     */
    public AVObject createBlock(String blockId) {
        if (blockId != null) {
            return AVObject.createWithoutData("Shun_Block", blockId);
        } else {
            return new AVObject("Shun_Block");
        }
    }

    /**
     * Fire-and-forget log entry. userId is stored as the objectId string, not as a pointer, and
     * any other actionId is saved without an actionValue.
     */
    public void submitUserAction(int actionId) {
        if (currentShunUser == null) return;
        AVObject userAction = new AVObject("Shun_UserAction");
        userAction.put("userId", currentShunUser.getObjectId());
        userAction.put("actionId", actionId);
        // 30001: app entered foreground
        if (actionId == 30001) {
            userAction.put("actionValue", "用户切至前台");
        }
        // 30002: app entered background
        if (actionId == 30002) {
            userAction.put("actionValue", "用户切至后台");
        }
        userAction.saveInBackground().subscribe(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject avObject) {
                Log.d(TAG, "onNext: ");
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Needs both the AVUser and the loaded record, or it returns silently. It matches an active
     * ban on either the account's phone number or the record's objectId, both required to end
     * after the server time.
     */
    public void getCurrentUserBanRecord(Observer<AVObject> observer) {
        if (AVUser.getCurrentUser() == null || this.currentShunUser == null) {return;}
        String phoneNumber = AVUser.getCurrentUser().getMobilePhoneNumber();

        AVQuery<AVObject> query1 = new AVQuery<>("Shun_Ban");
        query1.whereEqualTo("phoneNumber", phoneNumber);

        AVQuery<AVObject> query2 = new AVQuery<>("Shun_Ban");
        // The user field is compared to the objectId string, so ban rows must store the id as text
        // for this branch to match.
        query2.whereEqualTo("user", this.currentShunUser.getObjectId());

        AVQuery<AVObject> query = AVQuery.or(Arrays.asList(query1, query2));
        query.whereGreaterThan("endTime", Service.getInstance().serverTime());
        query.whereEqualTo("isActive", true);
        // Sorting by endTime descending makes getFirst return the active ban that ends last. For
        // example, bans ending in 2 days and in 10 days give the 10-day one.
        query.orderByDescending("endTime");
        query.getFirstInBackground().subscribe(observer);
    }

    /**
     * Phone-only form of the ban check. It needs no loaded Shun_User, so it can run before or
     * without a login.
     */
    public void getBanRecord(String phoneNumber, Observer<AVObject> observer) {
        AVQuery<AVObject> query = new AVQuery<>("Shun_Ban");
        query.whereEqualTo("phoneNumber", phoneNumber);
        query.whereGreaterThan("endTime", Service.getInstance().serverTime());
        query.whereEqualTo("isActive", true);
        query.orderByDescending("endTime");
        query.getFirstInBackground().subscribe(observer);
    }

    /**
     * Clears only the current record, so the next getCurrentShunUser call goes to the server.
     */
    public void reset() {
        currentShunUser = null;
    }

    /**
     * Logs out the LeanCloud user before the service resets, then opens CheckLoginActivity with
     * isBan passed as an extra.
     */
    public void logout(Context context, Boolean isBan) {
        AVUser.logOut();

        // reset
        ChatService.getInstance().reset();
        com.prirolor.quehua.a_service.GroupService.getInstance().reset();
        PoiService.getInstance().reset();
        this.getInstance().reset();

        Intent intent = new Intent(context, CheckLoginActivity.class);
        // Needed because startActivity is called on a plain Context, which may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isBan", isBan);
        context.startActivity(intent);
    }

}
