/*
 * Backs an expandable settings list whose group headers are strings and whose child rows are
 * SettingsOption objects looked up in a map by header title. Child rows are chosen purely by group
 * and child position: each position shows a selection text, a switch or a minus/plus counter. The
 * switches and counter write straight back into the SettingsOption objects, so the map passed in
 * holds the edited values. The header at group 2 and the switch at group 0, child 1 can be greyed
 * out by the two constructor flags. The header list must be ordered to match the positions this
 * adapter expects.
 */
package se.belveza.Infoping.Views.NewMessageView;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import se.belveza.Infoping.Entities.DeliveryType;
import se.belveza.Infoping.Entities.SettingsOption;
import se.belveza.Infoping.Helpers.SQLiteManagers.DeliveryTypeSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

public class MessageSettingsExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child options keyed by header title
    private HashMap<String, List<SettingsOption>> _listDataChild;
    /**
     * Built once from the stored "selectedLanguage" preference, or "en" by default, and used for
     * most localized labels.
     */
    private LanguageStringSQLManager languageStringSQLManager;

    /**
     * When set, the group 2 header loses its arrow and is greyed. This code does not prevent the
     * group from expanding.
     */
    private boolean disableYesFirst;
    /**
     * When set, the comments switch at group 0, child 1 is shown off and disabled.
     */
    private boolean disableComments;

    public MessageSettingsExpandableListAdapter(Context context, List<String> listDataHeader,
                                                HashMap<String, List<SettingsOption>> listChildData,
                                                boolean disableYesFirst, boolean disableComments) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        languageStringSQLManager = new LanguageStringSQLManager(_context, _context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage","en"));

        this.disableYesFirst = disableYesFirst;
        this.disableComments = disableComments;
    }

    @Override
    public SettingsOption getChild(int groupPosition, int childPosititon) {
        // The header at the group position is the map key. A header with no map entry makes get
        // return null, and the chained call then throws.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, and hasStableIds returns false to match.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        SettingsOption childText = getChild(groupPosition, childPosition);
        LayoutInflater infalInflater = (LayoutInflater) this._context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so old listeners never
        // carry over to a different option.
        convertView = infalInflater.inflate(R.layout.list_item_message_settings_subview, null);
        TextView txtListChild =  convertView.findViewById(R.id.list_item_message_settings_subview_text);
        LinearLayout minusAndPlusButtonContainer = convertView.findViewById(R.id.list_item_message_settings_subview_counter_container);
        LinearLayout selectionTextContainer = convertView.findViewById(R.id.list_item_message_settings_subview_selection_text_container);
        Switch switch1 = convertView.findViewById(R.id.list_item_message_settings_subview_switch);
        txtListChild.setText(childText.getHeaderText());
        // All three optional controls start hidden. Each position branch below re-shows the one it
        // needs.
        minusAndPlusButtonContainer.setVisibility(View.GONE);
        selectionTextContainer.setVisibility(View.GONE);
        switch1.setVisibility(View.GONE);

        if(groupPosition == 0) {
            if(childPosition == 0) {
                // The delivery type is looked up by the option value as a string key, and its
                // label comes from the language strings keyed by its controller and what fields.
                DeliveryTypeSQLManager deliveryTypeSQLManager = new DeliveryTypeSQLManager(_context);
                DeliveryType deliveryType = deliveryTypeSQLManager.getDeliveryTypeWithKey(Integer.toString(childText.getOptionValue()));
                TextView textView = convertView.findViewById(R.id.list_item_message_settings_subview_selection_text);
                textView.setText(languageStringSQLManager.getLanguageString(deliveryType.getController(), deliveryType.getWhat()).getSelectedString());
                selectionTextContainer.setVisibility(View.VISIBLE);
            } else if(childPosition == 1) {
                switch1.setVisibility(View.VISIBLE);
                if (disableComments) {
                    txtListChild.setTextColor(ContextCompat.getColor(_context, R.color.IPNewGray));

                    // Only the switch is forced off. The option's stored value is left unchanged
                    // and no listener is attached.
                    switch1.setChecked(false);
                    switch1.setEnabled(false);
                } else {
                    txtListChild.setTextColor(ContextCompat.getColor(_context, R.color.IPDarkGray));

                    // 0 means off. Any other value shows the switch as on.
                    if (childText.getOptionValue() == 0) {
                        switch1.setChecked(false);
                    } else {
                        switch1.setChecked(true);
                    }
                    switch1.setEnabled(true);
                    // Toggling writes 1 or 0 back into the option object.
                    switch1.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if(isChecked) {
                            childText.setOptionValue(1);
                        } else {
                            childText.setOptionValue(0);
                        }
                    });
                }
            }
        } else if(groupPosition == 1) {
            if(childPosition == 0) {
                // For example, option value 3 with a localized days label of "days" gives "3 days,
                // " followed by the option's string value.
                String endTimeText = Integer.toString(childText.getOptionValue()) + " " + languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_days").getSelectedString() + ", " + childText.getOptionValueString();
                TextView textView = convertView.findViewById(R.id.list_item_message_settings_subview_selection_text);
                textView.setText(endTimeText);
                selectionTextContainer.setVisibility(View.VISIBLE);
            } else if(childPosition == 1) {
                TextView textView = convertView.findViewById(R.id.list_item_message_settings_subview_selection_text);
                // Any positive value shows the localized yes; zero or a negative value shows no.
                if (childText.getOptionValue() > 0) {
                    textView.setText(languageStringSQLManager.getLanguageString("_stats", "yes_no_yes").getSelectedString());
                } else {
                    textView.setText(languageStringSQLManager.getLanguageString("_stats", "yes_no_no").getSelectedString());
                }
                selectionTextContainer.setVisibility(View.VISIBLE);
            } else if(childPosition == 2) {
                TextView textView = convertView.findViewById(R.id.list_item_message_settings_subview_selection_text);
                if (childText.getOptionValue() > 0) {
                    textView.setText(languageStringSQLManager.getLanguageString("_stats", "yes_no_yes").getSelectedString());
                } else {
                    textView.setText(languageStringSQLManager.getLanguageString("_stats", "yes_no_no").getSelectedString());
                }
                selectionTextContainer.setVisibility(View.VISIBLE);
            }
        } else if(groupPosition == 2) {
            if(childPosition == 0) {
                switch1.setVisibility(View.VISIBLE);
                // Option value 1 means off, so the switch is inverted
                if (childText.getOptionValue() == 1) {
                    switch1.setChecked(false);
                } else {
                    switch1.setChecked(true);
                }
                // Inverted to match the display: on stores 0 and off stores 1.
                switch1.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                    if(isChecked) {
                        childText.setOptionValue(0);
                    } else {
                        childText.setOptionValue(1);
                    }
                });
            } else if(childPosition == 1) {
                // The counter shows the option value. Minus stops at 0, and plus has no upper
                // bound.
                minusAndPlusButtonContainer.setVisibility(View.VISIBLE);
                TextView itemCount = convertView.findViewById(R.id.list_item_message_settings_subview_counter_text);
                ImageView minusButton = convertView.findViewById(R.id.list_item_message_settings_subview_minus_button);
                ImageView plusButton = convertView.findViewById(R.id.list_item_message_settings_subview_plus_button);
                itemCount.setText(Integer.toString(childText.getOptionValue()));
                minusButton.setOnClickListener((View view) -> {
                    if(childText.getOptionValue() > 0) {
                        // getChild returns the same option object as childText. The notify call
                        // redraws the rows, so the counter text shows the new value.
                        getChild(groupPosition, childPosition).setOptionValue(childText.getOptionValue() - 1);
                        this.notifyDataSetChanged();
                    }
                });
                plusButton.setOnClickListener((View view) -> {
                    getChild(groupPosition, childPosition).setOptionValue(childText.getOptionValue() + 1);
                    this.notifyDataSetChanged();
                });
            }
        } else if(groupPosition == 3) {
            if(childPosition == 0) {
                selectionTextContainer.setVisibility(View.VISIBLE);
                TextView selectionText = convertView.findViewById(R.id.list_item_message_settings_subview_selection_text);
                // A local manager built from the same preference shadows the field for this
                // branch.
                LanguageStringSQLManager languageStringSQLManager = new LanguageStringSQLManager(
                        _context,
                        _context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage", "en")
                );
                // Values 0, 1 and 2 select the senders, creator and all labels. Any other value
                // leaves the layout's default text.
                if (childText.getOptionValue() == 0) {
                    selectionText.setText(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_statssenders").getSelectedString());
                } else if (childText.getOptionValue() == 1) {
                    selectionText.setText(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_statscreator").getSelectedString());
                } else if (childText.getOptionValue() == 2) {
                    selectionText.setText(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_statsall").getSelectedString());
                }
            } else if(childPosition == 1) {
                switch1.setVisibility(View.VISIBLE);
                // 0 means off. Any other value shows the switch as on, and toggling writes 1 or 0.
                if (childText.getOptionValue() == 0) {
                    switch1.setChecked(false);
                } else {
                    switch1.setChecked(true);
                }
                switch1.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                    if(isChecked) {
                        childText.setOptionValue(1);
                    } else {
                        childText.setOptionValue(0);
                    }
                });
            }
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        // Unlike child rows, header rows reuse convertView when one is given.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item_message_settings_section, null);
        }
        TextView txtListChild = convertView.findViewById(R.id.list_item_message_settings_section_text);

        ImageView arrow = convertView.findViewById(R.id.list_item_message_settings_section_arrow);
        txtListChild.setText(headerTitle);
        // The group 2 header is greyed and shows no arrow when yes-first is disabled. Otherwise
        // the arrow reflects the expanded state.
        if(disableYesFirst && groupPosition == 2) {
            arrow.setImageDrawable(null);
            txtListChild.setTextColor(ContextCompat.getColor(_context, R.color.IPNewGray));
        } else {
            if (isExpanded) {
                arrow.setImageDrawable(this._context.getResources().getDrawable(R.drawable.arrow_black_down));
            } else {
                arrow.setImageDrawable(this._context.getResources().getDrawable(R.drawable.arrow_black_right));
            }
            txtListChild.setTextColor(ContextCompat.getColor(_context, R.color.IPDarkGray));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, including the disabled comments row.
        return true;
    }


}
