/*
 * An EditText that sets its typeface from android:textStyle and its text size to 16sp while being
 * built, and gives up focus on the back key or the Done action. On its first draw it makes its
 * parent focusable, so that clearing focus has somewhere to go. It also records every TextWatcher
 * added through addTextChangedListener, so clearWatchers can remove them all at once.
 */
package se.belveza.Infoping.Extensions.Textviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;

import se.belveza.Infoping.Helpers.RandomHelper;

public class SemplicitaProEditText extends EditText {

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    /**
     * Holds only the watchers added through this class's override; the same watcher added twice is
     * stored twice.
     */
    private ArrayList<TextWatcher> watchers = new ArrayList<>();

    public SemplicitaProEditText(Context context) {
        super(context);
        applyCustomFont(context, null);
    }

    public SemplicitaProEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    public SemplicitaProEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        int textStyle;
        if (attrs == null) {
            textStyle = 0;
        } else {
            textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);
        }

        Typeface customFont = selectTypeface(context, textStyle);
        setTypeface(customFont);
        // Set after the superclass constructor, so it overrides any textSize given in the layout
        // XML.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }
    private Typeface selectTypeface(Context context, int textStyle) {
        switch (textStyle) {
            case Typeface.BOLD:
                return RandomHelper.semplicitaProBold(context);
            case Typeface.ITALIC:
                return RandomHelper.semplicitaProItalic(context);
            case Typeface.BOLD_ITALIC:
                return RandomHelper.semplicitaPro(context);
            case Typeface.NORMAL:
            default:
                return RandomHelper.semplicitaPro(context);
        }
    }

    /**
     * Set to false on the first onDraw, so the parent setup there runs once per instance.
     */
    private boolean firstDraw = true;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(firstDraw) {
            firstDraw = false;
            // Let the parent take focus so this field can lose it
            if(getParent() != null && getParent() instanceof View) {
                View parentView = (View) getParent();
                parentView.setFocusable(true);
                parentView.setFocusableInTouchMode(true);
            }
        }
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        watchers.add(watcher);
    }

    public void clearWatchers() {
        // Calling this twice does no harm, because the second pass finds an empty list.
        for(TextWatcher watcher : watchers) removeTextChangedListener(watcher);
        watchers.clear();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Runs before the input method sees the key. Both the down and up events clear focus, and
        // the event is still passed on to super.
        if(keyCode == KeyEvent.KEYCODE_BACK) clearFocus();
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        if(actionCode == EditorInfo.IME_ACTION_DONE) {
            // Posted so that focus is cleared after the current event, once super's handling of
            // the action has finished.
            post(this::clearFocus);
        }
    }
}
