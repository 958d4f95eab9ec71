// Stand-in for the AutoLinkTextView library (not served by any registry here): a TextView that
// colours the links of the enabled modes and reports clicks on them.
package com.luseen.autolinklibrary;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoLinkTextView extends TextView {

    // Where matches overlap, the mode listed first keeps the text.
    private static final AutoLinkMode[] ORDER = {AutoLinkMode.MODE_EMAIL, AutoLinkMode.MODE_URL, AutoLinkMode.MODE_CUSTOM,
            AutoLinkMode.MODE_PHONE, AutoLinkMode.MODE_MENTION, AutoLinkMode.MODE_HASHTAG};

    private final Set<AutoLinkMode> modes = EnumSet.noneOf(AutoLinkMode.class);
    private final Map<AutoLinkMode, Integer> colors = new EnumMap<>(AutoLinkMode.class);
    private String customRegex;
    private boolean underline;
    private AutoLinkOnClickListener listener;

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableUnderLine() {
        underline = true;
    }

    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) {
        modes.addAll(Arrays.asList(autoLinkModes));
    }

    public void setCustomRegex(String regex) {
        customRegex = regex;
    }

    public void setCustomModeColor(int color) {
        colors.put(AutoLinkMode.MODE_CUSTOM, color);
    }

    public void setPhoneModeColor(int color) {
        colors.put(AutoLinkMode.MODE_PHONE, color);
    }

    public void setEmailModeColor(int color) {
        colors.put(AutoLinkMode.MODE_EMAIL, color);
    }

    public void setUrlModeColor(int color) {
        colors.put(AutoLinkMode.MODE_URL, color);
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.listener = listener;
    }

    private Pattern patternFor(AutoLinkMode mode) {
        switch (mode) {
            case MODE_HASHTAG: return Pattern.compile("#\\w+");
            case MODE_MENTION: return Pattern.compile("@\\w+");
            case MODE_URL: return Patterns.WEB_URL;
            case MODE_PHONE: return Patterns.PHONE;
            case MODE_EMAIL: return Patterns.EMAIL_ADDRESS;
            default: return customRegex == null || customRegex.isEmpty() ? null : Pattern.compile(customRegex);
        }
    }

    public void setAutoLinkText(String text) {
        SpannableString spannable = new SpannableString(text);
        for (AutoLinkMode mode : ORDER) {
            Pattern pattern = modes.contains(mode) ? patternFor(mode) : null;
            if (pattern == null) continue;
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                int start = matcher.start(), end = matcher.end();
                if (start == end || spannable.getSpans(start, end, ClickableSpan.class).length > 0) continue;
                spannable.setSpan(new LinkSpan(mode, matcher.group()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class LinkSpan extends ClickableSpan {
        private final AutoLinkMode mode;
        private final String matchedText;

        LinkSpan(AutoLinkMode mode, String matchedText) {
            this.mode = mode;
            this.matchedText = matchedText;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) listener.onAutoLinkTextClick(mode, matchedText);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            Integer color = colors.get(mode);
            ds.setColor(color != null ? color : ds.linkColor);
            ds.setUnderlineText(underline);
        }
    }
}
