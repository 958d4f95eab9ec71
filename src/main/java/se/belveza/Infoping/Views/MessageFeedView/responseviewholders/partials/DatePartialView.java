/*
 * Renders a date response as one vertical row per answer, where each row has three radio-style
 * icons, each with a label and a row tint. DynamicPartialView.setUpLayout first makes sure enough
 * rows exist and then calls setUpButtons here. setUpButtons puts each row's answer text, icon
 * states and background colour in place from the Question, and attaches a click listener per row.
 * The listener writes the chosen column index as a string into that row's Answer.value. The labels
 * and colours live in static arrays shared by every instance. updateLanguage can refresh the
 * labels.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

/*
    Partial class responsible for handling the view of date responses.
    Displays one row per answer, each with three selectable options, using the information from the Question object.
 */
public class DatePartialView extends DynamicPartialView {

    /**
     * Each row offers this many options. Icon i, label i and colour i all describe option i.
     */
    private static final int NUMBER_OF_OPTIONS = 3;
    /**
     * Shared by all instances and filled by the first constructor only. Entry i tints a row whose
     * chosen column is i.
     */
    private static int[] backgroundColors;
    /**
     * Static, so updateLanguage changes the labels for every instance. A row shows new labels only
     * when setUpButtons runs for it again.
     */
    private static String[] alternativeTexts;

