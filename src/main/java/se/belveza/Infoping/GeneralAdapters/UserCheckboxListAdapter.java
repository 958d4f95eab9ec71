/*
 * Turns a list of group members, owned by the caller, into rows that show a checkbox icon, the
 * user name and a three-dots button. getView inflates a row only when it is given no recycled
 * view, keeps the row's views in a ViewHolder tag, and then fills them from the member at that
 * position. Selection is only displayed here, read from each member's selected flag. Taps on the
 * dots go, with the member and its index, to the single OnDotsPressedListener.
 */
package se.belveza.Infoping.GeneralAdapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.R;

public class UserCheckboxListAdapter extends BaseAdapter {
    /**
     * Labels for the row actions; the two-argument constructor sets them all to empty strings.
     */
    String callString, smsString, infoPingString, userDetailsString, cancelString;
    /**
     * The caller's list is held by reference, not copied, so changes the caller makes to it appear
     * once the list view refreshes.
     */
    private ArrayList<GroupMember> recipients;
    Context context;
    Activity activity;
    private OnDotsPressedListener onDotsPressedListener;
    private Boolean exclamationMark;

    public UserCheckboxListAdapter(ArrayList<GroupMember> recipients, Context context) {
        this.recipients = recipients;
        this.context = context;
        callString = "";
        smsString = "";
        infoPingString = "";
        userDetailsString = "";
        cancelString = "";
    }

    public UserCheckboxListAdapter(ArrayList<GroupMember> recipients, Context context, String call, String sms, String infoPing, String userDetails, String cancel) {
        this.recipients = recipients;
        this.context = context;
        callString = call;
        smsString = sms;
        infoPingString = infoPing;
        userDetailsString = userDetails;
        cancelString = cancel;
    }

    static class ViewHolder {
        ImageView checkboxImage;
        TextView nameTextView;
        ImageView dotsImage;
    }

    public int getCount() {
        return recipients.size();
    }

    public GroupMember getItem(int i) {
        return recipients.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        final GroupMember member = getItem(pos);

        // Recycled rows already carry a ViewHolder tag, so only new rows inflate the layout and
        // look up their views.
        if (view == null) {
            // Inflate the row layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_user_checkbox, parent, false);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.checkboxImage = view.findViewById(R.id.checkbox);
            viewHolder.nameTextView = view.findViewById(R.id.header_name);
            viewHolder.dotsImage = view.findViewById(R.id.options);
            view.setTag(viewHolder);
        }

        // Holder pattern implementation
        ViewHolder holder = (ViewHolder) view.getTag();

        // Check if the member is selected and set checkbox icon
        if (member.isSelected()) {
            holder.checkboxImage.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_checked));
        } else {
            holder.checkboxImage.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_unchecked));
        }

        // Set username item
        holder.nameTextView.setText(member.getUserName());

        // The three dots pressed item
        holder.dotsImage.setOnClickListener((click) -> onDotsPressedListener.onDotsPressed(member, pos));
        return view;
    }

    public interface OnDotsPressedListener {
        void onDotsPressed(GroupMember member, int index);
    }

    /**
     * Replaces any earlier listener instead of adding another. The field is read when the dots are
     * tapped, not when the row is bound, so setting it after rows exist still takes effect.
     */
    public void addOnDotsPressedListener(OnDotsPressedListener onDotsPressedListener) {
        this.onDotsPressedListener = onDotsPressedListener;
    }
}
