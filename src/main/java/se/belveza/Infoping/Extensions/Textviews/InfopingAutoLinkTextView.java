/*
 * Construction first sets a typeface from RandomHelper chosen by android:textStyle, then registers
 * the link modes, with the date patterns joined into one custom regex. A tap comes back to this
 * view through onAutoLinkTextClick. For custom and phone matches it tries parseDate, which uses
 * dateRegex and dateFormats as parallel tables, and only a date later than now becomes a date
 * broadcast. URL and email matches are forwarded as they are, and hashtag or mention taps send
 * nothing.
 */
package se.belveza.Infoping.Extensions.Textviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.R;

/**
 * Phone, URL, email and date matches are coloured and underlined, and a click sends an in-app
 * (local) "START_ANDROID_ACTIVITY" broadcast whose "type" extra names the key that holds the value.
 */
public class InfopingAutoLinkTextView extends AutoLinkTextView implements AutoLinkOnClickListener {

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    /**
     * Entries must stay index-aligned with dateFormats, because the pattern at index i selects the
     * formats at dateFormats[i]. Each separator is matched on its own, so text mixing '-' and '/'
     * still matches a pattern, yet no format accepts it and parseDate yields null.
     */
    public String[] dateRegex = {
            "\\d{4}(-|\\/)\\d{2}(-|\\/)\\d{2}",
            "\\d{2}(-|\\/)\\d{2}(-|\\/)\\d{4}",
            "\\d{2}(-|\\/)\\d{2}(-|\\/)\\d{2}"
    };
    /**
     * Each entry lists the formats for the pattern at the same index; they are split on "##" and
     * tried in order. The last entry tries day-first before year-first, so text that is valid both
     * ways is read day-first whenever that reading lands in the future.
     */
    public String[] dateFormats = {
            "yyyy-MM-dd##yyyy/MM/dd",
            "dd-MM-yyyy##dd/MM/yyyy",
            "dd-MM-yy##dd/MM/yy##yy-MM-dd##yy/MM/dd"
    };

    public InfopingAutoLinkTextView(Context context) {
        super(context);
        applyCustomFont(context, null);
        setUpAutoLinking();
    }

    public InfopingAutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
        setUpAutoLinking();
    }

    private void setUpAutoLinking() {
        enableUnderLine();
        addAutoLinkMode(
                AutoLinkMode.MODE_PHONE,
                AutoLinkMode.MODE_URL,
                AutoLinkMode.MODE_EMAIL,
                AutoLinkMode.MODE_CUSTOM);
        // The patterns are joined with '|' into one alternation, so a single custom mode covers
        // all three shapes.
        StringBuilder regexBuilder = new StringBuilder();
        for(int i = 0; i < dateRegex.length; i++) {
            if(i > 0) regexBuilder.append("|");
            regexBuilder.append(dateRegex[i]);
        }
        setCustomRegex(regexBuilder.toString());
        setCustomModeColor(ContextCompat.getColor(getContext(), R.color.IPBlue));
        setPhoneModeColor(ContextCompat.getColor(getContext(), R.color.IPBlue));
        setEmailModeColor(ContextCompat.getColor(getContext(), R.color.IPBlue));
        setUrlModeColor(ContextCompat.getColor(getContext(), R.color.IPBlue));
        setAutoLinkOnClickListener(this);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        // Skipped in the layout editor preview, where the view keeps its default typeface.
        if(!isInEditMode()) {
            int textStyle;
            if (attrs == null) {
                textStyle = 0;
            } else {
                textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);
            }

            Typeface customFont = selectTypeface(context, textStyle);
            setTypeface(customFont);
        }
    }

    public void setTextUnderlined(CharSequence string) {
        SpannableString content = new SpannableString(string);
        content.setSpan(new UnderlineSpan(), 0, string.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        setText(content);
    }

    /**
     * NORMAL, BOLD_ITALIC and any other value all get the regular typeface; only BOLD and ITALIC
     * get typefaces of their own.
     */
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

    @Override
    public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
        switch (autoLinkMode) {
            case MODE_CUSTOM:
                // A date-shaped match that cannot be read, or is not after now, is ignored and
                // nothing is broadcast.
                Date customDate = parseDate(matchedText);
                if(customDate != null) onCalendarEvent(customDate);
                break;
            case MODE_EMAIL:
                onEmailEvent(matchedText);
                break;
            case MODE_HASHTAG:
                break;
            case MODE_MENTION:
                break;
            case MODE_PHONE:
                // Dates may also be matched as phone numbers
                Date phoneDate = parseDate(matchedText);
                // Only a future date wins here. Otherwise, including for past dates, the text goes
                // out as a phone number.
                if(phoneDate != null) onCalendarEvent(phoneDate);
                else onPhoneEvent(matchedText);
                break;
            case MODE_URL:
                onURLEvent(matchedText);
                break;
            default:
                break;
        }
    }

    /**
     * Patterns are tried in array order, and String.matches needs the whole text to fit, so the
     * first pattern that fits picks one format group. Text that fits no pattern, such as a plain
     * phone number, returns null.
     */
    private Date parseDate(String date) {
        for(int i = 0; i < dateRegex.length; i++) {
            if(date.matches(dateRegex[i])) {
                String[] formatsToCheck = dateFormats[i].split("##");
                return parseDateWithDateFormats(date, formatsToCheck);
            }
        }
        return null;
    }
    private Date parseDateWithDateFormats(String date, String[] formats) {
        long now = Calendar.getInstance().getTimeInMillis();
        for(String format : formats) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
            // Strict, so a month-first date such as "12/25/2031" is no date instead of a later one.
            dateFormat.setLenient(false);
            try {
                // On success the text is parsed twice, and a format that gives a past or current
                // time is skipped rather than returned. A middle group of 13 fails every format
                // here, since each one puts MM in the middle, so such text is never a date.
                if(dateFormat.parse(date).getTime() > now) return dateFormat.parse(date);
            } catch (ParseException e) {}
        }
        return null;
    }

    private void onURLEvent(String url) {
        Intent intent = new Intent("START_ANDROID_ACTIVITY");
        intent.putExtra("type", "url");
        intent.putExtra("url", url);
        // LocalBroadcastManager delivers only to receivers registered inside this app's process;
        // if none is registered, the tap has no effect.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
    private void onPhoneEvent(String number) {
        Intent intent = new Intent("START_ANDROID_ACTIVITY");
        intent.putExtra("type", "phone");
        intent.putExtra("phone", number);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
    private void onEmailEvent(String email) {
        Intent intent = new Intent("START_ANDROID_ACTIVITY");
        intent.putExtra("type", "email");
        intent.putExtra("email", email);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
    private void onCalendarEvent(Date date) {
        Intent intent = new Intent("START_ANDROID_ACTIVITY");
        intent.putExtra("type", "date");
        // The Date goes in as a Serializable extra, so receivers read it with
        // getSerializableExtra.
        intent.putExtra("date", date);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