    public DatePartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context, viewHolder, languageStringSQLManager);

        if (backgroundColors == null) {
            backgroundColors = new int[NUMBER_OF_OPTIONS];
            backgroundColors[0] = Color.parseColor("#ECF9F3");
            backgroundColors[1] = Color.parseColor("#FEFCE8");
            backgroundColors[2] = Color.parseColor("#FDF2F2");
        }

        if (alternativeTexts == null) {
            alternativeTexts = new String[NUMBER_OF_OPTIONS];
            alternativeTexts[0] = languageStringSQLManager.getLanguageString("_stats", "yes_no_yes").getSelectedString();
            alternativeTexts[1] = languageStringSQLManager.getLanguageString("v3_stats", "lbl_(yes)").getSelectedString();
            alternativeTexts[2] = languageStringSQLManager.getLanguageString("_stats", "yes_no_no").getSelectedString();
        }
    }

    /**
     * Builds a new label array from the same three language keys the constructor uses, so rows
     * bound afterwards show the current language.
     */
    public static void updateLanguage(LanguageStringSQLManager languageStringSQLManager) {
        alternativeTexts = new String[NUMBER_OF_OPTIONS];
        alternativeTexts[0] = languageStringSQLManager.getLanguageString("_stats", "yes_no_yes").getSelectedString();
        alternativeTexts[1] = languageStringSQLManager.getLanguageString("v3_stats", "lbl_(yes)").getSelectedString();
        alternativeTexts[2] = languageStringSQLManager.getLanguageString("_stats", "yes_no_no").getSelectedString();
    }

    @Override
    public int getOrientation() {
        return LinearLayout.VERTICAL;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.list_message_response_date_row_v2;
    }

    @Override
    protected int getLayoutRes() {
        // This returns the same shared dynamic layout as getDefaultDynamicLayout.
        // getLayoutResource, by contrast, gives the per-row layout that setUpLayout inflates into
        // responseContainer.
        return R.layout.common_message_response_dynamic_v3;
    }

    /**
     * Row j of responseContainer must already exist, which setUpLayout ensures before calling
     * this. Unanswered questions read from my selected answers: as in DateViewHolder.setMessage,
     * every selectable answer is added there with value "-1" on the first bind.
     */
    @Override
    public void setUpButtons(int answers, Question question) {
        // The emptiness check stops repeated binds from adding the answers a second time. The
        // seeded entries are the selectable Answer objects themselves, so a later click writes
        // into the question's own answer list.
        if (!question.isAnswered() && question.getMyAnswer().getSelectedAnswers().isEmpty()) {
            for (Answer e : question.getResponse().getSelectableAnswers()) {
                e.value = "-1";
                question.getMyAnswer().getSelectedAnswers().add(e);
            }
        }
        for (int j = 0; j < answers; j++) {
            final ImageView[] icons = new ImageView[NUMBER_OF_OPTIONS];
            final TextView[] texts = new TextView[NUMBER_OF_OPTIONS];
            Answer answer;

            // An answered question reads the selectable answers by position. An unanswered one
            // reads my selected answers by position; after seeding, these line up with the
            // selectable answers.
            if (question.isAnswered()){
                answer = question.getResponse().getSelectableAnswers()[j];
            } else {
                answer = question.getMyAnswer().getSelectedAnswers().get(j);
            }

            final View row = responseContainer.getChildAt(j);
            ((TextView) row.findViewById(R.id.response_type_number_text)).setText(answer.textFormatted);
            final Answer finalAnswer = answer;
            // One listener serves all three icons of the row. It reads the icons array, which the
            // loop below fills before any click can happen. Tapping icon 1 checks it, unchecks the
            // others, tints the row with backgroundColors[1] and stores "1" in the answer's value.
            final View.OnClickListener onClickListener = view -> {
                for (ImageView imageView : icons) {
                    if (view == imageView)
                        imageView.setImageResource(R.drawable.checkbox_radiobutton);
                    else
                        imageView.setImageResource(R.drawable.checkbox_unchecked);
                }
                int selectedColumn = (int) view.getTag();
                row.setBackgroundColor(selectedColumn != -1 ? backgroundColors[selectedColumn] : Color.WHITE);
                finalAnswer.value = Integer.toString(selectedColumn);
            };

            for (int i = 0; i < icons.length; i++) {
                String iconResourceName = "response_icon_" + i;
                // The row layout must define ids response_icon_0 to response_icon_2 and
                // response_text_0 to response_text_2. A missing id resolves to 0, and the next
                // call then fails on a null view.
                int iconIdentifier = row.getResources().getIdentifier(iconResourceName, "id", root.getContext().getPackageName());
                icons[i] = row.findViewById(iconIdentifier);
                icons[i].setTag(i);

                String textResourceName = "response_text_" + i;
                int textIdentifier = row.getResources().getIdentifier(textResourceName, "id", root.getContext().getPackageName());
                texts[i] = row.findViewById(textIdentifier);
                texts[i].setText(alternativeTexts[i]);

                // The chosen column is the same for every icon in the row. Answered case: it comes
                // from the saved answer with the same text, so value "2" checks icon 2, and no
                // match leaves -1. Unanswered case: it is the answer's own value, which is "-1"
                // right after seeding. A value that is not an integer makes parseInt throw.
                int chosenColumn = -1;
                if (question.isAnswered()) {
                    boolean shouldSearch = true;
                    if (question.getMyAnswer().getSelectedAnswers() != null) {
                        for (int l = 0; l < question.getMyAnswer().getSelectedAnswers().size(); l++) {
                            if (question.getMyAnswer().getSelectedAnswers().get(l).text.equals(answer.text)) {
                                chosenColumn = Integer.parseInt(question.getMyAnswer().getSelectedAnswers().get(l).value);
                                shouldSearch = false;
                                break;
                            }
                        }
                    }
                    if (shouldSearch) {
                        chosenColumn = -1;
                    }
                } else {
                    chosenColumn = Integer.parseInt(answer.value);
                }

                // A column of -1 leaves the row white and every icon unchecked.
                row.setBackgroundColor(chosenColumn != -1 ? backgroundColors[chosenColumn] : Color.WHITE);
                icons[i].setImageResource(chosenColumn == i ? R.drawable.checkbox_radiobutton : R.drawable.checkbox_unchecked);
                icons[i].setOnClickListener(onClickListener);
                // Clicks are allowed only while the holder is active and the question is still
                // open. An answered question shows its stored choice read-only.
                icons[i].setEnabled(!viewHolder.isDisabled && !question.isAnswered());
            }
        }
    }
}
