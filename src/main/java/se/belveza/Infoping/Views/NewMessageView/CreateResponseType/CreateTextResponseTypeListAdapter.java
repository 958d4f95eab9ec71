/*
 * Binds a list of TextResponseListItem objects to recycled rows, each with a numbered header, a
 * text input and a delete button. getView reuses a cached ViewHolder and swaps in a fresh
 * TextWatcher that writes edits back into that row's item. It also restores which row had focus
 * from the items' focus flags. Touching an input marks its item as the focused one through check,
 * and deleting removes the item from the shared list and redraws every row.
 */
package se.belveza.Infoping.Views.NewMessageView.CreateResponseType;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.R;

public class CreateTextResponseTypeListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so edits and removals made here change the caller's list too.
     */
    private ArrayList<TextResponseListItem> responseTexts;
    private String textHeaderString;
    private String inputHintString;
    private CreateResponseTypeStepTwoFragmentText createResponseTypeStepTwoFragmentText;


    public CreateTextResponseTypeListAdapter(Context context, ArrayList<TextResponseListItem> responseTexts, String textHeaderString, String inputHintString, CreateResponseTypeStepTwoFragmentText createResponseTypeStepTwoFragmentText) {
        this.context = context;
        this.responseTexts = responseTexts;
        this.textHeaderString = textHeaderString;
        this.inputHintString = inputHintString;
        this.createResponseTypeStepTwoFragmentText = createResponseTypeStepTwoFragmentText;
    }

    public ArrayList<TextResponseListItem> getResponseTexts() {
        return responseTexts;
    }

    /**
     * Replaces the list without calling notifyDataSetChanged, so the view shows the new items only
     * after the caller triggers a redraw.
     */
    public void setResponseTexts(ArrayList<TextResponseListItem> responseTexts) {
        this.responseTexts = responseTexts;
    }


    @Override
    public int getCount() {
        return responseTexts.size();
    }

    @Override
    public TextResponseListItem getItem(int position) {
        return responseTexts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when an earlier item is removed.
        return position;
    }

   @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final TextResponseListItem textResponseListItem = getItem(position);
        ViewHolder mViewHolder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_create_text_response, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.headerText = (TextView) convertView.findViewById(R.id.list_item_create_text_response_header);
            mViewHolder.inputText = (EditText) convertView.findViewById(R.id.list_item_create_text_response_input);
            mViewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.list_item_create_text_response_delete_button);
            convertView.setTag(mViewHolder);
        }
        else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        // The watcher from the previous binding is kept in the input's tag and removed first;
        // otherwise setting this row's text below would overwrite the item that the recycled view
        // used to show.
        if (mViewHolder.inputText.getTag() instanceof TextWatcher) {
            mViewHolder.inputText.removeTextChangedListener((TextWatcher) mViewHolder.inputText.getTag());
        }

        // Only the last row of a list with more than one row gets an active delete button; with
        // three items, positions 0 and 1 are hidden and 2 is shown, and a single item is never
        // deletable.
        if(position == 0 || position < getCount()-1){
            mViewHolder.deleteButton.setVisibility(View.INVISIBLE);
            mViewHolder.deleteButton.setClickable(false);

        }
        else{
            mViewHolder.deleteButton.setVisibility(View.VISIBLE);
            mViewHolder.deleteButton.setClickable(true);
        }
        mViewHolder.headerText.setText(textHeaderString + Integer.toString(position + 1));

        // A null or empty item text clears the input, so a recycled view does not keep the text of
        // its previous row.
        if (TextUtils.isEmpty(textResponseListItem.getText())){
            mViewHolder.inputText.setTextKeepState("");
        }
        else{
            mViewHolder.inputText.setTextKeepState(textResponseListItem.getText());
        }


        // Restores focus to the row that was last touched, using the flag that check sets.
        if (textResponseListItem.isFocus()) {
            mViewHolder.inputText.requestFocus();
        } else {
            mViewHolder.inputText.clearFocus();
        }
        mViewHolder.inputText.setHint(inputHintString);

       mViewHolder.inputText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        check(position);
                        break;
                }
                // Returning false leaves the touch event to the EditText's normal handling.
                return false;
            }
        });

        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    // Empty input is stored as null, which the binding code above maps back to an
                    // empty field.
                    textResponseListItem.setText(null);

                }
                else{
                    textResponseListItem.setText(String.valueOf(s));
                }
            }
        };

        mViewHolder.inputText.addTextChangedListener(mTextWatcher);
        mViewHolder.inputText.setTag(mTextWatcher);


        mViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time; notifyDataSetChanged rebinds all rows,
                // so the headers and delete buttons match the shortened list.
                responseTexts.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;


    }

    /**
     * Leaves exactly one item flagged as focused; position must be a valid index into
     * responseTexts.
     */
    private void check(int position) {
        for (TextResponseListItem textResponseListItem : responseTexts) {
            textResponseListItem.setFocus(false);
        }
        responseTexts.get(position).setFocus(true);
    }

    /**
     * Caches the row's child views in the row's tag, so that binding a recycled row skips
     * findViewById.
     */
    static class ViewHolder {
        TextView headerText;
        EditText inputText;
        ImageView deleteButton;
    }

}
