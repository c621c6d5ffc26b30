/*
 * Loads books and the current user's likes, adds likes, and keeps one cached reading record for
 * the current user. getOrCreateBookRecord is the only path that fills the cache: the first call
 * starts a lookup and collects later callers in recordWaiters, and answerRecordWaiters gives every
 * waiter the same found or newly made record, or the same error. updateBookRecordLastRead goes
 * through it and then writes on the cached object itself. reset() clears both fields, so the next
 * call looks the record up again.
 */
package com.prirolor.quehua.a_service;

import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;

import com.prirolor.quehua.a_data_model.BookModel;
import com.prirolor.quehua.a_data_model.BookRecordModel;
import com.prirolor.quehua.a_data_model.PoiModel;

import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton for the books tab: the books, the current user's likes of them (Shun_Poi)
 * and the user's reading record. reset() forgets the cached record.
 */
public class PoiService {

    /**
     * The record once found or created; null before the first answer, after a failed one and after
     * reset.
     */
    private AVObject bookRecord;
    /**
     * Non-null only while a lookup is under way; it holds every observer waiting for that lookup.
     */
    private List<Observer<BookRecordModel>> recordWaiters;

    private static PoiService instance = new PoiService();
    private PoiService() {
    }
    public synchronized static PoiService getInstance() {
        return instance;
    }

    /**
     * All books in creation order, at most 100.
     */
    public void loadBooks(final Observer<List<BookModel>> observer) {
        AVQuery<AVObject> query = new AVQuery<>("Shun_Book");
        query.orderByAscending("createdAt");
        query.limit(100);
        query.findInBackground().subscribe(new GroupService.SimpleObserver<List<AVObject>>() {
            @Override
            public void onNext(List<AVObject> avObjects) {
                observer.onNext(BookModel.books(avObjects));
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }
        });
    }

    /**
     * The ids of the books that the current user's likes point to.
     */
    public void getLatestPoi(final Observer<List<String>> observer) {
        UserService.getInstance().getCurrentShunUser(new GroupService.SimpleObserver<AVObject>() {
            @Override
            public void onNext(AVObject currentUser) {
                AVQuery<AVObject> query = new AVQuery<>("Shun_Poi");
                query.whereEqualTo("user", currentUser);
                query.orderByDescending("createdAt");
                // Newest likes first, up to 1000. A like with no book is skipped, and a book liked
                // twice appears twice.
                query.limit(1000);
                query.findInBackground().subscribe(new GroupService.SimpleObserver<List<AVObject>>() {
                    @Override
                    public void onNext(List<AVObject> pois) {
                        List<String> bookIds = new ArrayList<>();
                        for (AVObject poi : pois) {
                            if (poi.getAVObject("book") != null) {
                                bookIds.add(poi.getAVObject("book").getObjectId());
                            }
                        }
                        observer.onNext(bookIds);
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
     * The current user likes the book, leaving the comment with it.
     */
    public void addPoi(final String comment, final String bookId, final Observer<PoiModel> observer) {
        UserService.getInstance().getCurrentShunUser(new GroupService.SimpleObserver<AVObject>() {
            @Override
            public void onNext(AVObject currentUser) {
                AVObject poi = new AVObject("Shun_Poi");
                poi.put("user", currentUser);
                // Points to the book by id alone; an earlier like of the same book is not checked.
                poi.put("book", AVObject.createWithoutData("Shun_Book", bookId));
                poi.put("comment", comment);
                poi.saveInBackground().subscribe(new GroupService.SimpleObserver<AVObject>() {
                    @Override
                    public void onNext(AVObject avObject) {
                        observer.onNext(new PoiModel(avObject));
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
     * The current user's reading record; a user without one gets a new record starting today.
     * Calls made while the first lookup is under way wait for it, so only one record is made.
     */
    public void getOrCreateBookRecord(final Observer<BookRecordModel> observer) {
        // Once cached, each call answers at once with a new model over the same stored object.
        if (bookRecord != null) {
            observer.onNext(new BookRecordModel(bookRecord));
            return;
        }
        // Example: three calls before the server answers; the first starts the lookup, the next
        // two join the list, and all three get the same record.
        if (recordWaiters != null) {
            recordWaiters.add(observer);
            return;
        }
        recordWaiters = new ArrayList<>();
        recordWaiters.add(observer);
        UserService.getInstance().getCurrentShunUser(new GroupService.SimpleObserver<AVObject>() {
            @Override
            public void onNext(final AVObject currentUser) {
                AVQuery<AVObject> query = new AVQuery<>("Shun_BookRecord");
                query.whereEqualTo("user", currentUser);
                query.getFirstInBackground().subscribe(new GroupService.SimpleObserver<AVObject>() {
                    // Holds the emitted record until onComplete, which decides between using it
                    // and making a new one; a lookup that completes with no item leaves it null.
                    AVObject found;

                    @Override
                    public void onNext(AVObject record) {
                        found = record;
                    }

                    @Override
                    public void onError(Throwable e) {
                        answerRecordWaiters(null, e);
                    }

                    @Override
                    public void onComplete() {
                        if (found != null) {
                            answerRecordWaiters(found, null);
                            return;
                        }
                        final AVObject record = new AVObject("Shun_BookRecord");
                        record.put("user", currentUser);
                        // Both dates read the corrected clock at creation; numberOfDay starts at
                        // 1.
                        record.put("dayDate", Service.getInstance().serverTime());
                        record.put("lastReadDate", Service.getInstance().serverTime());
                        record.put("numberOfDay", 1);
                        record.saveInBackground().subscribe(new GroupService.SimpleObserver<AVObject>() {
                            @Override
                            public void onNext(AVObject saved) {
                                // The local record is handed out, the same object that was saved.
                                answerRecordWaiters(record, null);
                            }

                            @Override
                            public void onError(Throwable e) {
                                answerRecordWaiters(null, e);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                answerRecordWaiters(null, e);
            }
        });
    }

    private void answerRecordWaiters(AVObject record, Throwable error) {
        List<Observer<BookRecordModel>> waiters = recordWaiters;
        // The list is cleared before the loop, so a waiter that calls again from its callback hits
        // the cache or starts a fresh lookup. On error bookRecord becomes null, so the next call
        // tries again.
        recordWaiters = null;
        bookRecord = record;
        for (Observer<BookRecordModel> waiter : waiters) {
            if (record != null) {
                waiter.onNext(new BookRecordModel(record));
            } else {
                waiter.onError(error);
            }
        }
    }

    /**
     * Stamps the reading record with the server's time now.
     */
    public void updateBookRecordLastRead(final Observer<BookRecordModel> observer) {
        getOrCreateBookRecord(new GroupService.SimpleObserver<BookRecordModel>() {
            @Override
            public void onNext(BookRecordModel model) {
                // Writes on the cached bookRecord that answerRecordWaiters stored, not on the
                // model, then saves that object.
                bookRecord.put("lastReadDate", Service.getInstance().serverTime());
                bookRecord.saveInBackground().subscribe(new GroupService.SimpleObserver<AVObject>() {
                    @Override
                    public void onNext(AVObject saved) {
                        observer.onNext(new BookRecordModel(bookRecord));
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
     * After this, the next getOrCreateBookRecord call looks the record up from the server again.
     */
    public void reset() {
        bookRecord = null;
        recordWaiters = null;
    }
}
