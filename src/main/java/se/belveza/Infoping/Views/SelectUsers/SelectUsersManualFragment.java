/*
 * Lets the user type in any number of recipients by hand, each as a name and phone-number row
 * inside one container. onCreateView builds the screen, sets translated labels and wires the add
 * button to append a new row. getRecipients reads every row back and turns each row with both
 * fields filled into a selected GroupMember of type Manual. Rows live only in the view, so the
 * recipients can only be read once onCreateView has run.
 */
package se.belveza.Infoping.Views.SelectUsers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Helpers.EntityHandleListener;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingFragment;

public class SelectUsersManualFragment extends InfopingFragment implements SelectUsersAdapter.RecipientsGetterFragment {


    /**
     * Holds only the recipient rows; both getManualRecipients and setCorrectLanguageForViews cast
     * every child to LinearLayout and look up both inputs inside it.
     */
    private LinearLayout inputsContainer;
    private Button addMoreButton;
    /**
     * Created in setCorrectLanguageForViews and later used by the add-button handler, so it must
     * be set before any click.
     */
    private LanguageStringSQLManager languageStringSQLManager;

    @Override
    public ArrayList<GroupMember> getRecipients() {
        return getManualRecipients();
    }

    @Override
    public Pair<String, String> getTitle() {
        // Gives the tab title in the same two-part form as the getLanguageString lookups below.
        return new Pair<>("v3_general", "lbl_manual");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_recipients_manual, container,false);
        inputsContainer = (LinearLayout) view.findViewById(R.id.select_recipients_manual_fragment_item_container);
        addMoreButton = (Button) view.findViewById(R.id.select_recipients_manual_fragment_add_button);
        // Must run before the click listener can fire, because it is what assigns
        // languageStringSQLManager.
        setCorrectLanguageForViews();

        addMoreButton.setOnClickListener(v -> {
            // The row is inflated with no parent, so addView below is what attaches it to the
            // container.
            LinearLayout recipient_item = (LinearLayout) View.inflate(getActivity(), R.layout.manual_recipient_item, null);
            EditText manual_recipient_name = (EditText)recipient_item.findViewById(R.id.manual_recipient_name_input);
            EditText manual_recipient_no = (EditText)recipient_item.findViewById(R.id.manual_recipient_phonenumber_input);
            manual_recipient_name.setHint(languageStringSQLManager.getLanguageString("v3_general", "txt_phname").getSelectedString());
            manual_recipient_no.setHint(languageStringSQLManager.getLanguageString("settings_reg_step1", "placeholder_phone_number").getSelectedString());
            inputsContainer.addView(recipient_item);
        });

        return view;
    }

    @Override
    public void setItemClickListener(EntityHandleListener<Object> listener) {

    }

    @Override
    public Fragment getFragment() {
        return this;
    }



    /**
     * Builds a new list on each call from the current text. For example, one row with a name and
     * number and one row with only a number give a list of one member. Needs onCreateView to have
     * assigned inputsContainer first.
     */
    public ArrayList<GroupMember> getManualRecipients(){

        ArrayList<GroupMember> recipients = new ArrayList<>();

        for(int i=0;i<inputsContainer.getChildCount();i++){

            LinearLayout recipient_item = (LinearLayout) inputsContainer.getChildAt(i);
            EditText rec_name = (EditText) recipient_item.findViewById(R.id.manual_recipient_name_input);
            EditText rec_number = (EditText) recipient_item.findViewById(R.id.manual_recipient_phonenumber_input);

            // Rows missing either the name or the number are skipped silently rather than
            // rejected.
            if(rec_number.getText().toString().length()>0 && rec_name.getText().toString().length()>0){
                GroupMember member = new GroupMember(rec_name.getText().toString(),rec_number.getText().toString());
                 // Marked as selected and tagged Manual so it matches members picked from the
                 // other recipient tabs.
                 member.setSelected(true);
                member.groupType = GroupMember.GroupType.Manual;
                recipients.add(member);
            }
        }

        return recipients;
    }


    private void setCorrectLanguageForViews(){

        // Reads the language code saved under "selectedLanguage" in the "prefs" file, falling back
        // to "en" when none is stored.
        languageStringSQLManager = new LanguageStringSQLManager(getActivity(),getActivity().getSharedPreferences("prefs",Context.MODE_PRIVATE).getString("selectedLanguage","en"));
        addMoreButton.setText(languageStringSQLManager.getLanguageString("v3_general","btn_addmore").getSelectedString());

        // Re-applies the hints to any rows already in the container; rows added later get their
        // hints in the click handler instead.
        for(int i=0;i<inputsContainer.getChildCount();i++) {
            LinearLayout recipient_item = (LinearLayout) inputsContainer.getChildAt(i);
            EditText rec_name = (EditText) recipient_item.findViewById(R.id.manual_recipient_name_input);
            EditText rec_number = (EditText) recipient_item.findViewById(R.id.manual_recipient_phonenumber_input);
            rec_name.setHint(languageStringSQLManager.getLanguageString("v3_general","txt_phname").getSelectedString());
            rec_number.setHint(languageStringSQLManager.getLanguageString("settings_reg_step1","placeholder_phone_number").getSelectedString());
        }

    }
}
