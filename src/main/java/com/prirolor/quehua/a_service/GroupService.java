/*
 * Wraps LeanCloud queries and saves for groups and answers through RxJava Observers, keeping no
 * state between calls. Membership lives in Shun_GroupUser rows joining a user to a Shun_Group, so
 * listing groups and members, kicking, leaving and joining all read or write those rows. Name,
 * notice, owner and type are written straight onto a group pointer made by createGroup. Messages
 * are Shun_GroupMessage rows; an image message is saved only after its file upload succeeds. The
 * current user comes from UserService, either fetched asynchronously or read from its cache.
 */
package com.prirolor.quehua.a_service;

import cn.leancloud.AVCloud;
import cn.leancloud.AVFile;
import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;
import cn.leancloud.types.AVNull;

import com.prirolor.quehua.MainActivity;
import com.prirolor.quehua.a_data_model.FileModel;
import com.prirolor.quehua.a_data_model.GroupMessageModel;
import com.prirolor.quehua.a_data_model.GroupModel;
import com.prirolor.quehua.a_data_model.GroupUserModel;
import com.prirolor.quehua.a_data_model.UserModel;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton for groups: the current user's memberships, group messages and settings,
 * and the push-to-talk room. Every answer comes fresh from the server.
 */
public class GroupService {

    /**
     * Built eagerly when the class loads; getInstance only returns it.
     */
    private static GroupService instance = new GroupService();
    private GroupService() {
    }
    public synchronized static GroupService getInstance() {
        return instance;
    }

    /**
     * This load only updates the group tab badge.
     */
    public void loadGroupsForUnread() {
        // SimpleObserver drops the list, so the badge update inside loadGroups is the only effect.
        loadGroups(new SimpleObserver<List<GroupModel>>());
    }

