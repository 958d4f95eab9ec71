/*
 * Lets subclasses set the icon count, the drawable and background color for each selected or
 * deselected icon given the answered state, and whether a selection fills icons from the start.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

interface IconChooserViewHolderInterface {
    int getNumberOfButtons();

    int getSelectedDrawable(int index, boolean isAnswered, boolean hasAnswered);

    int getSelectedBackgroundColor(int index, boolean isAnswered, boolean hasAnswered);

    int getDeSelectedDrawable(int index, boolean isAnswered, boolean hasAnswered);

    int getDeSelectedBackgroundColor(int index, boolean isAnswered, boolean hasAnswered);

    boolean selectStartToValue();
}
