/*
 * Wizard step where the author decides whether recipients may pick more than one answer. The
 * switch is bound both ways to the multipleAnswers flag on the hosting activity's responseType: it
 * starts from the stored value and writes every change back, so the choice is kept when moving
 * between steps. A help icon shows a localized explanation taken from the language table.
 */
package se.belveza.Infoping.Views.NewMessageView.CreateResponseType;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

public class CreateResponseTypeStepThreeFragment extends CreateResponseTypeFragment implements View.OnClickListener {


    TextView headerText;
    TextView headerTwoText;
    Switch multipleAnswersAllowedSwitch;

    ImageView questionmarkButton;

    Context context;

    LanguageStringSQLManager languageStringSQLManager;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_response_type_step_three, container, false);

        headerText = view.findViewById(R.id.create_response_type_step_three_fragment_header);
        headerTwoText = view.findViewById(R.id.create_response_type_step_three_fragment_header_two);
        multipleAnswersAllowedSwitch = view.findViewById(R.id.create_response_type_step_three_fragment_switch);
        questionmarkButton = view.findViewById(R.id.create_response_type_step_three_fragment_questionmark);

        // context must be set before setCorrectLanguageForViews reads preferences through it.
        context = getActivity();
        setCorrectLanguageForViews();

        questionmarkButton.setOnClickListener(this);

        // The initial state is applied before the listener is attached, so restoring the stored
        // value does not fire a redundant write back.
        multipleAnswersAllowedSwitch.setChecked(getMainActivity().responseType.multipleAnswers);

        multipleAnswersAllowedSwitch.setOnCheckedChangeListener((checkBox, isChecked) -> getMainActivity().responseType.multipleAnswers = isChecked);

        return view;
    }

    private void setCorrectLanguageForViews() {
        // The language comes from "selectedLanguage" in the private "prefs" preferences,
        // defaulting to "en". The manager stays in a field for onClick.
        languageStringSQLManager = new LanguageStringSQLManager(context, context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage", "en"));

        headerText.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_hl3").getSelectedString());
        headerTwoText.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_txt3").getSelectedString());

    }

    @Override public void onClick(View view) {
        // The help icon is the only view registered with this listener.
        if (view.equals(questionmarkButton)) {
            String title = languageStringSQLManager.getLanguageString("v3_helpEj3", "lbl_title").getSelectedString();
            String messageString = languageStringSQLManager.getLanguageString("v3_helpEj3", "lbl_msg").getSelectedString();
            String closeString = languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString();

            DialogUtils.showDialog(context, title, messageString, closeString, false);
        }
    }
}
