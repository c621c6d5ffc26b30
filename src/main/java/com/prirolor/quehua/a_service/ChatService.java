/*
 * Holds the chat state for the current user and talks to LeanCloud for it: conversations, paged
 * messages, sending text and images, per-side message deletion and clearing unread counts. Results
 * arrive asynchronously through RxJava Observers, and several calls first resolve the current user
 * through UserService. The single instance keeps two lists. One is the last loaded conversation
 * list, used for lookup by index or id and for the tab badge total. The other holds conversations
 * fetched by getOrCreateConversation. reset drops both.
 */
package com.prirolor.quehua.a_service;

import android.util.Log;

import cn.leancloud.AVCloud;
import cn.leancloud.AVFile;
import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;

import com.prirolor.quehua.MainActivity;
import com.prirolor.quehua.a_data_model.ChatConversationModel;
import com.prirolor.quehua.a_data_model.ChatMessageModel;
import com.prirolor.quehua.a_data_model.FileModel;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatService {

    private static final String TAG = "===ChatService";
    /**
     * Last list loaded by innerLoadConvs; each load replaces it whole rather than merging into it.
     */
    private List<ChatConversationModel> convs = new ArrayList<>();
    /**
     * Conversations obtained through getOrCreateConversation, kept apart from convs so getConvById
     * can still find them between loads of convs.
     */
    private List<ChatConversationModel> mTempconvs = new ArrayList<>();

    /**
     * Created eagerly when the class loads; the constructor is private, so every caller shares
     * this instance and its lists.
     */
    private static ChatService instance = new ChatService();
    private ChatService(){

    }
    public synchronized static ChatService getInstance(){
        return  instance;
    }
    /**
     * Refreshes convs and the chat tab badge; the observer here only logs the count and drops
     * errors.
     */
    public void loadConvsForUnread(){
        loadConvs(new Observer<List<ChatConversationModel>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<ChatConversationModel> chatConversationModels) {
                Log.d(TAG, "onNext: chatConversationModels.size(): "+chatConversationModels.size());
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
     * Resolves the current user first, then runs the conversation query; a failure in either step
     * reaches observer.onError.
     */
    public void loadConvs(Observer<List<ChatConversationModel>> observer){
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }
            @Override
            public void onNext(AVObject avObject) {
                Log.d(TAG, "onNext: loadConvs innerLoadConvs");
                innerLoadConvs(avObject, observer);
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

    // 获取所有聊天对话
    private void innerLoadConvs(final AVObject currentUser, final Observer<List<ChatConversationModel>> observer){
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }
            @Override
            public void onNext(AVObject avObject) {
                // Matches conversations where the current user is either user1 or user2, by OR-ing
                // two queries on the same class.
                AVQuery lt = new AVQuery<AVObject>("Shun_ChatConversation");
                lt.whereEqualTo("user1",avObject);
                AVQuery rt = new AVQuery<AVObject>("Shun_ChatConversation");
                rt.whereEqualTo("user2",avObject);
                AVQuery query = AVQuery.or(Arrays.asList(lt,rt));
                // Keeps only conversations whose deadTime is still after the server time and that
                // have a lastMessage, newest activity first; conversations with no message yet are
                // therefore left out of convs.
                query.whereGreaterThan("deadTime", Service.getInstance().serverTime());
                query.whereExists("lastMessage");
                query.orderByDescending("lastMessageUpdateTime");
                // Fetches both participants together with their avatar files and the files'
                // metadata in the same request.
                query.include("user1");
                query.include("user1.avatarFile");
                query.include("user1.avatarFile.metaData");
                query.include("user2");
                query.include("user2.avatarFile");
                query.include("user2.avatarFile.metaData");
                query.findInBackground().subscribe(new Observer<List<AVObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<AVObject> avObjects) {
                        // Order matters: convs must be replaced before the badge total is summed
                        // and before the observer receives it, since both read the new list.
                        convs = ChatConversationModel.conversations(avObjects);
                        Log.d(TAG, "onNext: innerLoadConvs convs.size:" + convs.size());
                        calculateUnreadCountAndShow();
                        observer.onNext(convs);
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

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }

            @Override
            public void onComplete() {

            }
        });
    }
    /**
     * Pages through a conversation's messages 20 at a time, newest page first. With date null it
     * returns the latest 20; otherwise it returns the 20 created before date. The query sorts
     * descending so the limit keeps the most recent ones, then onNext reverses them to
     * oldest-first. Example: with 50 messages the first call yields messages 31 to 50 in ascending
     * order, and passing the createdAt of message 31 yields 11 to 30.
     */
    public void loadMessage(final String conversation_id, Date date, final Observer<List<ChatMessageModel>> observer){
        // A pointer by id is enough to match the conversation field; nothing is fetched.
        final AVObject conversation = createConversation(conversation_id);
        AVQuery<AVObject> query = new AVQuery<>("Shun_ChatMessage");
        query.whereEqualTo("conversation",conversation);
        if(date != null){
            query.whereLessThan("createdAt",date);
        }
        query.orderByDescending("createdAt");
        query.include("fromUser");
        query.include("fromUser.avatarFile");
        query.include("fromUser.avatarFile.metaData");
        query.include("toUser");
        query.include("toUser.avatarFile");
        query.include("toUser.avatarFile.metaData");
        query.include("file");
        query.include("file.metaData");
        query.limit(20);
        query.findInBackground().subscribe(new Observer<List<AVObject>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }

            @Override
            public void onComplete() {
                observer.onComplete();
            }

            @Override
            public void onNext(List<AVObject> avObjects) {
                // Reverses the list in place before it is wrapped into models.
                Collections.reverse(avObjects);
                observer.onNext(ChatMessageModel.chaMessages(avObjects));
            }
        });
    }
    /**
     * Fetches one message by id with its sender and attached file; the observer is subscribed
     * directly, so it gets the raw AVObject and every Rx signal.
     */
    public void loadFullMessage(String messageObjectId, Observer<AVObject> observer){
        AVQuery query = new AVQuery<AVObject>("Shun_ChatMessage");
        query.whereEqualTo("objectId",messageObjectId);
        query.include("fromUser");
        query.include("fromUser.avatarFile");
        query.include("fromUser.avatarFile.metaData");
        query.include("file");
        query.include("file.metaData");
        query.getFirstInBackground().subscribe(observer);

    }
    /**
     * Marks a message as deleted for the current user's side only: the sender flag when the
     * message came from the current user, otherwise the recipient flag. Only that field is saved
     * through a pointer, and the caller gets no result or error back.
     */
    public void destory(ChatMessageModel messageModel){
        AVObject object = createMessage(messageModel.getObjectId());
        if(messageModel.isFromCurrentUser){
            object.put("isFromUserDestroyed",true);
        }else{
            object.put("isToUserDestroyed",true);
        }
        object.saveInBackground().subscribe(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject avObject) {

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
     * Sets only the current user's unread counter on the server to 0. The local model's
     * unreadCount is not changed, so the badge shows the new count only after the next loadConvs.
     */
    public void clearUnreadOf(ChatConversationModel model){
        AVObject object = createConversation(model.getObjectId());
        if(model.isCurrentUserUser1){
            object.put("user1UnreadCount",0);
        }else{
            object.put("user2UnreadCount",0);
        }
        object.saveInBackground().subscribe(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject avObject) {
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
     * index must be within convs, otherwise List.get throws IndexOutOfBoundsException.
     */
    public ChatConversationModel getConv(int index) {
        return convs.get(index);
    }

    /**
     * Looks in convs first, then in mTempconvs, and returns the first match, or null when neither
     * list holds the id.
     */
    public ChatConversationModel getConvById(String convId){
        for (ChatConversationModel model:
             convs) {
            if(model.getObjectId().equals(convId)){
                return model;
            }
        }

        for (ChatConversationModel model:
                this.mTempconvs) {
            if(model.getObjectId().equals(convId)){
                return model;
            }
        }

        return null;
    }

    /**
     * Fetches one conversation by id, only if its deadTime is after the server time, and wraps it
     * in a model; unlike the other wrappers this also forwards onSubscribe.
     */
    public void getConvFromServer(String convId, final Observer<ChatConversationModel> observer){
        AVQuery<AVObject> query = new AVQuery("Shun_ChatConversation");
        query.whereEqualTo("objectId", convId);
        query.whereGreaterThan("deadTime",Service.getInstance().serverTime());
        query.include("user1");
        query.include("user1.avatarFile");
        query.include("user1.avatarFile.metaData");
        query.include("user2");
        query.include("user2.avatarFile");
        query.include("user2.avatarFile.metaData");
        query.getFirstInBackground().subscribe(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {
                observer.onSubscribe(d);
            }

            @Override
            public void onNext(AVObject avObject) {
                ChatConversationModel model = new ChatConversationModel(avObject);
                observer.onNext(model);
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

    // Message
    public AVObject createMessage(String objectId){
        // With an id this is a pointer to an existing message, used to set fields on it or
        // reference it without fetching; with null it is a new unsaved message.
        if(objectId != null){
            return AVObject.createWithoutData("Shun_ChatMessage", objectId);
        }
        return new AVObject("Shun_ChatMessage");
    }

    // Conversation
    public AVObject createConversation(String objectId){
        // Same rule as createMessage, for conversations.
        if(objectId != null){
            return AVObject.createWithoutData("Shun_ChatConversation", objectId);
        }
        return new AVObject("Shun_ChatConversation");
    }

    public void sendTextMessage(String text,
                                ChatConversationModel model,
                                AVObject fromUser,
                                final Observer<ChatMessageModel> observer){

        // blank messages are not sent
        if(text.trim().isEmpty()){
            // Returns without calling the observer at all, so a caller waiting on it gets no
            // signal.
            return;
        }

        AVObject messageObject = createMessage(null);
        // The recipient is a pointer to the other participant held by the conversation model.
        AVObject toUser = UserService.getInstance().createUser(model.theOtherUser.getObjectId());

        messageObject.put("text",text);
        // Type 1 marks a text message; image messages use 2.
        messageObject.put("type",1);
        messageObject.put("conversation",createConversation(model.getObjectId()));
        messageObject.put("fromUser",fromUser);
        messageObject.put("toUser",toUser);

        // Only onNext and onError are forwarded; the caller never gets onComplete.
        messageObject.saveInBackground().subscribe(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject avObject) {
                ChatMessageModel chatMessageModel = new ChatMessageModel(avObject);
                observer.onNext(chatMessageModel);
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

    /**
     * Chains three steps: resolve the current user, upload the image through FileService, then
     * save a message that points at the file. The sender stored on the message is that current
     * user. An error at any step goes to observer.onError, and the observer only ever gets onNext
     * or onError.
     */
    public void sendImageMessage(String path,
                                 final ChatConversationModel conv,
                                 final AVObject fromUser,
                                 final Observer<ChatMessageModel> observer){
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(final AVObject currentUser) {
                FileService.getInstance().save(path, new Observer<AVFile>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(final AVFile avFile) {
                        _sendImageMessage(avFile,conv,currentUser,new Observer<AVObject>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(AVObject avObject) {
                                ChatMessageModel model = new ChatMessageModel(avObject);
                                // Sets file on the model from the uploaded AVFile itself.
                                model.file = new FileModel(avFile);
                                observer.onNext(model);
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

                    @Override
                    public void onError(Throwable e) {
                        observer.onError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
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

    /**
     * Builds a type 2 message that stores both the file's URL and the file itself. The file's
     * metaData, such as the width and height added by FileService.save, is copied only when
     * present. The caller's observer gets the save result directly.
     */
    private void _sendImageMessage(AVFile file,
                                  final ChatConversationModel conv,
                                  final AVObject fromUser,
                                  final Observer<AVObject> observer){
        AVObject messageObject = createMessage(null);
        AVObject conversationObject = createConversation(conv.getObjectId());
        AVObject toUser = UserService.getInstance().createUser(conv.theOtherUser.getObjectId());

        messageObject.put("type", 2);
        messageObject.put("conversation",conversationObject);
        messageObject.put("fromUser",fromUser);
        messageObject.put("toUser",toUser);
        messageObject.put("imageUrl",file.getUrl());
        messageObject.put("file", file);
        if(file.getMetaData() != null){
            messageObject.put("metaData", file.getMetaData());
        }

        messageObject.saveInBackground().subscribe(observer);
    }

    // Convo
    public void getOrCreateConversation(String objectId1,
                                        String objectId2,
                                        final Observer<ChatConversationModel> observer){
        // Asks the cloud function for the id of the conversation between the two users, then loads
        // that conversation with getConvFromServer.
        Map<String, Object> params = new HashMap();
        params.put("user_id1", objectId1);
        params.put("user_id2", objectId2);

        // the dataString being passed back is the object id of the conversation
        AVCloud.callFunctionInBackground("give_me_a_conversation_id", params).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {
                Log.d(TAG, "onNext: give_me_a_conversation_id:" + o.toString());
                ChatService.this.getConvFromServer(o.toString(), new Observer<ChatConversationModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ChatConversationModel chatConversationModel) {
                        Log.d(TAG, "onNext: chatConversationModel"+chatConversationModel.getObjectId());
                        // Stored in mTempconvs so getConvById can find it, since convs only holds
                        // conversations that already have a lastMessage. Repeated calls for the
                        // same pair add another entry; lookup returns the first one.
                        mTempconvs.add(chatConversationModel);
                        observer.onNext(chatConversationModel);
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

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void calculateUnreadCountAndShow(){
        Log.d(TAG, "calculateUnreadCountAndShow: ");
         // A null or empty list shows a badge count of 0.
         if(this.convs == null || this.convs.isEmpty()){
             MainActivity.showChatTabbarBadge(0);
             return;
         }
         // Sums unreadCount over all loaded conversations; for example counts of 3, 0 and 1 give a
         // badge of 4.
         Integer unreadCount = 0;
         for (ChatConversationModel model:
              this.convs) {
             unreadCount += model.unreadCount;
         }
         MainActivity.showChatTabbarBadge(unreadCount);
    }

    public void reset() {
        // New lists are assigned instead of clearing the old ones, so a list already handed to an
        // observer by innerLoadConvs keeps its contents.
        convs = new ArrayList<>();
        mTempconvs = new ArrayList<>();
    }
}
