/*
 * Shows a list of books and lets the user leave a message on one not yet liked; PoiService stores
 * the message as a poi, and the book is then marked liked. loadBooks chains two PoiService
 * requests. It loads the books, then fetches a list of ids and flags each book whose object id
 * appears in it, before swapping the books into mBooks, the list the adapter shares. A row tap
 * stores the book in selectedBook and opens FavourPopup, whose confirm button stays disabled until
 * the message passes checkText; confirming reads selectedBook back. Book loading and the book
 * record request run from both onCreateView and onResume.
 */
package com.prirolor.quehua.favour;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.BookModel;
import com.prirolor.quehua.a_data_model.BookRecordModel;
import com.prirolor.quehua.a_data_model.PoiModel;
import com.prirolor.quehua.a_service.PoiService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class FavourFragment extends Fragment implements TextWatcher {

    private RecyclerView recyclerView;
    private FavourAdapter adapter;
    private LinearLayoutManager layoutManager;

    private List<BookModel> mBooks = new ArrayList<>();
    private View view;

    private static final String TAG = "===FavourFragment";

    // 弹窗的部分内容
    private FavourPopup popup;
    private TextView mPopupTitleText;
    private EditText mPopupEditText;
    private Button mPopupConfirmButton, mPopupCancelButton;
    private BookModel selectedBook;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated only once and reused, but the list wiring, adapter and popup
        // below are rebuilt on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.fg_favour, container, false);
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.favour_recycler);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds mBooks itself, so loadBooks refreshes the list by clearing and
        // refilling it in place.
        adapter = new FavourAdapter(mBooks);
        adapter.setmOnItemClickLister(new FavourAdapter.onItemClickLister() {
            @Override
            public void onItemClick(View view,int position) {
                // Stored in a field because the popup's confirm handler, which runs later, needs
                // the chosen book.
                selectedBook = mBooks.get(position);
                // 检测是否喜欢过，没有喜欢过显示空白弹窗，如果喜欢过吐槽一下
                if (!selectedBook.isLiked) {
                    // 显示弹窗
                    popup.showPopupWindow();
                    // Each opening starts with an empty message and a disabled confirm button,
                    // whatever was typed last time.
                    mPopupEditText.setText("");
                    mPopupConfirmButton.setEnabled(false);
                    showKeyBoard();
                } else {
                    makeToast("已经喜欢过了，静静等待吧~");
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // The popup and its views must exist before the first tap, since the click handler uses
        // popup and mPopupEditText directly.
        setupPopupView();
        // When the fragment is then resumed, onResume issues these requests again.
        loadBooks();
        getOrCreateBookRecord();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // 重新加载数据：
        // 1. 看看是不是有没有baby recored, 2. 看看是不是有没有新的poi出现 ， 3. 更新上次阅读时间
        getOrCreateBookRecord(); // 判断是不是有新的，还没有的话创建一个新的
        loadBooks(); // 加载书本数据，这里会进行poi的查询操作
        // Its reply is ignored; all four callbacks of this request are empty.
        updateBookRecordLastRead();
    }

    private void getOrCreateBookRecord() {
        Observer<BookRecordModel> observer = new Observer<BookRecordModel>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(BookRecordModel bookRecordModel) {
                // Only logs the record id; the record is not kept in this fragment.
                Log.d(TAG, "onNext: bookRecordModel" + bookRecordModel.getObjectId());
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        PoiService.getInstance().getOrCreateBookRecord(observer);
    }


    private void getLatestPoi() {
        Observer<List<String>> observer = new Observer<List<String>>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(List<String> strings) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        PoiService.getInstance().getLatestPoi(observer);
    }


    private void updateBookRecordLastRead() {
        Observer<BookRecordModel> observer = new Observer<BookRecordModel>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(BookRecordModel bookRecordModel) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        PoiService.getInstance().updateBookRecordLastRead(observer);
    }


    // 加载书本数据
    private void loadBooks() {

        Observer<List<BookModel>> observer = new Observer<List<BookModel>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<BookModel> bookModels) {
                // 这里应该再来一步进行 poi 获取的部分工作
                final List<BookModel> books = bookModels;

                Observer<List<String>> poiIdsObserver = new Observer<List<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<String> strings) {

                        // Cleared only once the id list has arrived, so the old books stay on
                        // screen until both requests succeed; if either fails, mBooks is left
                        // unchanged.
                        mBooks.clear();
                        for(BookModel bookModel : books) {
                            // Flags are only set to true here. With ids ["a", "c"] and books a, b,
                            // c, books a and c become liked, and b keeps the isLiked value it
                            // arrived with.
                            if (strings.contains(bookModel.getObjectId())) {
                                bookModel.isLiked = true;
                            }
                        }

                        mBooks.addAll(books);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                };

                PoiService.getInstance().getLatestPoi(poiIdsObserver);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        PoiService.getInstance().loadBooks(observer);
    }

    private void setupPopupView() {
        // 1. 创建弹窗
        popup = new FavourPopup(getContext());
        // 2. 获取到各个里面的TextView
        mPopupTitleText = (TextView) popup.findViewById(R.id.balloon_favour_title);
        mPopupEditText = (EditText) popup.findViewById(R.id.balloon_favour_edit_text);
        mPopupEditText.setHint("和ta说点什么");
        mPopupConfirmButton = (Button) popup.findViewById(R.id.balloon_favour_confirm_button);
        mPopupCancelButton = (Button) popup.findViewById(R.id.balloon_favour_cancle_button);
        mPopupConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the raw text. checkText only judged a trimmed copy, so surrounding spaces
                // and newlines are sent as typed.
                String keyWord = mPopupEditText.getText().toString();
                PoiService.getInstance().addPoi(keyWord, selectedBook.getObjectId(), new Observer<PoiModel>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(PoiModel poiModel) {
                        // mBooks holds this same object, so setting the flag and notifying redraws
                        // its icon as liked, and later taps on it get the already-liked toast.
                        selectedBook.isLiked = true;
                        FavourFragment.this.makeToast("恭喜你埋下一颗种子，请静待花开吧");
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        FavourFragment.this.makeToast("发送失败，请重试");
                    }

                    @Override
                    public void onComplete() {

                    }
                });

                // The popup closes as soon as the request is issued; the outcome is reported only
                // by toast.
                popup.dismiss();
            }
        });
        mPopupCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

        // Every edit of the message runs checkText through this fragment's TextWatcher methods.
        mPopupEditText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        this.checkText();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private void showKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard for the popup's edit text.
        inputManager.showSoftInput(mPopupEditText,0);
    }

    private void checkText() {
        String content = this.mPopupEditText.getText().toString().replace('\n', ' ');
        // Needs more than 5 characters after newlines become spaces and the ends are trimmed:
        // "hello" stays disabled, "hello!" enables, and "  a b c  " trims to 5 characters and
        // stays disabled.
        if (content.trim().length() > 5) {
            this.mPopupConfirmButton.setEnabled(true);
            // The text colour mirrors the enabled state: orange when sending is allowed, the other
            // colour otherwise.
            this.mPopupConfirmButton.setTextColor(getResources().getColor(R.color.orange));
        } else {
            this.mPopupConfirmButton.setEnabled(false);
            this.mPopupConfirmButton.setTextColor(getResources().getColor(R.color.alphaYello));
        }
    }

    private void makeToast(String message) {
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        // Shown centred on screen for the long duration.
        toast.setGravity(Gravity.CENTER, 0 ,0);
        toast.show();
    }

}
