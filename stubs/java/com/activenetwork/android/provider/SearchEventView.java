/*
 * Stand-in for com.activenetwork.android.provider.SearchEventView, the event search bar of an
 * outside library that no registry serves. Written from the app's callers (event search and
 * location search screens): a LinearLayout holding an EditText, with getEditText, setText,
 * submitSearch, finishSearch, exitSearch, hideKeyboard, isSearchActive, isSearching,
 * getSearchViewMode, setListener, its Listener and the Mode enum. The two screens were written
 * against two versions of the listener (onSearchAction/onCancel and onQuerySubmitted/
 * onSearchCleared); the stand-in reports each event under both names, and a screen overrides the
 * ones it knows.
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

public class SearchEventView extends LinearLayout {

    /**
     * State of the bar: Default (idle, nothing typed), Edit (the user is typing), Searching (a
     * query was submitted), Results (the search finished and its results are shown).
     */
    public enum Mode {Default, Edit, Searching, Results}

    /**
     * Told of the bar's course. Every method has an empty default, so a screen overrides only
     * the ones it needs.
     */
    public interface Listener {
        /** The bar changed its mode. */
        default void onModeChanged(Mode mode) {
        }

        /** A query was submitted (keyboard search key or submitSearch). */
        default void onSearchAction(String query) {
        }

        /** The same as onSearchAction, under the other version's name. */
        default void onQuerySubmitted(String query) {
        }

        /** The search was left and its text cleared. */
        default void onCancel() {
        }

        /** The same as onCancel, under the other version's name. */
        default void onSearchCleared() {
        }
    }

    private EditText editText;
    private Listener listener;
    private Mode mode = Mode.Default;
    /** Set while the bar changes its own text, so that the edit mode is not entered. */
    private boolean settingText;

    public SearchEventView(Context context) {
        super(context);
        init(context);
    }

    public SearchEventView(Context context, AttributeSet attrs) {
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
            if (hasFocus && mode != Mode.Searching) {
                setMode(Mode.Edit);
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
                if (!settingText && mode != Mode.Edit) {
                    setMode(Mode.Edit);
                }
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                submitSearch();
                return true;
            }
            return false;
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Puts the text in the field without entering the edit mode.
     */
    public void setText(String text) {
        settingText = true;
        editText.setText(text != null ? text : "");
        editText.setSelection(editText.getText().length());
        settingText = false;
    }

    /**
     * Submits the field's text: the bar turns to Searching and the listener gets the query. An
     * empty query is not submitted.
     */
    public void submitSearch() {
        String query = editText.getText().toString().trim();
        if (query.length() == 0) {
            return;
        }
        hideKeyboard();
        editText.clearFocus();
        setMode(Mode.Searching);
        if (listener != null) {
            listener.onSearchAction(query);
            listener.onQuerySubmitted(query);
        }
    }

    /**
     * Marks the running search as done; the bar shows Results. The caller updates its own screen,
     * so the listener is not told.
     */
    public void finishSearch() {
        hideKeyboard();
        mode = Mode.Results;
    }

    /**
     * Leaves the search: the text is cleared, the bar returns to Default and the listener is told.
     */
    public void exitSearch() {
        setText("");
        hideKeyboard();
        editText.clearFocus();
        setMode(Mode.Default);
        if (listener != null) {
            listener.onCancel();
            listener.onSearchCleared();
        }
    }

    /**
     * True once a query was submitted, while it runs and while its results are shown.
     */
    public boolean isSearchActive() {
        return mode == Mode.Searching || mode == Mode.Results;
    }

    /**
     * True whenever the bar is not idle: while typing, searching or showing results.
     */
    public boolean isSearching() {
        return mode != Mode.Default;
    }

    public Mode getSearchViewMode() {
        return mode;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private void setMode(Mode newMode) {
        if (mode != newMode) {
            mode = newMode;
            if (listener != null) {
                listener.onModeChanged(newMode);
            }
        }
    }
}
