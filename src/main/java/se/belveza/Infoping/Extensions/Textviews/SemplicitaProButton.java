/*
 * A Button that sets its typeface from android:textStyle while being built, except in the layout
 * editor preview. Code can switch the style later through setStyle. Both paths share the same
 * style-to-typeface switch.
 */
package se.belveza.Infoping.Extensions.Textviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import se.belveza.Infoping.Helpers.RandomHelper;

public class SemplicitaProButton extends Button {

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public SemplicitaProButton(Context context) {
        super(context);
        // The constructor without attributes always ends with the regular typeface, since style 0
        // is NORMAL.
        if(!isInEditMode()) applyCustomFont(context, null);
    }

    public SemplicitaProButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()) applyCustomFont(context, attrs);
    }

    public SemplicitaProButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) applyCustomFont(context, attrs);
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
    }

    /**
     * Expects a Typeface style constant such as Typeface.BOLD; any other value falls back to the
     * regular typeface.
     */
    public void setStyle(int textStyle) {
        Typeface customFont = selectTypeface(getContext(), textStyle);
        setTypeface(customFont);
    }

    private Typeface selectTypeface(Context context, int textStyle) {
        switch (textStyle) {
            case Typeface.BOLD:
                return RandomHelper.semplicitaProBold(context);
            case Typeface.ITALIC:
                return RandomHelper.semplicitaProItalic(context);
            case Typeface.BOLD_ITALIC:
                // Bold-italic maps to the italic typeface here, while SemplicitaProTextView and
                // SemplicitaProEditText map it to the regular one.
                return RandomHelper.semplicitaProItalic(context);
            case Typeface.NORMAL:
            default:
                return RandomHelper.semplicitaPro(context);
        }
    }
}
