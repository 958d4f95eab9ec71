/*
 * Renders a list of Question entries as display-only previews of their response layouts, one row
 * per question. getView reuses rows through a ViewHolder kept in the row's tag, fills in the
 * layout's name and description, and rebuilds the preview inside the row's button container from
 * the layout type and its selectable answers. Rows for layouts the user created get a remove
 * button. It posts a delete request and, on success, removes the entry from the shared list and
 * refreshes the adapter. The listener is told each time the last position is drawn, so more items
 * can be loaded.
 */
package se.belveza.Infoping.Views.NewMessageView;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Locale;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.MessageLayout;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Extensions.CustomSeekbar;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.RecyclerViewTopBottomListener;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;

public class LayoutTypeListAdapter extends BaseAdapter {
    private Context context;
    private RecyclerViewTopBottomListener listener;
    /**
     * Backing list, held by reference rather than copied, so the delete callback's removals also
     * shrink the list the caller passed in.
     */
    private ArrayList<Question> itemList;

    /**
     * Views looked up once when a row is inflated and kept in the row's tag, so recycled rows skip
     * repeated findViewById calls.
     */
    static class ViewHolder {
        LinearLayout buttonContainer;
        ImageView editButton;
        ImageView removeButton;
        TextView infoText;
        TextView title;
    }

