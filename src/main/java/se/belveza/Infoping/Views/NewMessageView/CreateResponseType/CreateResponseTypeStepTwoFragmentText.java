/*
 * Shows the wizard's step-two screen for a text response type as a growing column of input rows,
 * one per predefined answer. onCreateView seeds a list from the response type's saved texts, or a
 * single empty row when there are none. updateListItems then turns that list into inflated rows
 * inside itemContainer and wires the add button. From then on the rows themselves hold the state:
 * typed text is not written back to the list, and getResponseTexts collects the answers by reading
 * each row's input. Only rows added with the button get a delete action, and adding a row hides
 * the previous last row's delete button.
 */
package se.belveza.Infoping.Views.NewMessageView.CreateResponseType;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

/**
 * Fragments for when a user is in the process of creating a new response type.
 * This fragment is shown in wizard step 2 when
 * the user has selected input type text.
 * The user can from the fragment add as many predefined strings as they want.
 *
 */
public class CreateResponseTypeStepTwoFragmentText extends CreateResponseTypeFragment implements View.OnClickListener {

    ScrollView scrollView;
    LinearLayout itemContainer;
    Button addTextButton;
    ImageView questionmarkButton;
    Context context;
    TextView headerText;
    LanguageStringSQLManager languageStringSQLManager;
    /**
     * Holds the seed rows built in onCreateView; it is read only by updateListItems and is never
     * updated from edits.
     */
    ArrayList<TextResponseListItem> responseTexts;
    /**
     * Localized label prefix; each row header is this text followed by the row's 1-based number.
     */
    String listItemHeaderText;
    String listItemHintText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_create_response_type_step_two_text, container, false);

        headerText = rootView.findViewById(R.id.create_response_type_step_two_text_fragment_header);
        scrollView = rootView.findViewById(R.id.create_response_type_step_two_text_fragment_scrollview);
        itemContainer = rootView.findViewById(R.id.create_response_type_step_two_text_fragment_item_container);
        addTextButton = rootView.findViewById(R.id.create_response_type_step_two_text_fragment_add_button);
        questionmarkButton = rootView.findViewById(R.id.create_response_type_step_two_text_fragment_questionmark);

        //set correct language for all views
        setCorrectLanguageForViews();

        // This block guarantees at least one row, which the add button relies on when it reads the
        // current last child.
        responseTexts = new ArrayList<>();

        if(getMainActivity().responseType.responseTexts != null) {
            for (String string : getMainActivity().responseType.responseTexts) {
                responseTexts.add(new TextResponseListItem(string, false));
            }
        }

        if (responseTexts.isEmpty()) {
            responseTexts.add(new TextResponseListItem("", false));
        }

        // updateListItems needs this context to inflate rows, so it must be set before that call;
        // setCorrectLanguageForViews above uses getActivity() directly instead.
        context = getActivity();

        questionmarkButton.setOnClickListener(this);

        updateListItems();

        return rootView;
    }

    private void setCorrectLanguageForViews(){

        // The manager is kept in a field so that onClick can fetch the help strings later.
        languageStringSQLManager = new LanguageStringSQLManager(getActivity().getBaseContext(), getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("selectedLanguage", "en"));

        String headerS = languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_hl2").getSelectedString();
        headerText.setText(headerS);

        listItemHeaderText = languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_txt1").getSelectedString();

        listItemHintText = languageStringSQLManager.getLanguageString("v3_general", "txt_placehold1").getSelectedString();

        String addButtonS = languageStringSQLManager.getLanguageString("v3_general", "btn_addmore").getSelectedString();
        addTextButton.setText(addButtonS);

    }

    private void updateListItems(){

        for (int i = 0; i < responseTexts.size(); i++) {

            TextResponseListItem textItem = responseTexts.get(i);

            RelativeLayout item = (RelativeLayout) View.inflate(context, R.layout.list_item_create_text_response, null);

            TextView header = item.findViewById(R.id.list_item_create_text_response_header);
            EditText input = item.findViewById(R.id.list_item_create_text_response_input);
            ImageView deleteButton = item.findViewById(R.id.list_item_create_text_response_delete_button);

            // For example, the third row gets the header text followed by 3.
            header.setText(listItemHeaderText + Integer.toString(i+1));

            // Empty seed text shows the hint instead of setting an empty value.
            if(textItem.getText().equals("")){
                input.setHint(listItemHintText);
            }
            else{
                input.setText(textItem.getText());
            }
            // Because i is always below responseTexts.size() in this loop, this condition holds
            // for every initial row, so each of them has its delete button hidden, not only the
            // first.
            if(i == 0 || i != responseTexts.size()) {
                deleteButton.setVisibility(View.INVISIBLE);
            }

            itemContainer.addView(item);
        }

        addTextButton.setOnClickListener(v -> {

            // Hides the delete button of the row that is currently last before the new row is
            // added, so only the newest row shows one.
            int lastPos = itemContainer.getChildCount()-1;
            RelativeLayout currentLast = (RelativeLayout) itemContainer.getChildAt(lastPos);
            ImageView currentLastDelete = currentLast.findViewById(R.id.list_item_create_text_response_delete_button);
            currentLastDelete.setVisibility(View.INVISIBLE);

            RelativeLayout item = (RelativeLayout) View.inflate(context, R.layout.list_item_create_text_response, null);

            TextView header = item.findViewById(R.id.list_item_create_text_response_header);
            EditText input = item.findViewById(R.id.list_item_create_text_response_input);
            ImageView deleteButton = item.findViewById(R.id.list_item_create_text_response_delete_button);

            // The number is computed before addView, so with two rows present the new header ends
            // in 3.
            header.setText(listItemHeaderText + Integer.toString(itemContainer.getChildCount()+1));
            input.setHint(listItemHintText);

            // Rows built in updateListItems never get a delete listener, so those initial rows
            // cannot be removed, and their delete button stays hidden when one is last again. This
            // guarantees that newLast below always exists after a removal.
            deleteButton.setOnClickListener(v1 -> {
                itemContainer.removeView(item);
                int newPos = itemContainer.getChildCount()-1;
                RelativeLayout newLast = (RelativeLayout) itemContainer.getChildAt(newPos);
                ImageView newLastDelete = newLast.findViewById(R.id.list_item_create_text_response_delete_button);
                if (newLastDelete.hasOnClickListeners()) newLastDelete.setVisibility(View.VISIBLE);
            });

            itemContainer.addView(item);

            // Posted so that the scroll runs after the new row is laid out and fullScroll reaches
            // it.
            scrollView.post(() -> {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                item.requestFocus();
            });
        });
    }

    /**
     * Reads the live text of every row in display order and skips empty ones; for example, rows
     * "Yes", "" and "No" return ["Yes", "No"]. The seed list is not consulted.
     */
    public ArrayList<String> getResponseTexts(){
        ArrayList<String> texts = new ArrayList<>();
        for(int i = 0; i < itemContainer.getChildCount(); i++){
            RelativeLayout currentItem = (RelativeLayout) itemContainer.getChildAt(i);
            EditText currentEditText = (EditText) currentItem.findViewById(R.id.list_item_create_text_response_input);
            if(currentEditText.getText().toString().length() > 0){
                texts.add(currentEditText.getText().toString());
            }
        }
        return texts;
    }

    @Override
    public void onClick(View v) {
        // Uses the language manager created during onCreateView to fetch the help title, the
        // message and the close label.
        if(v.equals(questionmarkButton)){
            String titleS = languageStringSQLManager.getLanguageString("v3_helpEj2", "lbl_title").getSelectedString();
            String msgS = languageStringSQLManager.getLanguageString("v3_helpEj2", "lbl_msg").getSelectedString();
            String closeButtonS = languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString();
            DialogUtils.showDialog(context, titleS, msgS, closeButtonS, false);
        }

    }

}
