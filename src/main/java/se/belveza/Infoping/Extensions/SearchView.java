/*
 * Wraps an inflated EditText and icon, found by id once inflation ends, into a single-line search
 * field. A built-in watcher turns the icon into a clear button while text is present and back into
 * a plain search icon when the field is empty. Focus changes are relayed to one listener, with
 * this view as the source. The other public methods delegate to the EditText, so they need
 * onFinishInflate to have run first.
 */
package se.belveza.Infoping.Extensions;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import se.belveza.Infoping.R;

public class SearchView extends LinearLayout {
    private EditText editText;
    private ImageView rightIndicator;
    private OnFocusChangeListener focusChangeListener;

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        editText = findViewById(R.id.search_input);
        rightIndicator = findViewById(R.id.search_icon);

        // Reports SearchView rather than the inner EditText, so the listener sees the compound
        // view.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (focusChangeListener != null)
                focusChangeListener.onFocusChange(SearchView.this, hasFocus);
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {  }

            @Override
            public void afterTextChanged(Editable editable) {
                 if (editable.length() > 0) {
                     rightIndicator.setImageResource(R.drawable.search_close);
                     // Clearing the text fires this watcher again with length 0, which restores
                     // the search icon and removes the click handler.
                     rightIndicator.setOnClickListener((view) -> editText.setText(""));
                } else {
                    rightIndicator.setImageResource(R.drawable.search);
                    rightIndicator.setOnClickListener(null);
                }
            }

        });

        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setHint(String text) {
        editText.setHint(text);
    }

    public void setFocusChangeListener(OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        // Adds the watcher alongside the built-in icon watcher rather than replacing it.
        editText.addTextChangedListener(textWatcher);
    }

    public void setIgnoreFocus(boolean ignoreFocus) {
        // Passing true makes the field unfocusable, so it cannot take keyboard input.
        editText.setFocusable(!ignoreFocus);
    }

    public boolean getFocus() {
        return editText.hasFocus();
    }

    public void focus() {
        editText.requestFocus();
    }
}