    /**
     * The current user's groups, each refreshed from its membership row, newest last message
     * first. The badge shows the sum of their unread counts.
     */
    public void loadGroups(final Observer<List<GroupModel>> observer) {
        // The membership query needs the current user, so it runs inside the user lookup; an error
        // from either step goes to the observer.
        UserService.getInstance().getCurrentShunUser(new SimpleObserver<AVObject>() {
            @Override
            public void onNext(AVObject currentUser) {
                AVQuery<AVObject> query = new AVQuery<>("Shun_GroupUser");
                query.whereEqualTo("user", currentUser);
                // The group with its owner and joke arrives in the same response, so each
                // GroupModel is built without further queries.
                query.include("group");
                query.include("group.owner");
                query.include("group.joke");
                // At most 100 memberships are read.
                query.limit(100);
                query.findInBackground().subscribe(new SimpleObserver<List<AVObject>>() {
                    @Override
                    public void onNext(List<AVObject> rows) {
                        List<GroupModel> list = new ArrayList<>();
                        int unreadCount = 0;
                        for (AVObject row : rows) {
                            // Rows without a group add nothing to the list or to the badge total.
                            if (row.getAVObject("group") == null) {
                                continue;
                            }
                            GroupModel group = new GroupModel(row.getAVObject("group"));
                            // The model is refreshed from its own membership row before
                            // getUnreadCount is read, so the total uses the refreshed values.
                            group.refresh(new GroupUserModel(row));
                            unreadCount += group.getUnreadCount();
                            list.add(group);
                        }
                        // The order comes from GroupModel's comparison.
                        Collections.sort(list);
                        // The badge is set before the observer hears, on every load; three groups
                        // with 3, 0 and 5 unread show 8.
                        MainActivity.showGroupTabbarBadge(unreadCount);
                        observer.onNext(list);
                    }

                    @Override
                    public void onError(Throwable e) {
                        observer.onError(e);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }
        });
    }

    /**
     * Members in join order (membership createdAt ascending), with avatar files and their
     * metaData, at most 100.
     */
    public void getGroupMembers(String groupId, final Observer<List<UserModel>> observer) {
        AVQuery<AVObject> query = new AVQuery<>("Shun_GroupUser");
        query.whereEqualTo("group", createGroup(groupId));
        query.orderByAscending("createdAt");
        query.include("user");
        query.include("user.avatarFile");
        query.include("user.avatarFile.metaData");
        query.limit(100);
        query.findInBackground().subscribe(new SimpleObserver<List<AVObject>>() {
            @Override
            public void onNext(List<AVObject> rows) {
                List<AVObject> users = new ArrayList<>();
                for (AVObject row : rows) {
                    users.add(row.getAVObject("user"));
                }
                observer.onNext(UserModel.users(users));
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }
        });
    }

    /**
     * Deletes the user's membership of the group and answers true once it is gone.
     */
    public void kickout(String userId, String groupId, final Observer<Boolean> observer) {
        AVQuery<AVObject> query = new AVQuery<>("Shun_GroupUser");
        query.whereEqualTo("user", UserService.getInstance().createUser(userId));
        query.whereEqualTo("group", createGroup(groupId));
        query.getFirstInBackground().subscribe(new SimpleObserver<AVObject>() {
            @Override
            public void onNext(AVObject row) {
                // The delete emits nothing useful, so success is taken from onComplete, which
                // answers true.
                row.deleteInBackground().subscribe(new SimpleObserver<AVNull>() {
                    @Override
                    public void onError(Throwable e) {
                        observer.onError(e);
                    }

                    @Override
                    public void onComplete() {
                        observer.onNext(true);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }
        });
    }

    public void leaveGroup(String groupId, Observer<Boolean> observer) {
        // Leaving is kicking oneself out, using the cached current user's id.
        kickout(UserService.getInstance().getCurrentShunUser().getObjectId(), groupId, observer);
    }

    public void setGroupName(String name, String groupId, Observer<AVObject> observer) {
        updateGroup(groupId, "name", name, observer);
    }

    public void setGroupNotice(String notice, String groupId, Observer<AVObject> observer) {
        updateGroup(groupId, "notice", notice, observer);
    }

    /**
     * The current user becomes the owner of a group that has none.
     */
    public void claimGroup(String groupId, Observer<AVObject> observer) {
        // Stores the cached current user as the owner pointer through the same single-field save
        // as name and notice.
        updateGroup(groupId, "owner", UserService.getInstance().getCurrentShunUser(), observer);
    }

    /**
     * A public group (type 1 or 2) becomes private (type 3), any other becomes public (type 1).
     */
    public void switchGroupType(GroupModel group, Observer<AVObject> observer) {
        // Type 1 or 2 becomes 3; type 3, or any other value such as 0, becomes 1.
        int type = (group.groupType == 1 || group.groupType == 2) ? 3 : 1;
        updateGroup(group.getObjectId(), "type", type, observer);
    }

    /**
     * Only the given key is set on a pointer to the existing group, so its other fields are not
     * sent; the saved object goes to the observer.
     */
    private void updateGroup(String groupId, String key, Object value, Observer<AVObject> observer) {
        AVObject group = createGroup(groupId);
        group.put(key, value);
        group.saveInBackground().subscribe(observer);
    }

    /**
     * One group fresh from the server, with its owner and joke.
     */
    public void loadGroup(String groupId, Observer<AVObject> observer) {
        AVQuery<AVObject> query = new AVQuery<>("Shun_Group");
        query.whereEqualTo("objectId", groupId);
        query.include("owner");
        query.include("joke");
        query.getFirstInBackground().subscribe(observer);
    }

    /**
     * Pages backwards through a group's messages, like ChatService.loadMessage: older than date
     * (null starts from the newest), newest first so the limit keeps the latest, handed over
     * oldest first.
     */
    public void loadMessage(GroupModel group, Date date, int limit, final Observer<List<GroupMessageModel>> observer) {
        // Example: limit 20 and date = createdAt of the oldest message on screen; the query takes
        // the 20 newest before that date.
        AVQuery<AVObject> query = new AVQuery<>("Shun_GroupMessage");
        query.whereEqualTo("group", createGroup(group.getObjectId()));
        if (date != null) {
            query.whereLessThan("createdAt", date);
        }
        query.orderByDescending("createdAt");
        includeMessageFields(query);
        query.limit(limit);
        query.findInBackground().subscribe(new SimpleObserver<List<AVObject>>() {
            @Override
            public void onNext(List<AVObject> avObjects) {
                // Reversed in place so the page runs oldest first, ready to sit above the messages
                // already shown.
                Collections.reverse(avObjects);
                observer.onNext(GroupMessageModel.groupMessages(avObjects));
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }

            // Unlike most methods here, completion is passed on as well.
            @Override
            public void onComplete() {
                observer.onComplete();
            }
        });
    }

    public void loadFullMessage(String messageObjectId, Observer<AVObject> observer) {
        AVQuery<AVObject> query = new AVQuery<>("Shun_GroupMessage");
        query.whereEqualTo("objectId", messageObjectId);
        includeMessageFields(query);
        query.getFirstInBackground().subscribe(observer);
    }

    /**
     * Shared by both message loads so each returns the sender with avatar and the file with
     * metadata.
     */
    private void includeMessageFields(AVQuery<AVObject> query) {
        query.include("fromUser");
        query.include("fromUser.avatarFile");
        query.include("fromUser.avatarFile.metaData");
        query.include("file");
        query.include("file.metaData");
    }

    public void sendTextMessage(String text, String groupId, AVObject fromUser, Observer<GroupMessageModel> observer) {
        // Text of only whitespace is dropped without calling the observer.
        if (text.trim().isEmpty()) {
            return;
        }
        // Type 1 is text; the image sender uses 2.
        AVObject message = createMessage(groupId, fromUser, 1);
        message.put("text", text);
        saveMessage(message, null, observer);
    }

    /**
     * Uploads the image through FileService, then saves a type 2 message holding it.
     */
    public void sendImageMessage(String path, final String groupId, final AVObject fromUser, final Observer<GroupMessageModel> observer) {
        FileService.getInstance().save(path, new SimpleObserver<AVFile>() {
            @Override
            public void onNext(AVFile file) {
                AVObject message = createMessage(groupId, fromUser, 2);
                message.put("imageUrl", file.getUrl());
                message.put("file", file);
                // metaData is copied onto the message only when the uploaded file has it.
                if (file.getMetaData() != null) {
                    message.put("metaData", file.getMetaData());
                }
                // The uploaded file goes along so the model gets its FileModel from the local file
                // object.
                saveMessage(message, file, observer);
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }
        });
    }

    private AVObject createMessage(String groupId, AVObject fromUser, int type) {
        AVObject message = new AVObject("Shun_GroupMessage");
        message.put("type", type);
        message.put("group", createGroup(groupId));
        message.put("fromUser", fromUser);
        return message;
    }

    private void saveMessage(AVObject message, final AVFile file, final Observer<GroupMessageModel> observer) {
        message.saveInBackground().subscribe(new SimpleObserver<AVObject>() {
            @Override
            public void onNext(AVObject avObject) {
                GroupMessageModel model = new GroupMessageModel(avObject);
                // A text message passes no file, so its model keeps whatever GroupMessageModel
                // built from the saved object.
                if (file != null) {
                    model.file = new FileModel(file);
                }
                observer.onNext(model);
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }
        });
    }

    /**
     * A known id gives a pointer without fetching the group; null gives a new, unsaved group.
     */
    public AVObject createGroup(String objectId) {
        if (objectId != null) {
            return AVObject.createWithoutData("Shun_Group", objectId);
        }
        return new AVObject("Shun_Group");
    }

    /**
     * The group whose join code this is, with its owner. No match completes without an item.
     */
    public void searchGroup(String joinCode, Observer<AVObject> observer) {
        AVQuery<AVObject> query = new AVQuery<>("Shun_Group");
        query.whereEqualTo("joinCode", joinCode);
        query.include("owner");
        query.include("joke");
        query.getFirstInBackground().subscribe(observer);
    }

    /**
     * Makes the current user a member of the group with the given role.
     */
    public void joinGroup(final String groupId, final int role, final Observer<AVObject> observer) {
        // Nothing here looks for an existing membership, so joining twice writes two rows.
        UserService.getInstance().getCurrentShunUser(new SimpleObserver<AVObject>() {
            @Override
            public void onNext(AVObject currentUser) {
                AVObject groupUser = new AVObject("Shun_GroupUser");
                groupUser.put("user", currentUser);
                groupUser.put("group", createGroup(groupId));
                // The role number is stored exactly as the caller gives it.
                groupUser.put("role", role);
                groupUser.saveInBackground().subscribe(observer);
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }
        });
    }

    /**
     * The room token of the group's push-to-talk room for the current user, from the cloud.
     */
    public void getSpeakerRoomToken(String groupId, final Observer<String> observer) {
        // The token is whatever the cloud function returns, turned into text with toString.
        AVCloud.callFunctionInBackground("getSpeakerRoomToken", roomParams(groupId)).subscribe(new SimpleObserver<Object>() {
            @Override
            public void onNext(Object token) {
                observer.onNext(token.toString());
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

    public void leaveSpeakerRoom(String groupId) {
        // Neither the result nor an error is reported to anyone.
        AVCloud.callFunctionInBackground("leaveSpeakerRoom", roomParams(groupId)).subscribe(new SimpleObserver<Object>());
    }

    private Map<String, Object> roomParams(String groupId) {
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", groupId);
        AVObject currentUser = UserService.getInstance().getCurrentShunUser();
        // With no cached user, userId is sent as null instead of the call stopping here.
        params.put("userId", currentUser == null ? null : currentUser.getObjectId());
        return params;
    }

    /**
     * Called on logout with the other services; nothing of the old user is kept here.
     */
    public void reset() {
    }

    /**
     * An observer that ignores whatever its subclass does not override.
     */
    static class SimpleObserver<T> implements Observer<T> {
        /**
         * Every method is empty, so subclasses override only the events they need, and any event
         * left alone, errors included, is dropped.
         */
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(T t) {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    }
}
