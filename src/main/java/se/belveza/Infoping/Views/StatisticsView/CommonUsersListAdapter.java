/*
 * Shows one list row per GroupMember, with the member's name, a background color chosen by
 * priority, and phone and dots icons whose taps go to a listener the caller supplies. The
 * constructor reads the selected language from the "prefs" shared preferences, falling back to
 * "en", and loads three localized button labels once. getView inflates the row layout only when no
 * recycled view is passed in. It keeps the row's child views in a ViewHolder stored as the view's
 * tag and rebinds the name, listeners and background on every call.
 */
package se.belveza.Infoping.Views.StatisticsView;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

public class CommonUsersListAdapter extends BaseAdapter {

    /**
     * Each callback receives the GroupMember of the row whose icon was tapped.
     */
    public interface OnUserListItemPressedListener {
        void phoneButtonPressed(GroupMember groupMember);
        void dotsButtonPressed(GroupMember groupMember);
    }

    private OnUserListItemPressedListener onUserListItemPressedListener;

    private ArrayList<GroupMember> statUsers;
    private Context context;
    private String callString;
    private String userDetailsString;
    private String cancelString;

    public CommonUsersListAdapter(ArrayList<GroupMember> statUsers,
                                  Context context,
                                  OnUserListItemPressedListener onUserListItemPressedListener){

        this.statUsers = statUsers;
        this.context = context;
        this.onUserListItemPressedListener = onUserListItemPressedListener;

        // The language code is stored under "selectedLanguage"; when unset, "en" is used to pick
        // strings from the "v3_actions" group.
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String selectedLanguage = prefs.getString("selectedLanguage", "en");

        LanguageStringSQLManager languageStringSQLManager = new LanguageStringSQLManager(context, selectedLanguage);

        // The labels are resolved once here, so a language changed after construction only shows
        // up in a newly created adapter.
        callString = languageStringSQLManager.getLanguageString("v3_actions", "btn_call").getSelectedString();
        userDetailsString = languageStringSQLManager.getLanguageString("v3_actions", "btn_usrdtls").getSelectedString();
        cancelString = languageStringSQLManager.getLanguageString("v3_actions", "btn_cancel").getSelectedString();
    }

    @Override
    public int getCount() {
        // statUsers must not be null; an empty list gives zero rows.
        return statUsers.size();
    }

    @Override
    public GroupMember getItem(int position) {
        return statUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Holds a row's child views so findViewById runs only once per inflated row.
     */
    private static class ViewHolder{

        FrameLayout backgroundLayout;
        ImageView checkmarkImage;
        TextView nameTextView;
        ImageView phoneImageView;
        ImageView dotsImageView;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final GroupMember item = getItem(position);

        final ViewHolder viewHolder;

        if(convertView == null){

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing false for attachToRoot lets the ListView add the row itself, while parent
            // still supplies the layout params.
            convertView = inflater.inflate(R.layout.list_item_user_statistic, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.backgroundLayout = (FrameLayout) convertView.findViewById(R.id.list_item_user_statistic_checkbox_background);
            viewHolder.checkmarkImage = (ImageView) convertView.findViewById(R.id.list_item_user_statistic_checkbox_checkbox);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.list_item_user_statistic_checkbox_name_text);
            viewHolder.phoneImageView = (ImageView) convertView.findViewById(R.id.list_item_user_statistic_phone_icon);
            viewHolder.dotsImageView = (ImageView) convertView.findViewById(R.id.list_item_user_statistic_checkbox_dots);

            // The recycled-view branch below casts this tag, so it relies on every convertView
            // having been inflated by this method.
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nameTextView.setText(item.getUserName());
        // The listeners are set again on every bind, so a recycled row reports the member it now
        // shows rather than the one it was first inflated for.
        viewHolder.phoneImageView.setOnClickListener((v) -> onUserListItemPressedListener.phoneButtonPressed(item));
        viewHolder.dotsImageView.setOnClickListener((v) -> onUserListItemPressedListener.dotsButtonPressed(item));

        // Colors 0, 1 and 2 pick IPPrio0, IPPrio1 and IPPrio2 for the row background; any other
        // leaves it without one, also when the row is recycled.
        viewHolder.backgroundLayout.setBackground(null);
        if (item.getColor() != -1){
            if (item.getColor() == 0){
                viewHolder.backgroundLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.IPPrio0));
            }
            else if (item.getColor() == 1){
                viewHolder.backgroundLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.IPPrio1));
            }
            else if (item.getColor() == 2){
                viewHolder.backgroundLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.IPPrio2));
            }
        }

        return convertView;
    }

    /**
     * Returns the same list the adapter reads, so changes made to it change the rows shown.
     */
    public ArrayList<GroupMember> getStatUsers() {
        return statUsers;
    }

    /**
     * Only swaps the reference; rows already on screen change after the adapter's data-set-changed
     * notification, which this method does not send.
     */
    public void setStatUsers(ArrayList<GroupMember> statUsers) {
        this.statUsers = statUsers;
    }
}