    public LayoutTypeListAdapter(ArrayList<Question> itemList, Context context, RecyclerViewTopBottomListener listener) {
        this.itemList = itemList;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Question getItem(int index) {
        return itemList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is just the position, so after a deletion every later item's id shifts down by
        // one.
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        // This fires every time the last position is drawn, not once: with 10 items, index 9
        // triggers it on first display, when scrolling back down, and after each
        // notifyDataSetChanged. The listener must tolerate repeated calls.
        if(index == getCount() - 1) { // Reached List bottom, more items to load
            listener.onBottomReached(index);
        }
        ViewHolder viewHolder;
        View row = view;
        // A null view means there is no recycled row to reuse, so a new one is inflated and its
        // holder attached; otherwise the holder stored in the tag is reused.
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_response_type, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.title = row.findViewById(R.id.list_item_response_type_title);
            viewHolder.editButton = row.findViewById(R.id.list_item_response_type_edit_button);
            viewHolder.removeButton = row.findViewById(R.id.list_item_response_type_remove_button);
            viewHolder.infoText = row.findViewById(R.id.list_item_response_type_info);
            viewHolder.buttonContainer = row.findViewById(R.id.list_item_response_type_button_container);
            // The container is made non-clickable so taps over the preview are not taken by the
            // container itself.
            viewHolder.buttonContainer.setClickable(false);
            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)row.getTag();
        }
        Question item = getItem(index);
        viewHolder.title.setText(item.getLayout().getName());
        // A new language manager is built on every bind, using the stored "selectedLanguage"
        // preference or "en" by default. Only the yes-first hint and the number label use it.
        LanguageStringSQLManager langManager = new LanguageStringSQLManager(context, context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage", "en"));

        // Only creators of a layout may delete it. The edit button stays hidden in both branches.
        if (item.getLayout().isCreator()) {
            viewHolder.editButton.setVisibility(View.GONE);
            viewHolder.removeButton.setVisibility(View.VISIBLE);


            // The listener is set again on every bind, so a recycled row never keeps the previous
            // item. It captures this bind's index and item.
            viewHolder.removeButton.setOnClickListener(clickedView -> {

                // Request body has the shape {"Q": {"token": ..., "id": layout id}}.
                JsonObject jsonBody = new JsonObject();
                JsonObject Q = new JsonObject();
                Q.addProperty("token", InfoPingApplication.getToken_2(context));
                Q.addProperty("id", item.getLayout().getId());

                // The non-cancelable dialog blocks further taps until the request callback
                // dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setTitle("");
                progressDialog.show();

                jsonBody.add("Q", Q);

                // Asynchronous JSON POST to the API base URL plus "response_del"; the reply is
                // parsed as a JSON object.
                Ion.with(context)
                        .load(RandomHelper.newApiBaseURL + "response_del")
                        .setJsonObjectBody(jsonBody)
                        .asJsonObject()
                        .setCallback((e, result) -> {
                            // The dialog is dismissed before branching, so both the error and the
                            // success path close it.
                            progressDialog.dismiss();

                            if (e != null) {
                                DialogUtils.showConnectionErrorDialog(context);
                            } else {
                                Log.e("response_del response", result.toString());
                                // The reply is expected as {"A": {"status": ...}}. Status "1"
                                // removes the entry at the index captured when the row was bound,
                                // and the notify call redraws the list.
                                if (result.getAsJsonObject("A").get("status").getAsString().equals("1")) {
                                    itemList.remove(index);
                                    notifyDataSetChanged();
                                } else if (result.getAsJsonObject("A").get("status").getAsString().equals("0") && result.getAsJsonObject("A").has("error")) {
                                    Toast.makeText(context,
                                            result.getAsJsonObject("A").get("error").getAsString(),
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        });

            });


        } else {
            viewHolder.editButton.setVisibility(View.GONE);
            viewHolder.removeButton.setVisibility(View.GONE);
        }

        // These placeholders let the code after the switch run for every type. Types that add
        // their views straight into the container still append this empty RelativeLayout, and hide
        // this unattached ImageView.
        ImageView plusButton = new ImageView(context);
        RelativeLayout responseView = new RelativeLayout(context);
        // A recycled row still holds the previous item's preview, so it is cleared before the new
        // one is built.
        viewHolder.buttonContainer.removeAllViews();
        viewHolder.infoText.setText(item.getLayout().getDescription());

        switch (item.getLayout().getType()) {
            case Buttons_horizontal:
                // The layout is picked by answer count: 1 gives a single button, 2 gives the
                // two-button layout, and any other count gives the three-button layout filled from
                // answers 0–2. For example, 4 answers show only the first three.
                if (item.getResponse().getSelectableAnswers().length == 1) {
                    RelativeLayout innerButtonLayout = (RelativeLayout)View.inflate(context, R.layout.response_type_button, null);
                    Button innerButton = innerButtonLayout.findViewById(R.id.response_type_button_button);
                    innerButton.setText(item.getResponse().getSelectableAnswers()[0].text);
                    innerButton.setClickable(false);
                    innerButton.setFocusable(false);
                    viewHolder.buttonContainer.addView(innerButtonLayout);
                } else if (item.getResponse().getSelectableAnswers().length == 2) {
                    responseView = (RelativeLayout)View.inflate(context, R.layout.response_type_two_buttons, null);
                    plusButton = responseView.findViewById(R.id.response_type_two_buttons_plus_button);
                    Button buttonOne = responseView.findViewById(R.id.response_type_two_buttons_button_one);
                    Button buttonTwo = responseView.findViewById(R.id.response_type_two_buttons_button_two);
                    TextView yesFirstInfo = responseView.findViewById(R.id.response_type_two_buttons_yes_first_info);

                    buttonOne.setText(item.getResponse().getSelectableAnswers()[0].text);
                    buttonTwo.setText(item.getResponse().getSelectableAnswers()[1].text);

                    // Inside the Buttons_horizontal case this test is false, so the yes-first hint
                    // text is cleared here.
                    if (item.getLayout().getType() == MessageLayout.Type.Buttons_yes_first) {
                        yesFirstInfo.setVisibility(View.VISIBLE);
                        yesFirstInfo.setText(langManager.getLanguageString("type_of_message", "yes_first").getSelectedString());
                    } else {
                        yesFirstInfo.setText("");
                    }
                } else {
                    responseView = (RelativeLayout)View.inflate(context, R.layout.response_type_one_x_two, null);
                    plusButton = responseView.findViewById(R.id.response_type_one_x_two_plus_button);
                    Button buttonOne = responseView.findViewById(R.id.response_type_one_x_two_one_button);
                    Button buttonX = responseView.findViewById(R.id.response_type_one_x_two_x_button);
                    Button buttonTwo = responseView.findViewById(R.id.response_type_one_x_two_two_button);

                    buttonOne.setText(item.getResponse().getSelectableAnswers()[0].text);
                    buttonX.setText(item.getResponse().getSelectableAnswers()[1].text);
                    buttonTwo.setText(item.getResponse().getSelectableAnswers()[2].text);
                }
                break;
            case Buttons_vertical:
                // Vertical layouts stack one non-interactive button per answer directly in the
                // container.
                for(int i = 0; i < item.getResponse().getSelectableAnswers().length; i++) {
                    RelativeLayout innerButtonLayout = (RelativeLayout)View.inflate(context, R.layout.response_type_button, null);
                    Button innerButton = innerButtonLayout.findViewById(R.id.response_type_button_button);
                    innerButton.setText(item.getResponse().getSelectableAnswers()[i].text);
                    innerButton.setClickable(false);
                    innerButton.setFocusable(false);
                    viewHolder.buttonContainer.addView(innerButtonLayout);
                }
                break;
            // Same count-based choice as the horizontal case. The only difference is that the
            // two-answer layout shows the localized yes-first hint.
            case Buttons_yes_first:
                if (item.getResponse().getSelectableAnswers().length == 1) {
                    RelativeLayout innerButtonLayout = (RelativeLayout)View.inflate(context, R.layout.response_type_button, null);
                    Button innerButton = innerButtonLayout.findViewById(R.id.response_type_button_button);
                    innerButton.setText(item.getResponse().getSelectableAnswers()[0].text);
                    innerButton.setClickable(false);
                    innerButton.setFocusable(false);
                    viewHolder.buttonContainer.addView(innerButtonLayout);
                } else if (item.getResponse().getSelectableAnswers().length == 2) {
                    responseView = (RelativeLayout)View.inflate(context, R.layout.response_type_two_buttons, null);
                    plusButton = responseView.findViewById(R.id.response_type_two_buttons_plus_button);
                    Button buttonOne = responseView.findViewById(R.id.response_type_two_buttons_button_one);
                    Button buttonTwo = responseView.findViewById(R.id.response_type_two_buttons_button_two);
                    TextView yesFirstInfo = responseView.findViewById(R.id.response_type_two_buttons_yes_first_info);

                    buttonOne.setText(item.getResponse().getSelectableAnswers()[0].text);
                    buttonTwo.setText(item.getResponse().getSelectableAnswers()[1].text);

                    // In this case the test is true, so the hint is made visible.
                    if (item.getLayout().getType() == MessageLayout.Type.Buttons_yes_first) {
                        yesFirstInfo.setVisibility(View.VISIBLE);
                        yesFirstInfo.setText(langManager.getLanguageString("type_of_message", "yes_first").getSelectedString());
                    } else {
                        yesFirstInfo.setText("");
                    }
                } else {
                    responseView = (RelativeLayout)View.inflate(context, R.layout.response_type_one_x_two, null);
                    plusButton = responseView.findViewById(R.id.response_type_one_x_two_plus_button);
                    Button buttonOne = responseView.findViewById(R.id.response_type_one_x_two_one_button);
                    Button buttonX = responseView.findViewById(R.id.response_type_one_x_two_x_button);
                    Button buttonTwo = responseView.findViewById(R.id.response_type_one_x_two_two_button);

                    buttonOne.setText(item.getResponse().getSelectableAnswers()[0].text);
                    buttonX.setText(item.getResponse().getSelectableAnswers()[1].text);
                    buttonTwo.setText(item.getResponse().getSelectableAnswers()[2].text);
                }
                break;
            case Stars:
                // The rating preview reuses the rating layout with its text line hidden.
                responseView = (RelativeLayout) View.inflate(context, R.layout.response_type_rating, null);
                plusButton = responseView.findViewById(R.id.response_type_rating_plus_button);
                responseView.findViewById(R.id.response_type_rating_text).setVisibility(View.GONE);
                break;
            case Mood:
                // The mood preview likewise hides the layout's text line.
                responseView = (RelativeLayout) View.inflate(context, R.layout.response_type_mood, null);
                plusButton = responseView.findViewById(R.id.response_type_mood_plus_button);
                responseView.findViewById(R.id.response_type_mood_text).setVisibility(View.GONE);
                break;
            case Nps:
                responseView = (RelativeLayout) View.inflate(context, R.layout.response_type_nps, null);
                plusButton = responseView.findViewById(R.id.response_type_nps_plus_button);

                ((TextView)responseView.findViewById(R.id.text_slider_start)).setText(item.getLayout().getTextStart());
                ((TextView)responseView.findViewById(R.id.text_slider_end)).setText(item.getLayout().getTextEnd());

                // Every touch is consumed, so the slider cannot be dragged in the preview.
                responseView.findViewById(R.id.slider).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                // The NPS range comes from the first answer only: its minValue and maxValue label
                // the ends and configure the seekbar together with the layout's start and end
                // colors.
                Answer npsAnswer = item.getResponse().getSelectableAnswers()[0];
                ((TextView)responseView.findViewById(R.id.value_slider_start)).setText(String.valueOf(npsAnswer.minValue));
                ((TextView)responseView.findViewById(R.id.value_slider_end)).setText(String.valueOf(npsAnswer.maxValue));

                ((CustomSeekbar)responseView.findViewById(R.id.slider)).setValuesAndColors(npsAnswer.minValue, npsAnswer.maxValue, item.getLayout().getColorStart(), item.getLayout().getColorEnd());

                // The thumb starts at the midpoint of the seekbar's max. A max of 10 gives 5, and
                // integer division makes a max of 9 give 4.
                int progress = ((CustomSeekbar)responseView.findViewById(R.id.slider)).getMax() / 2;
                ((CustomSeekbar)responseView.findViewById(R.id.slider)).setProgress(progress);
                break;
            case Checkboxes:
                // One checkbox row per answer, labelled with the answer text.
                for(int i = 0; i < item.getResponse().getSelectableAnswers().length; i++) {
                    RelativeLayout innerButtonLayout = (RelativeLayout)View.inflate(context, R.layout.response_type_checkbox, null);
                    TextView checkboxText = innerButtonLayout.findViewById(R.id.response_type_checkbox_text);
                    checkboxText.setText(item.getResponse().getSelectableAnswers()[i].text);

                    viewHolder.buttonContainer.addView(innerButtonLayout);
                }
                break;
            case Dates:
                // Date answers reuse the number row layout, one row per answer text.
                for(int i = 0; i < item.getResponse().getSelectableAnswers().length; i++) {
                    RelativeLayout innerButtonLayout = (RelativeLayout)View.inflate(context, R.layout.response_type_number, null);
                    TextView numberText = innerButtonLayout.findViewById(R.id.response_type_number_text);
                    numberText.setText(item.getResponse().getSelectableAnswers()[i].text);

                    viewHolder.buttonContainer.addView(innerButtonLayout);
                }
                break;
            case Numbers:
                RelativeLayout innerButtonLayout = (RelativeLayout)View.inflate(context, R.layout.response_type_number, null);

                TextView reponse_type_number_text = innerButtonLayout.findViewById(R.id.response_type_number_text);

                // The open/close variant of the lookup is used for this label.
                String selectNumberString = langManager.getLanguageStringOpenClose("v3_new_msg", "lbl_select_number").getSelectedString();

                // The label is built as "<label> (min - max)" from the first answer. A label
                // "Pick" with min 1 and max 5 gives "Pick (1 - 5)". The default locale controls
                // how the digits are formatted.
                String setNumberString = String.format(Locale.getDefault(), "%s (%d - %d)",
                        selectNumberString,
                        item.getResponse().getSelectableAnswers()[0].minValue,
                        item.getResponse().getSelectableAnswers()[0].maxValue);

                reponse_type_number_text.setText(setNumberString);

                viewHolder.buttonContainer.addView(innerButtonLayout);

                break;
            // Other types add nothing beyond the empty placeholder view.
            default:
                break;
        }
        // The preview is display only, so none of its controls may take clicks or focus
        for(int i = 0; i < responseView.getChildCount(); i++) {
            View testView = responseView.getChildAt(i);
            // Only direct children, and the children of direct LinearLayout children, are
            // disabled. Deeper nested views keep their own clickable and focusable settings.
            if(testView instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout)testView;
                for(int j = 0; j < linearLayout.getChildCount(); j++) {
                    linearLayout.getChildAt(j).setClickable(false);
                    linearLayout.getChildAt(j).setFocusable(false);
                }
            } else {
                testView.setClickable(false);
                testView.setFocusable(false);
            }
        }
        // Added after any per-answer views, so the preview sits below them in the container.
        viewHolder.buttonContainer.addView(responseView);
        plusButton.setVisibility(View.GONE);
        return row;
    }
}
