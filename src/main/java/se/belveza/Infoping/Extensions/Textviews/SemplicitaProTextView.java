/*
 * A TextView that, outside the layout editor preview, sets its typeface from android:textStyle in
 * each constructor. It also offers setTextUnderlined, which shows text underlined from start to
 * end.
 */
package se.belveza.Infoping.Extensions.Textviews;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import se.belveza.Infoping.Helpers.RandomHelper;

public class SemplicitaProTextView extends TextView {

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public SemplicitaProTextView(Context context) {
        super(context);
        applyCustomFont(context, null);
    }

    public SemplicitaProTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    public SemplicitaProTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        // In the layout editor preview the view keeps its default typeface, since no font is
        // loaded.
        if(!isInEditMode()) {
            int textStyle;
            if (attrs == null) {
                textStyle = 0;
            } else {
                // Only attributes on the layout tag are read. A textStyle supplied through a style
                // resource is not seen, so the default NORMAL applies.
                textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);
            }

            Typeface customFont = selectTypeface(context, textStyle);
            setTypeface(customFont);
        }
    }

    public void setTextUnderlined(CharSequence string) {
        SpannableString content = new SpannableString(string);
        // setText replaces any text and spans already shown; an empty string yields an underline
        // span of length zero.
        content.setSpan(new UnderlineSpan(), 0, string.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        setText(content);
    }

    private Typeface selectTypeface(Context context, int textStyle) {
        switch (textStyle) {
            case Typeface.BOLD:
                return RandomHelper.semplicitaProBold(context);
            case Typeface.ITALIC:
                return RandomHelper.semplicitaProItalic(context);
            case Typeface.BOLD_ITALIC:
                // Bold-italic has no typeface of its own and shows as the regular one, as do
                // unknown values.
                return RandomHelper.semplicitaPro(context);
            case Typeface.NORMAL:
            default:
                return RandomHelper.semplicitaPro(context);
        }
    }
}
