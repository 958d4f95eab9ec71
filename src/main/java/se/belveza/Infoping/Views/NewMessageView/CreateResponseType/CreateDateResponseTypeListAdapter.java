/*
 * Backs the list of date-and-time answer rows used by the date step of the response-type wizard.
 * Each row shows a localized header, a delete icon, and either the stored value or a localized
 * "select date" prompt when the value is empty. Tapping a row opens a date picker and then a time
 * picker. The result is written as text into the list at that row's position and the list is
 * redrawn. Delete removes the entry in place. Because the adapter edits the list object it was
 * given, any other holder of that same list sees these changes.
 */
package se.belveza.Infoping.Views.NewMessageView.CreateResponseType;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.GeneralFragments.DatePickerFragment;
import se.belveza.Infoping.GeneralFragments.TimePickerFragment;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

public class CreateDateResponseTypeListAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<String> responseDates;
    private Activity activity;
    private LanguageStringSQLManager languageStringSQLManager;
    private CreateResponseTypeStepTwoFragmentDate createResponseTypeStepTwoFragmentDate;

    public CreateDateResponseTypeListAdapter(Activity activity, Context context, ArrayList<String> responseDates, CreateResponseTypeStepTwoFragmentDate createResponseTypeStepTwoFragmentDate)
    {
        this.activity = activity;
        this.context = context;
        this.responseDates = responseDates;

        this.createResponseTypeStepTwoFragmentDate = createResponseTypeStepTwoFragmentDate;

        // The language comes from the "selectedLanguage" preference, with "en" as the fallback,
        // and is fixed once the adapter is built.
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String selectedIdentifier = prefs.getString("selectedLanguage", "en");
        this.languageStringSQLManager = new LanguageStringSQLManager(context, selectedIdentifier);
    }

    public ArrayList<String> getResponseDates()
    {
        return responseDates;
    }

    public void setResponseDates(ArrayList<String> responseDates)
    {
        this.responseDates = responseDates;
    }

    @Override
    public int getCount()
    {
        // Count follows the live list, so removals and date edits show up after
        // notifyDataSetChanged.
        return this.responseDates.size();
    }

    @Override
    public String getItem(int position)
    {
        return this.responseDates.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids shift when a row above is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        String responseDate = getItem(position);

        ViewHolder holder;
        // Child views are inflated and looked up only for a new row. A recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.list_item_create_date_response, parent, false);
            holder = new ViewHolder();

            holder.headerText = (TextView) convertView.findViewById(R.id.list_item_create_date_response_header);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.list_item_create_date_response_delete_button);
            holder.dateContainer = (RelativeLayout) convertView.findViewById(R.id.list_item_create_date_response_container);
            holder.dateText = (TextView) convertView.findViewById(R.id.list_item_create_date_text);

            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        holder.headerText.setText(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_date").getSelectedString());
        // Only the last row shows a delete icon, and only when it is not the sole row. With three
        // rows, positions 0 and 1 hide the icon and position 2 shows it. With one row, position 0
        // hides it. Hidden icons are also made unclickable.
        if(position == 0 || position < getCount() - 1)
        {
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.deleteButton.setClickable(false);
        }
        else
        {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setClickable(true);
        }
        // An empty string marks a row whose date has not been picked yet.
        if(responseDate.equals(""))
            holder.dateText.setText(languageStringSQLManager.getLanguageString("v3_new_msg", "lbl_select_date").getSelectedString());
        else
            holder.dateText.setText(responseDate);

        // The time picker opens only from the date callback, so year, month and day are still in
        // scope when the entry is written. Each part below 10 gets a leading zero, and the month
        // is stored one above the callback value. For example, month 2, day 5, hour 9 and minute 7
        // give "-03-05 09:07" after the year.
        holder.dateContainer.setOnClickListener(v -> DatePickerFragment.newInstance((year, month, day) -> {
            TimePickerFragment.newInstance((hour, minute) -> {
                String yearString = Integer.toString(year);
                String monthString = (month + 1) < 10 ? "0" + Integer.toString(month + 1) : Integer.toString(month + 1);
                String dayString = day < 10 ? "0" + Integer.toString(day) : Integer.toString(day);
                String hourString = hour < 10 ? "0" + Integer.toString(hour) : Integer.toString(hour);
                String minuteString = minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute);

                // This writes into the position captured when the row was bound, then redraws so
                // the new text replaces the prompt.
                responseDates.set(position, String.format("%s-%s-%s %s:%s", yearString, monthString, dayString, hourString, minuteString));
                notifyDataSetChanged();
                Log.e("Selected date", String.format("%s-%s-%s %s:%s", yearString, monthString, dayString, hourString, minuteString));
            }).show(activity.getFragmentManager(), "timePicker");
        }).show(activity.getFragmentManager(), "datePicker"));
        holder.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This removes the entry at the position bound to this row. notifyDataSetChanged
                // then rebinds the remaining rows with their new positions.
                responseDates.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    static class ViewHolder
    {
        TextView headerText;
        ImageView deleteButton;
        TextView dateText;
        RelativeLayout dateContainer;
    }
}
