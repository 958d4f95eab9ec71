/*
 * Runs a step-by-step wizard that builds a custom response type for a message question and
 * registers it with the server. currentStep, from 0 to 3, decides which fragment fills the
 * container: type choice, a setup screen for the chosen type, a multiple-answers screen only for
 * string types, and a preview. A shared ResponseTypeCreationEntity holds the choices across steps.
 * Its setMessageType turns them into the Question's layout and selectable answers just before the
 * preview. From the preview, Next asks for a name and posts the question as JSON. On success, the
 * Question with its server id goes back to the caller in the result intent.
 */
package se.belveza.Infoping.Views.NewMessageView.CreateResponseType;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.MessageLayout;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingFragmentActivity;

public class CreateResponseTypeActivity extends InfopingFragmentActivity
{
    TextView title;
    Button backButton;
    Button nextButton;
    FrameLayout fragmentContainer;
    /**
     * Holds the wizard position, 0 to 3. Back, Next and attachCorrectFragment all read it, and
     * attachCorrectFragment's case 2 can advance it to 3 by itself.
     */
    public int currentStep = 0;

    /**
     * Only the step-one fragment is kept across visits. The later step fragments are created new
     * each time their step is shown.
     */
    CreateResponseTypeStepOneFragment createResponseTypeStepOneFragment;
    CreateResponseTypeStepTwoFragmentDate createResponseTypeStepTwoFragmentDate;
    CreateResponseTypeStepTwoFragmentNumber createResponseTypeStepTwoFragmentNumber;
    CreateResponseTypeStepTwoFragmentText createResponseTypeStepTwoFragmentText;
    CreateResponseTypeStepThreeFragment createResponseTypeStepThreeFragment;
    CreateResponseTypeStepFourFragment createResponseTypeStepFourFragment;

    /**
     * Keeps track of the question and response that is currently being created
     */
    public ResponseTypeCreationEntity responseType;

