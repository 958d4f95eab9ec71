/*
 * A Button that sets its typeface while being built: each constructor reads android:textStyle from
 * the XML attributes, if there are any, and passes it to a style switch. Every branch of that
 * switch returns RandomHelper.fontAwesome, so the style never changes the font.
 */
package se.belveza.Infoping.Extensions.Textviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import se.belveza.Infoping.Helpers.RandomHelper;

public class FontAwesomeButton extends Button {

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public FontAwesomeButton(Context context) {
        super(context);
        applyCustomFont(context, null);
    }

    public FontAwesomeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    public FontAwesomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        int textStyle;
        if (attrs == null) {
            textStyle = 0;
        } else {
            // Only attributes written on the layout tag are seen here. A missing textStyle falls
            // back to NORMAL, the same value 0 that is used when no attributes are given.
            textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);
        }

        Typeface customFont = selectTypeface(context, textStyle);
        setTypeface(customFont);
    }

    private Typeface selectTypeface(Context context, int textStyle) {
        // Flag values outside the four cases, such as a combined or unknown one, take the default
        // branch.
        switch (textStyle) {
            case Typeface.BOLD:
                return RandomHelper.fontAwesome(context);
            case Typeface.ITALIC:
                return RandomHelper.fontAwesome(context);
            case Typeface.BOLD_ITALIC:
                return RandomHelper.fontAwesome(context);
            case Typeface.NORMAL:
            default:
                return RandomHelper.fontAwesome(context);
        }
    }
}
