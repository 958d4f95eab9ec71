/*
 * Renders the answer controls for the question being built in the wizard, so the author sees them
 * as recipients would. It reads the question from the hosting activity's shared responseType,
 * switches on its layout type, and inflates one row per selectable answer into
 * responseItemContainer, adding a single send button for checkbox, number and date layouts.
 * onCreateView must look up the views and set context and the language manager before
 * setupButtonContainer runs, because the rows and labels use both. The help icon opens a dialog
 * whose text depends on the response type chosen in the first step.
 */
package se.belveza.Infoping.Views.NewMessageView.CreateResponseType;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

public class CreateResponseTypeStepFourFragment extends CreateResponseTypeFragment implements View.OnClickListener {


    TextView headerText;
    LinearLayout responseItemContainer;
    ImageView questionMarkButton;

    Context context;
    LanguageStringSQLManager languageStringSQLManager;

    /**
     * Last value confirmed in the number dialog. It seeds the picker the next time the dialog
     * opens and is 0 until the first confirmation.
     */
    int selectedNumber = 0;


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_create_response_type_step_four, container, false);

        headerText = view.findViewById(R.id.create_response_type_step_four_fragment_header);
        responseItemContainer = view.findViewById(R.id.create_response_type_step_four_item_container);
        questionMarkButton = view.findViewById(R.id.create_response_type_step_four_fragment_questionmark);

        questionMarkButton.setOnClickListener(this);


        // context must be set before setCorrectLanguageForViews, which reads shared preferences
        // through it, and before setupButtonContainer, which inflates every row with it.
        context = getActivity();
        setCorrectLanguageForViews();

        setupButtonContainer();

        return view;
    }

    private void setCorrectLanguageForViews() {
        // The language code comes from the "selectedLanguage" entry of the private "prefs"
        // preferences, falling back to "en". The manager is kept in a field because
        // setupButtonContainer and onClick look up more strings with it.
        languageStringSQLManager = new LanguageStringSQLManager(context, context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage", "en"));

        headerText.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_hl6").getSelectedString());
    }

    /**
     * Each case appends views to responseItemContainer without removing any first, so a second
     * call adds a second set after the first.
     */
    public void setupButtonContainer() {
        Question question = getMainActivity().responseType.question;
        switch (question.getLayout().getType()) {

            // Vertical and yes-first layouts share one path: one button per selectable answer,
            // added in array order in the container's existing orientation.
            case Buttons_vertical:
            case Buttons_yes_first : {
                for (Answer answer : question.getResponse().getSelectableAnswers()) {
                    RelativeLayout v = (RelativeLayout) View.inflate(context, R.layout.response_type_button, null);
                    Button button = v.findViewById(R.id.response_type_button_button);

                    button.setText(answer.text);

                    responseItemContainer.addView(v);
                }
            } break;
            case Buttons_horizontal: {
                responseItemContainer.setOrientation(LinearLayout.HORIZONTAL);
                // The weight sum equals the answer count, and each button gets weight 1 with zero
                // width, so the buttons split the row equally; with 4 answers each takes a
                // quarter.
                responseItemContainer.setWeightSum(question.getResponse().getSelectableAnswers().length);

                int marginDP = 5;
                int marginPX = RandomHelper.dpToPx(marginDP, getActivity());

                for (int i = 0; i < question.getResponse().getSelectableAnswers().length; i++) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.weight = 1;

                    // Margins go only on inner edges. With 3 answers the first button gets just a
                    // right margin, the middle both, and the last just a left margin, so each gap
                    // is two margins wide and the outer edges sit flush.
                    if (i > 0) {
                        lp.leftMargin = marginPX;
                    }

                    if (i < question.getResponse().getSelectableAnswers().length - 1) {
                        lp.rightMargin = marginPX;
                    }

                    Answer answer = question.getResponse().getSelectableAnswers()[i];

                    RelativeLayout v = (RelativeLayout) View.inflate(context, R.layout.response_type_button, null);
                    Button button = v.findViewById(R.id.response_type_button_button);

                    button.setText(answer.text);

                    responseItemContainer.addView(v, lp);
                }

            } break;
            case Checkboxes: {
                for (Answer answer : question.getResponse().getSelectableAnswers()) {
                    RelativeLayout v = (RelativeLayout) View.inflate(context, R.layout.response_type_checkbox, null);
                    TextView text = v.findViewById(R.id.response_type_checkbox_text);
                    ImageView checkbox = v.findViewById(R.id.response_type_checkbox_checkbox);

                    text.setText(answer.text);

                    // Selection state lives on the row view itself. Each click flips it and swaps
                    // the checkbox image to match, so rows toggle independently of one another.
                    v.setSelected(false);
                    v.setOnClickListener((View view)  -> {
                        view.setSelected(!view.isSelected());
                        checkbox.setImageResource((view.isSelected() ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked));
                    });

                    responseItemContainer.addView(v);
                }

                {
                    // After all checkbox rows comes one send button labelled from the language
                    // table.
                    RelativeLayout v = (RelativeLayout) View.inflate(context, R.layout.response_type_button, null);
                    Button button = v.findViewById(R.id.response_type_button_button);

                    button.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "btn_send").getSelectedString());

                    responseItemContainer.addView(v);
                }
            } break;
            case Numbers: {
                {
                    RelativeLayout v = (RelativeLayout) View.inflate(context, R.layout.response_type_number, null);
                    TextView text = v.findViewById(R.id.response_type_number_text);
                    // The label shows the prompt plus the range of the first selectable answer,
                    // for example the prompt followed by (1 - 10) when minValue is 1 and maxValue
                    // is 10. The array must hold at least one answer, or the [0] index throws.
                    text.setText(String.format(Locale.getDefault(), "%s (%d - %d)", languageStringSQLManager.getLanguageStringOpenClose("v3_new_msg", "lbl_select_number").getSelectedString(), question.getResponse().getSelectableAnswers()[0].minValue, question.getResponse().getSelectableAnswers()[0].maxValue));

                    {
                        RelativeLayout sendButtonView = (RelativeLayout) View.inflate(context, R.layout.response_type_button, null);
                        Button button = sendButtonView.findViewById(R.id.response_type_button_button);

                        button.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "btn_send").getSelectedString());

                        // Tapping the number row opens a picker dialog
                        v.setOnClickListener(view -> {
                            Dialog myDialog;
                            Button closeDialogButton;
                            NumberPicker numberPicker;

                            // A new dialog is built on every tap. The title bar is removed and the
                            // window background made transparent, so only the custom layout's own
                            // drawing shows.
                            myDialog = new Dialog(getActivity());
                            myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            myDialog.setContentView(R.layout.custom_dialog_numberpicker);
                            closeDialogButton = myDialog.findViewById(R.id.custom_dialog_numberpicker_button);
                            numberPicker = myDialog.findViewById(R.id.custom_dialog_numberpicker_picker);
                            closeDialogButton.setText(languageStringSQLManager.getLanguageString("v1_reg", "btn_ok").getSelectedString());

                            // The picker bounds come from the response's min and max, not from the
                            // first answer's minValue and maxValue used in the label.
                            numberPicker.setMinValue(question.getResponse().getMin());
                            numberPicker.setMaxValue(question.getResponse().getMax());
                            // Reopening starts at the last confirmed value; before any
                            // confirmation this passes 0.
                            numberPicker.setValue(selectedNumber);

                            // The value is stored only when OK is pressed. After a pick, the label
                            // shows just the number and no longer shows the prompt and range.
                            closeDialogButton.setOnClickListener(clickedView -> {
                                myDialog.dismiss();
                                selectedNumber = numberPicker.getValue();
                                text.setText(Integer.toString(selectedNumber));
                            });

                            myDialog.show();

                        });

                        // The number row goes above its send button.
                        responseItemContainer.addView(v);
                        responseItemContainer.addView(sendButtonView);

                    }



                }
            } break;
            case Dates:
                // Dates reuse the number row layout as a plain text row per answer, with no click
                // handler, followed by one send button.
                for (Answer answer : question.getResponse().getSelectableAnswers()) {
                    RelativeLayout v = (RelativeLayout) View.inflate(context, R.layout.response_type_number, null);
                    TextView text = v.findViewById(R.id.response_type_number_text);

                    text.setText(answer.text);

                    responseItemContainer.addView(v);
                }

                {
                    RelativeLayout v = (RelativeLayout) View.inflate(context, R.layout.response_type_button, null);
                    Button button = v.findViewById(R.id.response_type_button_button);

                    button.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "btn_send").getSelectedString());

                    responseItemContainer.addView(v);
                }
                break;
            default:
                break;
        }
    }

    @Override public void onClick(View view) {
        // Only the help icon is registered with this listener. A "string" type shows one help
        // entry, while "number" and any other type show the same second entry; the close label is
        // shared.
        if (view.equals(questionMarkButton)) {
            String title, messageString, closeString;
            if (getMainActivity().responseType.getType().equals("string")) {
                title = languageStringSQLManager.getLanguageString("v3_helpEj6", "lbl_title").getSelectedString();
                messageString = languageStringSQLManager.getLanguageString("v3_helpEj6", "lbl_msg").getSelectedString();
                closeString = languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString();
            }
            else if (getMainActivity().responseType.getType().equals("number")) {
                title = languageStringSQLManager.getLanguageString("v3_helpEj8", "lbl_title").getSelectedString();
                messageString = languageStringSQLManager.getLanguageString("v3_helpEj8", "lbl_msg").getSelectedString();
                closeString = languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString();
            }
            else {
                title = languageStringSQLManager.getLanguageString("v3_helpEj8", "lbl_title").getSelectedString();
                messageString = languageStringSQLManager.getLanguageString("v3_helpEj8", "lbl_msg").getSelectedString();
                closeString = languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString();
            }

            DialogUtils.showDialog(context, title, messageString, closeString, false);
        }
    }
}
