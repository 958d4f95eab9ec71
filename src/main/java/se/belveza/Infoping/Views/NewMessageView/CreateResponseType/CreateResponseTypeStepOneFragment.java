/*
 * First wizard step, where the user picks a string, number or date response type. onClick writes
 * the tag of the tapped choice container into the hosting CreateResponseTypeActivity's
 * responseType. setResponseTypeDrawables then redraws the three indicators from that stored type,
 * so the mark reflects the activity's state rather than which view was touched. Because the type
 * lives on the activity, coming back to this step shows the earlier choice, and later steps such
 * as the help in step four read it from there.
 */
package se.belveza.Infoping.Views.NewMessageView.CreateResponseType;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingFragment;

//NEW MESSAGE SELECT RESPONSE TYPE - STEP ONE
public class CreateResponseTypeStepOneFragment extends InfopingFragment implements View.OnClickListener {

    TextView headerText;
    LinearLayout choiceOneContainer;
    LinearLayout choiceTwoContainer;
    LinearLayout choiceThreeContainer;

    ImageView choiceOneCheckbox;
    ImageView choiceTwoCheckbox;
    ImageView choiceThreeCheckbox;

    TextView choiceOneText;
    TextView choiceTwoText;
    TextView choiceThreeText;

    ImageView questionMarkButton;

    Context context;

    LanguageStringSQLManager languageStringSQLManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_response_type_step_one, container, false);

        headerText = view.findViewById(R.id.create_response_type_step_one_fragment_header);
        choiceOneContainer = view.findViewById(R.id.create_response_type_step_one_fragment_container_one);
        choiceTwoContainer = view.findViewById(R.id.create_response_type_step_one_fragment_container_two);
        choiceThreeContainer = view.findViewById(R.id.create_response_type_step_one_fragment_container_three);
        choiceOneCheckbox = view.findViewById(R.id.create_response_type_step_one_fragment_choice_one_radio);
        choiceTwoCheckbox = view.findViewById(R.id.create_response_type_step_one_fragment_choice_two_radio);
        choiceThreeCheckbox = view.findViewById(R.id.create_response_type_step_one_fragment_choice_three_radio);
        choiceOneText = view.findViewById(R.id.create_response_type_step_one_fragment_choice_one_text);
        choiceTwoText = view.findViewById(R.id.create_response_type_step_one_fragment_choice_two_text);
        choiceThreeText = view.findViewById(R.id.create_response_type_step_one_fragment_choice_three_text);
        questionMarkButton = view.findViewById(R.id.create_response_type_step_one_fragment_questionmark);

        // All four clickable views share this fragment as listener. onClick tells the help icon
        // apart and treats every other view as a choice container.
        choiceOneContainer.setOnClickListener(this);
        choiceTwoContainer.setOnClickListener(this);
        choiceThreeContainer.setOnClickListener(this);
        questionMarkButton.setOnClickListener(this);

        setResponseTypeDrawables();

        // context must be set before setCorrectLanguageForViews, which reads preferences through
        // it. setResponseTypeDrawables does not need it because it goes through getActivity().
        context = getActivity();
        setCorrectLanguageForViews();

        setResponseTypeDrawables();

        return view;
    }

    public void setCorrectLanguageForViews() {
        // The language code comes from "selectedLanguage" in the private "prefs" preferences,
        // defaulting to "en". The manager is kept for the help strings built in onClick.
        languageStringSQLManager = new LanguageStringSQLManager(context, context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage", "en"));

        headerText.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_whichtype").getSelectedString());
        choiceOneText.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_type1").getSelectedString());
        choiceTwoText.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_type2").getSelectedString());
        choiceThreeText.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_type3").getSelectedString());
    }

    @Override
    public void onClick(View view) {

        if (view.equals(questionMarkButton)) {
            String title = languageStringSQLManager.getLanguageString("v3_helpEj", "lbl_title").getSelectedString();
            String messageString = languageStringSQLManager.getLanguageString("v3_helpEj", "lbl_msg").getSelectedString();
            String closeString = languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString();

            DialogUtils.showDialog(context, title, messageString, closeString, false);
        } else {
            // The tapped container's tag is taken as the type string, so it must be a String or
            // the cast throws. Only "string", "number" and "date" light an indicator afterwards.
            String response_type_tag = (String) view.getTag();
            ((CreateResponseTypeActivity) getActivity()).responseType.setType(response_type_tag);
        }

        // This runs after either branch, so the indicators are also redrawn when the help dialog
        // opens.
        setResponseTypeDrawables();
    }

    /**
     * All three indicators are reset to unchecked before one is marked, so at most one shows the
     * radio image. A null type or any unrecognised value leaves all three unchecked.
     */
    public void setResponseTypeDrawables() {
        choiceOneCheckbox.setImageResource(R.drawable.checkbox_unchecked);
        choiceTwoCheckbox.setImageResource(R.drawable.checkbox_unchecked);
        choiceThreeCheckbox.setImageResource(R.drawable.checkbox_unchecked);

        if (((CreateResponseTypeActivity) getActivity()).responseType.getType() != null){
            switch (((CreateResponseTypeActivity) getActivity()).responseType.getType()) {
                case "string":
                    choiceOneCheckbox.setImageResource(R.drawable.checkbox_radiobutton);
                    break;
                case "number":
                    choiceTwoCheckbox.setImageResource(R.drawable.checkbox_radiobutton);
                    break;
                case "date":
                    choiceThreeCheckbox.setImageResource(R.drawable.checkbox_radiobutton);
                    break;
            }
        }
    }
}
