/*
 * Shows the wizard's step-two screen for a numeric response type, where the user enters a from and
 * a to value. onCreateView binds the views and fills both inputs from the range array of the main
 * activity's response type. It then attaches watchers that write each edit straight back into
 * range[0] or range[1], so that shared object always holds the current text.
 * setCorrectLanguageForViews loads the localized labels and hints and keeps the language manager
 * that onClick later reuses for the help dialog.
 */
package se.belveza.Infoping.Views.NewMessageView.CreateResponseType;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

/**
 * Fragments for when a user is in the process of creating a new response type.
 * This fragment is shown in wizard step 2 when
 * the user has selected input type number.
 *
 */
public class CreateResponseTypeStepTwoFragmentNumber extends CreateResponseTypeFragment implements View.OnClickListener {

    /**
     * These are public, so other classes can read them directly; fromInput mirrors range[0] and
     * toInput mirrors range[1].
     */
    public EditText fromInput;
    public EditText toInput;
    ImageView questionmarkButton;
    Context context;
    TextView headerText;
    TextView fromText;
    TextView toText;
    /**
     * Set in setCorrectLanguageForViews and reused by onClick to fetch the help dialog strings.
     */
    LanguageStringSQLManager languageStringSQLManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_create_response_type_step_two_number, container, false);

        headerText = rootView.findViewById(R.id.create_response_type_step_two_number_fragment_header);
        fromText = rootView.findViewById(R.id.create_response_type_step_two_number_from_header);
        toText = rootView.findViewById(R.id.create_response_type_step_two_number_to_header);
        fromInput = rootView.findViewById(R.id.create_response_type_step_two_number_from_selected_text);
        toInput = rootView.findViewById(R.id.create_response_type_step_two_number_to_selected_text);
        questionmarkButton = rootView.findViewById(R.id.create_response_type_step_two_number_fragment_questionmark);

        // This must be set before setCorrectLanguageForViews runs, because that method reads the
        // preferences and builds the language manager from this context.
        context = getActivity();

        // Both inputs are filled before their watchers are attached, so these first assignments do
        // not run afterTextChanged.
        fromInput.setText(getMainActivity().responseType.range[0]);
        toInput.setText(getMainActivity().responseType.range[1]);

        fromInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The parse result is discarded and a NumberFormatException is only printed, so
                // the text below is stored whatever it contains; for example, an empty field
                // stores "" in range[0].
                try {
                    Integer.parseInt(s.toString());
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                }
                getMainActivity().responseType.range[0] = s.toString();

            }
        });

        toInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    Integer.parseInt(s.toString());
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                }

                // As with the from field, the raw text becomes range[1] whether or not it parsed.
                getMainActivity().responseType.range[1] = s.toString();

            }
        });


        questionmarkButton.setOnClickListener(this);

        //set correct language for all views
        setCorrectLanguageForViews();

        return rootView;
    }

    /**
     * Reads the selected language from the "prefs" shared preferences, defaulting to "en" when
     * none is stored, and looks up each label by section and key; both inputs get the same hint
     * string.
     */
    private void setCorrectLanguageForViews(){

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String selectedLanguage = prefs.getString("selectedLanguage", "en");
        languageStringSQLManager = new LanguageStringSQLManager(context, selectedLanguage);

        String headerS = languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_hl4").getSelectedString();
        headerText.setText(headerS);

        String fromS = languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_from").getSelectedString();
        fromText.setText(fromS);

        String toS = languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_to").getSelectedString();
        toText.setText(toS);

        fromInput.setHint(languageStringSQLManager.getLanguageString("v3_new_msg", "lbl_select_number").getSelectedString());
        toInput.setHint(languageStringSQLManager.getLanguageString("v3_new_msg", "lbl_select_number").getSelectedString());

    }

    @Override
    public void onClick(View v) {
        // Only the question-mark view is registered with this listener, so no other view reaches
        // the dialog code.
        if(v.equals(questionmarkButton)){
            String titleS = languageStringSQLManager.getLanguageString("v3_helpEj4", "lbl_title").getSelectedString();
            String msgS = languageStringSQLManager.getLanguageString("v3_helpEj4", "lbl_msg").getSelectedString();
            String closeButtonS = languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString();
            DialogUtils.showDialog(context, titleS, msgS, closeButtonS, false);
        }
    }

}
