/*
 * Wizard step for entering the text options of a date response. The list view is backed by the
 * responseTexts list on the hosting activity's responseType, which is handed to
 * CreateDateResponseTypeListAdapter together with this fragment. Entries therefore change the
 * activity's list directly and persist across steps. The add button appends to that list and asks
 * the adapter to refresh; the help icon opens a localized explanation.
 */
package se.belveza.Infoping.Views.NewMessageView.CreateResponseType;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

public class CreateResponseTypeStepTwoFragmentDate extends CreateResponseTypeFragment implements View.OnClickListener {


    TextView headerText;
    ListView listView;
    Button addTextButton;

    ImageView questionmarkButton;

    Context context;

    LanguageStringSQLManager languageStringSQLManager;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_response_type_step_two_date, container, false);

        headerText = view.findViewById(R.id.create_response_type_step_two_date_fragment_header);
        listView = view.findViewById(R.id.create_response_type_step_two_date_fragment_listview);
        addTextButton = view.findViewById(R.id.create_response_type_step_two_date_fragment_add_button);
        questionmarkButton = view.findViewById(R.id.create_response_type_step_two_date_fragment_questionmark);

        // context must be set before setCorrectLanguageForViews reads preferences through it and
        // before the adapter is built with it.
        context = getActivity();
        setCorrectLanguageForViews();

        questionmarkButton.setOnClickListener(this);

        initListView();

        return view;
    }

    private void setCorrectLanguageForViews() {
        // The language comes from "selectedLanguage" in the private "prefs" preferences,
        // defaulting to "en". The manager is kept for onClick.
        languageStringSQLManager = new LanguageStringSQLManager(context, context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage", "en"));

        headerText.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_hl5").getSelectedString());
        addTextButton.setText(languageStringSQLManager.getLanguageString("v3_general", "btn_addmore").getSelectedString());

    }

    private void initListView() {
        // The adapter receives the activity's list object itself, so the append below and any
        // edits made through the adapter act on that one list.
        CreateDateResponseTypeListAdapter adapter = new CreateDateResponseTypeListAdapter(getActivity(), context, getMainActivity().responseType.responseTexts, this);
        listView.setAdapter(adapter);

        addTextButton.setOnClickListener(view -> {
            // A blank entry is appended at the end. notifyDataSetChanged makes the list view
            // re-read the list so the new row appears.
            getMainActivity().responseType.responseTexts.add("");
            adapter.notifyDataSetChanged();
        });
    }

    @Override public void onClick(View view) {
        // The help icon is the only view routed here; the add button has its own lambda listener.
        if (view.equals(questionmarkButton)) {
            String title = languageStringSQLManager.getLanguageString("v3_helpEj5", "lbl_title").getSelectedString();
            String messageString = languageStringSQLManager.getLanguageString("v3_helpEj5", "lbl_msg").getSelectedString();
            String closeString = languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString();

            DialogUtils.showDialog(context, title, messageString, closeString, false);
        }
    }
}
