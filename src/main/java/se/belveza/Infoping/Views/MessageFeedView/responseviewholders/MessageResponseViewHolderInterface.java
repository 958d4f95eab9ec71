/*
 * Gives every message view holder an answer-button flag and a layout step.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

interface MessageResponseViewHolderInterface {
    boolean hasAnswerButton();
    void setUpLayout();
}
