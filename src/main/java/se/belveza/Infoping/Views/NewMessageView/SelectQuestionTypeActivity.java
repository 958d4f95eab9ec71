/*
 * Lets the user pick a response type from a server list loaded page by page, or create a new one,
 * and returns the choice to the caller. onCreate requests page 1, and later pages are requested
 * when onBottomReached is called. lastRequestIndex and currentPage track what was asked for and
 * what came back. A tapped row, or a type returned from CreateResponseTypeActivity, goes back as a
 * serialized Question under "messageResponseType" with RESULT_OK. The cancel button returns
 * RESULT_CANCELED without data.
 */
package se.belveza.Infoping.Views.NewMessageView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.RecyclerViewTopBottomListener;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.InfopingActivity;
import se.belveza.Infoping.Views.NewMessageView.CreateResponseType.CreateResponseTypeActivity;

/**
 * Activity that lets the user select a response type.
 */
public class SelectQuestionTypeActivity extends InfopingActivity implements RecyclerViewTopBottomListener {

    // Strings
    LanguageStringSQLManager languageStringSQLManager;

    // Views
    ImageView addButton;
    Button cancelButton;
    TextView titleTextView;
    ListView responseTypesListView;

    // Adapter
    private LayoutTypeListAdapter adapter;

    // Vars
    int lastRequestIndex = -1, currentPage = 1;
    /**
     * Replaced by the first page's list and then extended by each later page.
     */
    ArrayList<Question> messageResponseTypes;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_question_type);

        // Get Views
        responseTypesListView = (ListView) findViewById(R.id.select_question_type_activity_listview);
        cancelButton = (Button) findViewById(R.id.select_question_type_activity_cancel_button);
        titleTextView = (TextView) findViewById(R.id.select_question_type_activity_title);
        addButton = (ImageView) findViewById(R.id.select_question_type_activity_add_button);

        languageStringSQLManager = new LanguageStringSQLManager(this);
        messageResponseTypes = new ArrayList<>();
        context = this;

        getResponseTypes(0);
        setCorrectLanguageForViews();

    }

    /**
     * The index only guards against repeats: a second call with the same index does nothing, while
     * the page actually requested is currentPage. For example, two bottom reports with count 20
     * send a single request.
     */
    public void getResponseTypes(int index) {
        if (lastRequestIndex != index) {
            lastRequestIndex = index;
            // Pass in the next page
            Request.getMessageLayoutTypes(SelectQuestionTypeActivity.this, currentPage, (success, statusCode, messageResponseTypes, maxpage, jsonResponse) -> {
                // A null list leaves currentPage unchanged. Because lastRequestIndex was already
                // set, the same index will not request again.
                if (messageResponseTypes != null) { // Returned response
                    // The first page replaces the list. An empty first page sets up no adapter, so
                    // the list view stays empty.
                    if (currentPage == 1) { // First page
                        this.messageResponseTypes = messageResponseTypes;
                        // The lambda parameter shares the field's name, so this. picks the field.
                        if (this.messageResponseTypes.size() > 0) { // Response contains things
                            setupListView();
                        }
                    } else {
                        if (messageResponseTypes.size() > 0) { // Response contains things
                            this.messageResponseTypes.addAll(messageResponseTypes);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Advances after any non-null response, even an empty one, so the next call
                    // asks for the following page.
                    currentPage++;
                }
            });
        }
    }

    public void setCorrectLanguageForViews() {
        titleTextView.setText(languageStringSQLManager.getLanguageString("v3_buttons", "lbl_header").getSelectedString());
        cancelButton.setText(languageStringSQLManager.getLanguageString("v1_new_msg", "btn_cancel").getSelectedString());
    }

    public void setupListView() {
        adapter = new LayoutTypeListAdapter(messageResponseTypes, SelectQuestionTypeActivity.this, SelectQuestionTypeActivity.this);
        responseTypesListView.setAdapter(adapter);

        responseTypesListView.setOnItemClickListener((parent, view, position, id) -> {
            // Calls the finish(Question) overload below, which returns the tapped type to the
            // caller rather than just closing.
            finish(adapter.getItem(position));
        });
    }

    public void cancelButtonPressed(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void newResponseTypeButtonPressed(View view) {
        startActivityForResult(new Intent(this, CreateResponseTypeActivity.class), RandomHelper.CREATE_RESPONSE_TYPE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A type made in CreateResponseTypeActivity is passed straight back to the caller without
        // being added to the list.
        if (requestCode == RandomHelper.CREATE_RESPONSE_TYPE_REQUEST_CODE && resultCode == Activity.RESULT_OK) { // New Response Type created
            finish((Question) data.getSerializableExtra("messageResponseType"));
        }
    }

    // Returns the selected response type to the caller
    public void finish(Question messageResponseType) {
        Intent data = new Intent();
        data.putExtra("messageResponseType", messageResponseType);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onTopReached(int count) {
        // Nothing is loaded at the top
    }

    @Override
    public void onBottomReached(int count) {
        // The count the list reports serves as the duplicate-guard index for getResponseTypes.
        getResponseTypes(count);
    }
}
