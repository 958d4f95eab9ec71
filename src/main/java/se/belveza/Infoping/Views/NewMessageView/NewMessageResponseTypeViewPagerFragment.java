/*
 * Builds a read-only preview of one question's answer layout for a single pager page. onCreateView
 * reads the Question stored under "messageResponseType" in the arguments and switches on its
 * layout type. It then inflates the matching layout and fills it from the question's selectable
 * answers. Every branch that inflates a layout hooks its plus image to showButtonSelectionActivity
 * on the host, which therefore must be a CreateMessageActivity. The two-answer yes-first branch
 * and the Numbers branch also read localized labels through LanguageStringSQLManager, using the
 * language saved in the "prefs" preferences.
 */
package se.belveza.Infoping.Views.NewMessageView;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.MessageLayout;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Extensions.CustomSeekbar;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingFragment;

/**
 * A viewpager fragment that shows a preview of the question type passed in its arguments.
 * The picker uses a view pager and fills the views by calling this
 * with one of the messageResponseTypes (see ResponseTypeViewPagerAdapter)
 */

public class NewMessageResponseTypeViewPagerFragment extends InfopingFragment {

    /**
     * Set from the fragment arguments on every onCreateView call, so it stays null until the view
     * has been created once. It is public so code holding the fragment can read which question the
     * page shows.
     */
    public Question messageResponseType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get arguments
        messageResponseType = (Question)getArguments().getSerializable("messageResponseType");
        // Declared before the switch because all cases share one scope. Only the yes-first and
        // Numbers branches assign it, and each builds a new manager for the current language.
        LanguageStringSQLManager languageStringSQLManager;
        // Stays null for any layout type without a case, and that null is what onCreateView
        // returns for the page.
        View inflatedView = null;
        // The question must carry a layout with a type, since switching on a null enum value
        // throws a NullPointerException.
        switch (messageResponseType.getLayout().getType()) {

            // Checkboxes adds one checkbox row per selectable answer, in array order, each
            // labelled with the answer text. An empty answer array gives only the container and
            // its plus image.
            case Checkboxes:
                inflatedView = inflater.inflate(R.layout.response_type_button_container_plusbutton, container, false);
                ImageView addCheckboxButton = (ImageView) inflatedView.findViewById(R.id.response_type_button_container_plus_button);
                LinearLayout checkboxContainer = (LinearLayout) inflatedView.findViewById(R.id.response_type_button_container_container);
                for (Answer a : messageResponseType.getResponse().getSelectableAnswers()) {
                    RelativeLayout checkbox = (RelativeLayout) View.inflate(getActivity(), R.layout.response_type_checkbox, null);
                    TextView checkboxText = (TextView) checkbox.findViewById(R.id.response_type_checkbox_text);
                    checkboxText.setText(a.text);
                    checkboxContainer.addView(checkbox);
                }

                // findViewById returns null when the inflated layout lacks the id, so the guard
                // skips the listener instead of failing. The same guard repeats in every branch.
                if (addCheckboxButton != null) {
                    // The click casts the host activity to CreateMessageActivity and asks it to
                    // open the response type picker. Any other host would throw a
                    // ClassCastException on click.
                    addCheckboxButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CreateMessageActivity) getActivity()).showButtonSelectionActivity();
                        }
                    });
                }
                break;

            // Buttons_vertical reuses the checkbox container but adds one button row per answer,
            // stacked in array order.
            case Buttons_vertical:
                inflatedView = inflater.inflate(R.layout.response_type_button_container_plusbutton, container, false);
                ImageView addButtonsButton = (ImageView) inflatedView.findViewById(R.id.response_type_button_container_plus_button);
                LinearLayout verticalButtonContainer = (LinearLayout) inflatedView.findViewById(R.id.response_type_button_container_container);
                for (Answer a : messageResponseType.getResponse().getSelectableAnswers()) {
                    RelativeLayout button = (RelativeLayout) View.inflate(getActivity(), R.layout.response_type_button, null);
                    Button buttonHolder = (Button) button.findViewById(R.id.response_type_button_button);
                    buttonHolder.setText(a.text);
                    // With clickable and focusable both off, the button only displays the answer
                    // text and does not respond to taps or take focus in the preview.
                    buttonHolder.setClickable(false);
                    buttonHolder.setFocusable(false);
                    verticalButtonContainer.addView(button);
                }

                if (addButtonsButton != null) {
                    addButtonsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CreateMessageActivity) getActivity()).showButtonSelectionActivity();
                        }
                    });
                }
                break;
            // Both types share this code, and the answer count picks the layout: one answer uses
            // the button container, two use the paired layout, and any other count uses the
            // three-button layout. The two types differ only in the info text of the two-answer
            // layout.
            case Buttons_horizontal:
            case Buttons_yes_first:
                if (messageResponseType.getResponse().getSelectableAnswers().length == 1) { // A single button
                    inflatedView = inflater.inflate(R.layout.response_type_button_container_plusbutton, container, false);
                    ImageView addSingleButton = (ImageView) inflatedView.findViewById(R.id.response_type_button_container_plus_button);
                    LinearLayout singleButtonContainer = (LinearLayout) inflatedView.findViewById(R.id.response_type_button_container_container);
                    RelativeLayout button = (RelativeLayout) View.inflate(getActivity(), R.layout.response_type_button, null);
                    Button buttonHolder = (Button) button.findViewById(R.id.response_type_button_button);
                    // Only one answer exists in this branch, so index 0 is the whole array.
                    buttonHolder.setText(messageResponseType.getResponse().getSelectableAnswers()[0].text);
                    buttonHolder.setClickable(false);
                    buttonHolder.setFocusable(false);
                    singleButtonContainer.addView(button);

                    if (addSingleButton != null) {
                        addSingleButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CreateMessageActivity) getActivity()).showButtonSelectionActivity();
                            }
                        });
                    }
                } else if (messageResponseType.getResponse().getSelectableAnswers().length == 2) { // two buttons
                    // With two answers, the first goes on the first button and the second on the
                    // second, matching array order.
                    inflatedView = inflater.inflate(R.layout.response_type_two_buttons, container, false);
                    ImageView addTwoButton = (ImageView) inflatedView.findViewById(R.id.response_type_two_buttons_plus_button);
                    Button twoHorizontalButton1 = (Button) inflatedView.findViewById(R.id.response_type_two_buttons_button_one);
                    Button twoHorizontalButton2 = (Button) inflatedView.findViewById(R.id.response_type_two_buttons_button_two);
                    TextView yesFirstText = (TextView) inflatedView.findViewById(R.id.response_type_two_buttons_yes_first_info);

                    twoHorizontalButton1.setText(messageResponseType.getResponse().getSelectableAnswers()[0].text);
                    twoHorizontalButton2.setText(messageResponseType.getResponse().getSelectableAnswers()[1].text);

                    // Set up the yes first info text
                    if (messageResponseType.getLayout().getType() == MessageLayout.Type.Buttons_yes_first) {
                        // Only Buttons_yes_first makes the info text visible and fills it with the
                        // localized explanation; Buttons_horizontal takes the else branch.
                        yesFirstText.setVisibility(View.VISIBLE);

                        // The language code comes from the "selectedLanguage" preference and falls
                        // back to "en" when it has never been saved.
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                        languageStringSQLManager = new LanguageStringSQLManager(getActivity(), sharedPreferences.getString("selectedLanguage", "en"));

                        yesFirstText.setText(languageStringSQLManager.getLanguageString("v3_buttons", "lbl_yftxt").getSelectedString());
                    } else {
                        // For Buttons_horizontal the text is emptied, but its visibility is left
                        // as the layout defines it.
                        yesFirstText.setText("");
                    }


                    if (addTwoButton != null) {
                        addTwoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CreateMessageActivity) getActivity()).showButtonSelectionActivity();
                            }
                        });
                    }


                } else { // one x two
                    // Reached for any answer count other than one or two. It reads answers 0, 1
                    // and 2, so the question needs at least three; with four answers the fourth is
                    // not shown.
                    inflatedView = inflater.inflate(R.layout.response_type_one_x_two, container, false);
                    ImageView addOneXTwoButton = (ImageView) inflatedView.findViewById(R.id.response_type_one_x_two_plus_button);
                    Button oneXTwoButton1 = (Button) inflatedView.findViewById(R.id.response_type_one_x_two_one_button);
                    Button oneXTwoButton2 = (Button) inflatedView.findViewById(R.id.response_type_one_x_two_x_button);
                    Button oneXTwoButton3 = (Button) inflatedView.findViewById(R.id.response_type_one_x_two_two_button);

                    oneXTwoButton1.setText(messageResponseType.getResponse().getSelectableAnswers()[0].text);
                    oneXTwoButton2.setText(messageResponseType.getResponse().getSelectableAnswers()[1].text);
                    oneXTwoButton3.setText(messageResponseType.getResponse().getSelectableAnswers()[2].text);

                    if (addOneXTwoButton != null) {
                        addOneXTwoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CreateMessageActivity) getActivity()).showButtonSelectionActivity();
                            }
                        });
                    }
                }
                break;
            case Nps:
                // Nps reads only the first answer: its minValue and maxValue label the two slider
                // ends and set the seekbar range, coloured from the layout's start and end
                // colours. The progress then starts at getMax()/2 with integer division, so a max
                // of 9 gives 4.
                inflatedView = inflater.inflate(R.layout.response_type_nps_smaller, container, false);
                ImageView addNPSButton = (ImageView) inflatedView.findViewById(R.id.response_type_nps_plus_button);

                // Hide the strings as they aren't used
                inflatedView.findViewById(R.id.text_slider_start).setVisibility(View.GONE);
                // Only the numeric end values stay visible; both text labels are hidden.
                inflatedView.findViewById(R.id.text_slider_end).setVisibility(View.GONE);
                inflatedView.findViewById(R.id.slider).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true consumes every touch, so the seekbar never moves and the
                        // preview keeps its middle position.
                        return true;
                    }
                });

                // Set the values that are used
                Answer answer = messageResponseType.getResponse().getSelectableAnswers()[0];
                ((TextView)inflatedView.findViewById(R.id.value_slider_start)).setText(String.valueOf(answer.minValue));
                ((TextView)inflatedView.findViewById(R.id.value_slider_end)).setText(String.valueOf(answer.maxValue));

                ((CustomSeekbar)inflatedView.findViewById(R.id.slider)).setValuesAndColors(answer.minValue, answer.maxValue, messageResponseType.getLayout().getColorStart(), messageResponseType.getLayout().getColorEnd());
                // Start the slider in the middle
                int progress = (((CustomSeekbar)inflatedView.findViewById(R.id.slider)).getMax())/2;
                ((CustomSeekbar)inflatedView.findViewById(R.id.slider)).setProgress(progress);

                if (addNPSButton != null) {
                    addNPSButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CreateMessageActivity) getActivity()).showButtonSelectionActivity();
                        }
                    });
                }
                break;
            case Stars:
                // Stars reads no answers; it shows the rating layout with its text label hidden.
                inflatedView = inflater.inflate(R.layout.response_type_rating, container, false);
                ImageView addStarsButton = (ImageView) inflatedView.findViewById(R.id.response_type_rating_plus_button);
                inflatedView.findViewById(R.id.response_type_rating_text).setVisibility(View.GONE); // Hide text

                if (addStarsButton != null) {
                    addStarsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CreateMessageActivity) getActivity()).showButtonSelectionActivity();
                        }
                    });
                }
                break;
            case Mood:
                // Mood works like Stars: it reads no answers and hides the text label.
                inflatedView = inflater.inflate(R.layout.response_type_mood, container, false);
                ImageView addMoodButton = (ImageView) inflatedView.findViewById(R.id.response_type_mood_plus_button);
                inflatedView.findViewById(R.id.response_type_mood_text).setVisibility(View.GONE); // Hide text

                if (addMoodButton != null) {
                    addMoodButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CreateMessageActivity) getActivity()).showButtonSelectionActivity();
                        }
                    });
                }
                break;
            // Dates lists one row per answer using the number row layout, each showing the answer
            // text.
            case Dates:
                inflatedView = inflater.inflate(R.layout.response_type_button_container_plusbutton, container, false);
                ImageView addDatesButton = (ImageView) inflatedView.findViewById(R.id.response_type_button_container_plus_button);
                LinearLayout datesContainer = (LinearLayout) inflatedView.findViewById(R.id.response_type_button_container_container);
                for (Answer a : messageResponseType.getResponse().getSelectableAnswers()) {
                    RelativeLayout date = (RelativeLayout) View.inflate(getActivity(), R.layout.response_type_number, null);
                    TextView dateText = (TextView) date.findViewById(R.id.response_type_number_text);
                    dateText.setText(a.text);
                    datesContainer.addView(date);
                }

                if (addDatesButton != null) {
                    addDatesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CreateMessageActivity) getActivity()).showButtonSelectionActivity();
                        }
                    });
                }
                break;
            // Numbers shows a single row, not one per answer, built from the first answer's range.
            case Numbers:
                inflatedView = inflater.inflate(R.layout.response_type_button_container_plusbutton, container, false);
                ImageView addNumbersButton = (ImageView) inflatedView.findViewById(R.id.response_type_button_container_plus_button);
                LinearLayout numbersContainer = (LinearLayout) inflatedView.findViewById(R.id.response_type_button_container_container);

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                // A new manager is made on each view creation with the saved language, defaulting
                // to "en".
                languageStringSQLManager = new LanguageStringSQLManager(getActivity(), sharedPreferences.getString("selectedLanguage", "en"));

                RelativeLayout number = (RelativeLayout) View.inflate(getActivity(), R.layout.response_type_number, null);
                TextView numberText = (TextView) number.findViewById(R.id.response_type_number_text);
                // The text joins the localized label with the first answer's range, so with
                // minValue 1 and maxValue 10 it reads "<label> (1 - 10)". The default locale
                // controls how the numbers are formatted.
                numberText.setText(String.format(Locale.getDefault(), "%s (%d - %d)", languageStringSQLManager.getLanguageStringOpenClose("v3_new_msg", "lbl_select_number").getSelectedString(), messageResponseType.getResponse().getSelectableAnswers()[0].minValue, messageResponseType.getResponse().getSelectableAnswers()[0].maxValue));
                numbersContainer.addView(number);

                if (addNumbersButton != null) {
                    addNumbersButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CreateMessageActivity) getActivity()).showButtonSelectionActivity();
                        }
                    });
                }
                break;
            // Information reads no answers; its text is the layout's name.
            case Information:
                inflatedView = inflater.inflate(R.layout.response_type_information, container, false);
                ImageView infoPlus = (ImageView)inflatedView.findViewById(R.id.response_type_information_plus_button);
                TextView infoTextView = (TextView)inflatedView.findViewById(R.id.response_type_information_text);
                infoTextView.setText(messageResponseType.getLayout().getName());

                if (infoPlus != null) {
                    infoPlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CreateMessageActivity) getActivity()).showButtonSelectionActivity();
                        }
                    });
                }
                break;
            default:
                break;
        }

        // Returned to the pager as this page's content, and null only when the type matched no
        // case.
        return inflatedView;
    }

}
