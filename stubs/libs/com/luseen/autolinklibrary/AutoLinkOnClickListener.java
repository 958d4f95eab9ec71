// Stand-in for the AutoLinkTextView library (not served by any registry here): told of a link click.
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
