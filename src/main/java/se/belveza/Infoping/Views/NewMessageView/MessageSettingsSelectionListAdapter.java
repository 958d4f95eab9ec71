/*
 * Turns a list of SettingsOption objects into ListView rows, each showing the option's header text
 * and a checked or unchecked icon based on its selected flag. The adapter stores the list
 * reference it is given, not a copy. Flags that the owning screen changes through getItem
 * therefore appear once notifyDataSetChanged is called. Rows are recycled, with a ViewHolder kept
 * in each view's tag.
 */
package se.belveza.Infoping.Views.NewMessageView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.SettingsOption;
import se.belveza.Infoping.R;

public class MessageSettingsSelectionListAdapter extends BaseAdapter {

    private ArrayList<SettingsOption> settingsOptions;
    Context context;

    public MessageSettingsSelectionListAdapter( ArrayList<SettingsOption> settingsOptions, Context context ){
        this.settingsOptions = settingsOptions;
        this.context = context;
    }


    @Override
    public int getCount() {
        return settingsOptions.size();
    }

    @Override
    public SettingsOption getItem(int position) {
        return settingsOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list is not reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SettingsOption settingsOption = getItem(position);
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered. Its two child views are cached
        // in the tag so scrolling does not repeat findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_settings_selection,parent,false);

            holder = new ViewHolder();
            holder.checkboxImage = (ImageView) convertView.findViewById(R.id.list_item_settins_selection_checkbox);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.list_item_settins_selection_name_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set views to correct data
        if( settingsOption.getSelected() ){
            holder.checkboxImage.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_radiobutton));
        }else{
            holder.checkboxImage.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_unchecked));
        }

        holder.nameTextView.setText(settingsOption.getHeaderText());

        return convertView;
    }

    static class ViewHolder {
        ImageView checkboxImage;
        TextView nameTextView;

    }
}