    LanguageStringSQLManager languageStringSQLManager;
    /**
     * Shown while the create request runs and dismissed in its callback. It is non-cancelable, so
     * the user cannot dismiss it mid-request.
     */
    ProgressDialog pDialog;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_response_type);

        title = (TextView) findViewById(R.id.create_response_type_activity_title);
        backButton = (Button) findViewById(R.id.create_response_type_activity_cancel_button);
        nextButton = (Button) findViewById(R.id.create_response_type_activity_next_button);
        fragmentContainer = (FrameLayout) findViewById(R.id.create_response_type_fragment_container);

        pDialog = new ProgressDialog(this);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);

        context = this;
        languageStringSQLManager = new LanguageStringSQLManager(this);

        createResponseTypeStepOneFragment = new CreateResponseTypeStepOneFragment();
        // Created once per activity. Its type starts as "string" through reset.
        responseType = new ResponseTypeCreationEntity();

        setCorrectLanguageForViews();
        attachCorrectFragment();
    }

    /**
     * Attaches fragment depending on the current step
     */
    private void attachCorrectFragment()
    {
        switch(currentStep)
        {
            case 0:
                stepType();
                break;
            /**
             * If string is selected, show button setup view.
             * If date is selected, show date setup view.
             * If number is selected, show number setup view.
             */
            case 1:
                // A type other than the three listed attaches nothing, so the previous fragment
                // stays in the container.
                switch(responseType.type)
                {
                    case "string":
                        stepButtons();
                        break;
                    case "date":
                        stepDate();
                        break;
                    case "number":
                        stepNumber();
                        break;
                }
                break;
            /**
             * If string type, show multiple answers view.
             * If number or date type, go to preview, counted as step 3 so that Next submits.
             */
            case 2:
                switch(responseType.type)
                {
                    case "number":
                        // Numbers are fixed to a single answer and dates to several here, because
                        // the multiple-answers screen is skipped for both types.
                        responseType.multipleAnswers = false;
                        currentStep++;
                        stepPreview();
                        break;
                    case "date":
                        responseType.multipleAnswers = true;
                        currentStep++;
                        stepPreview();
                        break;
                    default:
                        stepMultipleAnswers();
                        break;
                }
                break;
            /**
             * Show step preview.
             */
            case 3:
                stepPreview();
                break;
        }
    }

    private void stepType()
    {
        // replace swaps out whatever step is showing. Reusing the same step-one object means
        // returning to step 0 shows it again rather than a new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.create_response_type_fragment_container, createResponseTypeStepOneFragment, "createResponseTypeStepOneFragment").commit();
    }

    private void stepDate()
    {
        createResponseTypeStepTwoFragmentDate = new CreateResponseTypeStepTwoFragmentDate();
        getSupportFragmentManager().beginTransaction().replace(R.id.create_response_type_fragment_container, createResponseTypeStepTwoFragmentDate, "createResponseTypeStepTwoFragmentDate").commit();
    }

    private void stepNumber()
    {
        createResponseTypeStepTwoFragmentNumber = new CreateResponseTypeStepTwoFragmentNumber();
        getSupportFragmentManager().beginTransaction().replace(R.id.create_response_type_fragment_container, createResponseTypeStepTwoFragmentNumber, "createResponseTypeStepTwoFragmentNumber").commit();
    }

    private void stepButtons()
    {
        createResponseTypeStepTwoFragmentText = new CreateResponseTypeStepTwoFragmentText();
        getSupportFragmentManager().beginTransaction().replace(R.id.create_response_type_fragment_container, createResponseTypeStepTwoFragmentText, "createResponseTypeStepTwoFragmentText").commit();
    }

    private void stepMultipleAnswers()
    {
        createResponseTypeStepThreeFragment = new CreateResponseTypeStepThreeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.create_response_type_fragment_container, createResponseTypeStepThreeFragment, "createResponseTypeStepThreeFragment").commit();
    }

    private void stepPreview()
    {
        // This rebuilds the question's layout and answers from the entity every time the preview
        // is shown, so edits made after going back are picked up.
        responseType.setMessageType();

        createResponseTypeStepFourFragment = new CreateResponseTypeStepFourFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.create_response_type_fragment_container, createResponseTypeStepFourFragment, "createResponseTypeStepFourFragment").commit();
    }

    private void setCorrectLanguageForViews()
    {
        title.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_header").getSelectedString());
        backButton.setText(languageStringSQLManager.getLanguageString("v1_new_msg", "btn_cancel").getSelectedString());
        nextButton.setText(languageStringSQLManager.getLanguageString("v3_wizard", "btn_next").getSelectedString());
    }

    public void cancelButtonPressed(View view)
    {
        // At step 0 the wizard is abandoned, and the caller gets RESULT_CANCELED with no data.
        if(currentStep == 0)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
        else
        {
            currentStep--;
            // Landing on step 0 relabels the left button to Cancel, undoing the Back label set in
            // nextButtonPressed.
            if(currentStep == 0)
                backButton.setText(languageStringSQLManager.getLanguageString("v1_new_msg", "btn_cancel").getSelectedString());
            // Step 2 exists only for strings, so other types skip it on the way back. For example,
            // a date wizard at preview goes 3 to 2 to 1 and lands on the date setup.
            if(currentStep == 2 && !responseType.getType().equals("string"))
                currentStep--;
            attachCorrectFragment();
        }
    }

    public void nextButtonPressed(View view)
    {
        // Hides the soft keyboard before the step changes so it does not stay over the next
        // screen.
        View focusedView = getCurrentFocus();
        if (focusedView != null)
        {
            InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        // Step 1 is checked before advancing. Any failed check returns without changing the step.
        if(currentStep == 1)
        {
            switch(responseType.type)
            {
                case "string":
                    // String answers are pulled from the text fragment here, since that fragment
                    // is the one showing at step 1. An empty list keeps the user on this step.
                    responseType.responseTexts = createResponseTypeStepTwoFragmentText.getResponseTexts();
                    if(responseType.responseTexts.isEmpty())
                        return;
                    break;
                case "number":
                    // Both bounds must be non-empty. The number fragment is not queried here, so
                    // the entity's range must already hold the values.
                    if(TextUtils.isEmpty(responseType.range[0]) || TextUtils.isEmpty(responseType.range[1]))
                        return;
                    break;
                case "date":
                // Every date entry must be non-empty. Because reset starts the list with one empty
                // entry, Next stays blocked until that entry is filled.
                for(String responseText : responseType.responseTexts)
                {
                    if(TextUtils.isEmpty(responseText))
                        return;
                }
            }
        }
        else if(currentStep == 3)
        {
            // At the preview step Next does not advance. It opens a name dialog and returns early,
            // and the wizard ends only from the server callback.
            final Dialog dialog = new Dialog(CreateResponseTypeActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.custom_input_dialog);
            TextView dialogHeading = (TextView) dialog.findViewById(R.id.input_dialog_header);
            TextView dialogSubHeading = (TextView) dialog.findViewById(R.id.input_dialog_subheader);
            EditText dialogInput = (EditText) dialog.findViewById(R.id.input_dialog_name);
            Button dialogCancel = (Button) dialog.findViewById(R.id.input_dialog_cancel_button);
            Button dialogOk = (Button) dialog.findViewById(R.id.input_dialog_ok_button);

            dialogHeading.setText(languageStringSQLManager.getLanguageString("v3_wizard", "lbl_entername").getSelectedString());
            dialogSubHeading.setText(languageStringSQLManager.getLanguageString("v3_wizard", "lbl_namemsg").getSelectedString());
            dialogInput.setHint(languageStringSQLManager.getLanguageString("v3_general", "txt_phname").getSelectedString());

            dialogOk.setText(languageStringSQLManager.getLanguageString("v1_reg", "btn_ok").getSelectedString());
            dialogCancel.setText(languageStringSQLManager.getLanguageString("v3_general", "btn_avbryt").getSelectedString());

            dialogCancel.setOnClickListener((View dialogCancelView) -> dialog.dismiss());
            dialogOk.setOnClickListener((View dialogOkView) ->
            {
                // A blank name leaves the dialog open and sends nothing.
                if(!(dialogInput.getText().toString().length() < 1))
                {
                    dialog.dismiss();
                    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

                    // The body wraps every field in a "Q" object. It holds token, name, type,
                    // language and max_answers, plus min and max for numbers, or an "item" array
                    // of answer texts under "dates" or "strings".
                    JsonObject jsonBody = new JsonObject();
                    JsonObject qJson = new JsonObject();
                    qJson.addProperty("token", InfoPingApplication.getToken_2(context));
                    qJson.addProperty("name", dialogInput.getText().toString());
                    qJson.addProperty("type", responseType.getType());
                    qJson.addProperty("lang", prefs.getString("selectedLanguage", "en"));
                    // This value comes from the layout set by setMessageType in stepPreview, which
                    // runs on every path that reaches step 3.
                    qJson.addProperty("max_answers", responseType.question.getLayout().getMaxAnswers());

                    switch(responseType.getType())
                    {
                        case "number":
                            qJson.addProperty("min", responseType.question.getResponse().getMin());
                            qJson.addProperty("max", responseType.question.getResponse().getMax());
                            break;
                        case "date":
                            JsonArray dateSelectableAnswers = new JsonArray();
                            for(Answer selectableAnswer : responseType.question.getResponse().getSelectableAnswers())
                            {
                                // Only each answer's text is sent. The index values given to the
                                // answers in setMessageType are not part of the body.
                                dateSelectableAnswers.add(new JsonPrimitive(selectableAnswer.text));
                            }
                            JsonObject dateAnswer = new JsonObject();
                            dateAnswer.add("item", dateSelectableAnswers);
                            qJson.add("dates", dateAnswer);
                            break;
                        case "string":
                            JsonArray stringSelectableAnswers = new JsonArray();
                            for(Answer selectableAnswer : responseType.question.getResponse().getSelectableAnswers())
                            {
                                stringSelectableAnswers.add(new JsonPrimitive(selectableAnswer.text));
                            }
                            JsonObject stringAnswer = new JsonObject();
                            stringAnswer.add("item", stringSelectableAnswers);
                            qJson.add("strings", stringAnswer);
                            break;
                    }
                    jsonBody.add("Q", qJson);

                    pDialog.setMessage("");
                    pDialog.show();

                    Log.e("Json", jsonBody.toString());
                    Ion.with(context)
                            .load(RandomHelper.newApiBaseURL + "response_new")
                            .setJsonObjectBody(jsonBody)
                            .asJsonObject()
                            .setCallback((Exception exception, JsonObject result) ->
                            {
                                pDialog.dismiss();
                                // A transport error shows the generic connection dialog. The step
                                // stays at 3, so Next can be pressed again to retry.
                                if (exception != null)
                                    DialogUtils.showConnectionErrorDialog(context);
                                else
                                {
                                    Log.e("response_new response", result.toString());
                                    // Status "1" means created. The returned id and the
                                    // upper-cased name are stored on the layout, and the finished
                                    // Question is handed back with RESULT_OK.
                                    if (result.getAsJsonObject("A").get("status").getAsString().equals("1"))
                                    {
                                        int responseId = Integer.parseInt(result.getAsJsonObject("A").get("id").getAsString());
                                        responseType.question.getLayout().setId(responseId);
                                        responseType.question.getLayout().setName(dialogInput.getText().toString().toUpperCase());
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("messageResponseType", responseType.question);
                                        setResult(RESULT_OK, returnIntent);
                                        finish();
                                    }
                                    else if (result.getAsJsonObject("A").get("status").getAsString().equals("0"))
                                    {
                                        if(result.getAsJsonObject("A").has("error"))
                                        {
                                            Toast.makeText(context, result.getAsJsonObject("A").get("error").getAsString(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                }
            });
            dialog.show();
            return;
        }
        // This is reached from steps 0 to 2 once validation passes. From here on the left button
        // reads Back.
        currentStep++;
        backButton.setText(languageStringSQLManager.getLanguageString("v3_wizard", "btn_back").getSelectedString());
        attachCorrectFragment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // At step 0 the system handles the back key as usual. Later steps go back one wizard
            // step, like the left button, and the event is consumed.
            if(currentStep == 0)
                return super.onKeyDown(keyCode, event);
            cancelButtonPressed(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Collects the wizard's choices and turns them into a Question. Fields other than type are
     * package-private, so code in this package reads and writes them directly.
     */
    public static class ResponseTypeCreationEntity
    {
        /**
         * The question being created
         */
        Question question;

        /**
         * Range between the min and max number
         */
        String[] range = new String[2];

        /**
         * String array of all (selectable) answers
         */
        ArrayList<String> responseTexts;

        /**
         * If more than 1 answer is selectable
         */
        boolean multipleAnswers;

        /**
         * Type of response (number, date or string)
         */
        private String type;

        /**
         * Minimum answers required for user input
         */
        int minAnswers = 1;

        /**
         * Maximum amount of answers a user can select
         */
        int maxAnswers = 1;

        ResponseTypeCreationEntity()
        {
            question = new Question();
            reset();
        }

        /**
         * Sets all values to default
         */
        private void reset()
        {
            // Clears everything, including the Question, back to a single-answer string type with
            // one empty answer text.
            range = new String[2];
            minAnswers = 1;
            maxAnswers = 1;
            responseTexts = new ArrayList<>();
            responseTexts.add("");
            multipleAnswers = false;
            type = "string";
            question = new Question();
        }

        /**
         * Sets message layout type and finishes setting response.
         * Call just before "previewfragment"
         */
        void setMessageType()
        {
            // Picks the layout from the type and the number of texts, and sets maxAnswers to
            // match.
            switch(type)
            {
                case "number":
                    question.getLayout().setType(MessageLayout.Type.Numbers);
                    break;
                case "date":
                    question.getLayout().setType(MessageLayout.Type.Dates);
                    // Every entered date counts toward maxAnswers, so three dates allow up to
                    // three picks.
                    maxAnswers = responseTexts.size();
                    break;
                case "string":
                    int responseTextsSize = responseTexts.size();
                    // Checkboxes need both the multiple flag and at least two texts. A single text
                    // stays a button even with the flag set.
                    if(multipleAnswers && responseTextsSize > 1)
                    {
                        question.getLayout().setType(MessageLayout.Type.Checkboxes);
                        maxAnswers = responseTextsSize;
                    }
                    else
                    {
                        if(responseTextsSize == 2)
                        {
                            // Two short answers sit side by side, but if either is over 10
                            // characters they stack. "Yes" and "No" give horizontal buttons, while
                            // one 12-character answer forces vertical. Any count other than two is
                            // vertical.
                            if(responseTexts.get(0).length() > 10 || responseTexts.get(1).length() > 10)
                                question.getLayout().setType(MessageLayout.Type.Buttons_vertical);
                            else
                                question.getLayout().setType(MessageLayout.Type.Buttons_horizontal);
                        }
                        else
                            question.getLayout().setType(MessageLayout.Type.Buttons_vertical);
                        maxAnswers = 1;
                    }
            }

            // minAnswers is copied as it stands. Within this file only reset assigns it, to 1.
            question.getLayout().setMinAnswers(minAnswers);
            question.getLayout().setMaxAnswers(maxAnswers);

            if(question.getLayout().getType() == MessageLayout.Type.Numbers)
            {
                // Numbers carry a single Answer built from the stored min and max, rather than one
                // Answer per text.
                question.getResponse().setRange(range[0], range[1]);

                question.getResponse().setSelectableAnswers(new Answer[1]);
                question.getResponse().getSelectableAnswers()[0] = new Answer(question.getResponse().getMin(), question.getResponse().getMax());
            }
            else
            {
                // Other types get one Answer per text, with the text's index as the second value.
                // For example, "Yes" and "No" become ("Yes","0") and ("No","1").
                question.getResponse().setSelectableAnswers(new Answer[responseTexts.size()]);

                for (int i = 0; i < responseTexts.size(); i++)
                {
                    question.getResponse().getSelectableAnswers()[i] = new Answer(responseTexts.get(i), Integer.toString(i));
                }
            }
        }

        public String getType()
        {
            return type;
        }

        public void setType(String type)
        {
            // A new type wipes all earlier input, so switching from number to date drops the
            // range. Setting the same type again keeps the data. reset sets the type to "string",
            // which the next line then overwrites.
            if(this.type == null || !this.type.equals(type))
            {
                reset();
            }
            this.type = type;
        }
    }
}
