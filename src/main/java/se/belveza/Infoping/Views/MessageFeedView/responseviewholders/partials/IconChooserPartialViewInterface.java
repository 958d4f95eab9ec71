/*
 * Declares what an icon-chooser response view supplies for each button: drawable resource ids and
 * background colours for the selected and deselected states, the number of buttons, and a flag for
 * the starting selection.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import se.belveza.Infoping.Entities.message.Question;

interface IconChooserPartialViewInterface {
    int getSelectedDrawable(Question question, int number, boolean isAnswered, boolean showSelected);

    int getDeSelectedDrawable(Question question, int number, boolean isAnswered, boolean showSelected);

    int getSelectedBackgroundColor(Question question, int number, boolean isAnswered, boolean showSelected);

    int getDeSelectedBackgroundColor(Question question, int number, boolean isAnswered, boolean showSelected);

    int getNumberOfButtons();

    boolean selectStartToValue();
}
