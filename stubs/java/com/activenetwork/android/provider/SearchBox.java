/*
 * Stand-in for com.activenetwork.android.provider.SearchBox, a search field widget of an outside
 * library that no registry serves. Written from the app's callers (the find-friends screens): a
 * LinearLayout holding an EditText, with getEditText, getQuery/setQuery, setSearchListener and its
 * SearchListener (onSearchStart, onSearch, onSearchFinished, onSearchCancelled), closeSearch,
 * isSearchClosed, collapse and isCollapsed. Focusing the field opens the search, typing reports
 * the query, the keyboard's search key finishes it, closing clears it.
 */
package com.activenetwork.android.provider;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SearchBox extends LinearLayout {

    /**
     * Told of the search's course.
     */
    public interface SearchListener {
        /** The field was opened for a search. */
        void onSearchStart();

        /** The query changed while the search is open. */
        void onSearch(String query);

        /** The search was committed (search key) or closed (empty query). */
        void onSearchFinished(String query);

        /** The search was left without closing it (back key, collapse). */
        void onSearchCancelled();
    }

    private EditText editText;
    private SearchListener searchListener;
    private boolean closed = true;
    /** Set while the box changes its own text, so that no onSearch is reported. */
    private boolean settingText;

    public SearchBox(Context context) {
        super(context);
        init(context);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && closed) {
                closed = false;
                if (searchListener != null) {
                    searchListener.onSearchStart();
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingText && !closed && searchListener != null) {
                    searchListener.onSearch(s.toString());
                }
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                hideKeyboard();
                if (searchListener != null) {
                    searchListener.onSearchFinished(getQuery());
                }
                return true;
            }
            return false;
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public String getQuery() {
        return editText.getText().toString();
    }

    /**
     * Puts the given text in the field without reporting a search.
     */
    public void setQuery(String query) {
        settingText = true;
        editText.setText(query != null ? query : "");
        settingText = false;
    }

    /**
     * Closes the search: the field is emptied and left, and the listener is told the search
     * finished with an empty query.
     */
    public void closeSearch() {
        closed = true;
        setQuery("");
        editText.clearFocus();
        hideKeyboard();
        if (searchListener != null) {
            searchListener.onSearchFinished("");
        }
    }

    public boolean isSearchClosed() {
        return closed;
    }

    /**
     * Leaves the field, keeping its text; the listener is told the search was cancelled.
     */
    public void collapse() {
        closed = true;
        editText.clearFocus();
        hideKeyboard();
        if (searchListener != null) {
            searchListener.onSearchCancelled();
        }
    }

    public boolean isCollapsed() {
        return closed;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
