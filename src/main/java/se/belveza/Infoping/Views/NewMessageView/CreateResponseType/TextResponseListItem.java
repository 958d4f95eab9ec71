/*
 * A mutable pair of answer text and focus flag. The setters change the item in place, so every
 * holder of the same item sees the edits.
 */
package se.belveza.Infoping.Views.NewMessageView.CreateResponseType;

/**
 * One answer text of the text response type wizard, and whether its input has the focus.
 */
public class TextResponseListItem {

    private String text;
    private boolean focus;

    public TextResponseListItem(String text, boolean focus) {
        this.text = text;
        this.focus = focus;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isFocus() {
        return focus;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }
}
