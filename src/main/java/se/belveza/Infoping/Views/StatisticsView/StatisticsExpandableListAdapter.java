/*
 * Supplies an ExpandableListView with statistics. Each header string in _listDataHeader keys a
 * list of StatisticListItemModel in _listDataChild, and each child position is turned into a view
 * built by a StatisticsBrain. Group 4 holds comments, one row per item. In the other groups child
 * 0 is a header view, and child n shows item n-1. Group 0's header is chosen by statisticsType or
 * isYesFirst; the other groups get a pie chart. Taps on comment rows are passed back to the
 * StatisticsActivity.
 */
package se.belveza.Infoping.Views.StatisticsView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.belveza.Infoping.Entities.StatisticListItemModel;
import se.belveza.Infoping.R;

public class StatisticsExpandableListAdapter extends BaseExpandableListAdapter
{

    private List<String> _listDataHeader; // header titles
    // child items per header title
    private HashMap<String, List<StatisticListItemModel>> _listDataChild;
    private StatisticsBrain statisticsBrain;

    /**
     * Serves both as the Context for inflating views and as the activity whose onChildClicked
     * receives comment taps.
     */
    private StatisticsActivity _context;
    /**
     * Passed on only for group 0; the other groups pass true, so their last item keeps its pie
     * slice and dot.
     */
    private Boolean notAnsweredInPie;
    private String statisticsType;
    private float averageAnswer;
    private float medianAnswer;
    private float sumAnswers;
    private ArrayList<String> yesFirstUsers;
    private Boolean isYesFirst;

    /**
     * Stores the collections as given, without copying them. Every header needs an entry in
     * listChildData, because the count and child methods dereference that lookup.
     */
    public StatisticsExpandableListAdapter(StatisticsActivity context, List<String> listDataHeader,
            HashMap<String, List<StatisticListItemModel>> listChildData, Boolean notAnsweredInPie, String statisticsType,
            float averageAnswer, float medianAnswer, float sumAnswers, ArrayList<String> yesFirstUsers, Boolean isYesFirst) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.notAnsweredInPie = notAnsweredInPie;
        this.statisticsType = statisticsType;
        this.averageAnswer = averageAnswer;
        this.medianAnswer = medianAnswer;
        this.sumAnswers = sumAnswers;
        statisticsBrain = new StatisticsBrain(_context);
        this.yesFirstUsers = yesFirstUsers;
        this.isYesFirst = isYesFirst;
    }

    @Override
    public StatisticListItemModel getChild(int groupPosition, int childPosititon) {
        // The index is into the data list. Outside group 4, getChildView subtracts one for the
        // header row before calling this.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        // A new view is built on every call and convertView is ignored, so no row carries leftover
        // state from another position.
        LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (groupPosition == 4) {
            // Comment group: every child is a comment.
            final StatisticListItemModel commentItem = getChild(groupPosition, childPosition);

            final View converView = statisticsBrain.generateCommentItemView(inflater, _context, commentItem);

            // Forwards a tap to the activity's onChildClicked with a null list argument, the view,
            // both positions and the child id.
            converView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    _context.onChildClicked(null, converView, groupPosition, childPosition, getChildId(groupPosition, childPosition));
                }
            });

            return converView;

        }

        if (childPosition == 0) {
            // The first child is the group's header view

            // Show the date view instead.
            if (statisticsType.equals("date") && groupPosition == 0) {
                return statisticsBrain.generateDateStatisticsColumnIndicatorView(inflater, _context);
            }

            // Show the big smiley view instead.
            if (statisticsType.equals("happy") && groupPosition == 0) {
                return statisticsBrain.generateBigSmileyView(inflater, averageAnswer);
            }

            // Show the big number view instead.
            if (statisticsType.equals("star") && groupPosition == 0) {
                return statisticsBrain.generateBigNumberView(inflater, averageAnswer);
            }

            // Show the general math view instead.
            if (statisticsType.equals("number") && groupPosition == 0) {
                return statisticsBrain.generateBigMathNumberView(inflater, averageAnswer, medianAnswer, sumAnswers);
            }

            // Show the header indicating who voted yes first.
            if (isYesFirst && groupPosition == 0) {
                return statisticsBrain.generateYesFirstHeaderView(inflater, yesFirstUsers);
            }

            List<StatisticListItemModel> statItems = this._listDataChild.get(this._listDataHeader.get(groupPosition));

            // Show the pie view instead.
            if (groupPosition == 0) {
                // Only group 0 honours notAnsweredInPie; the other groups pass true and keep their
                // last item in the pie.
                return statisticsBrain.generatePieChartView(inflater, statItems, notAnsweredInPie);
            }

            return statisticsBrain.generatePieChartView(inflater, statItems, true);
        }

        // Children after the header map to the list items shifted by one
        final StatisticListItemModel statItem = getChild(groupPosition, childPosition - 1);

        // Show the date view instead.
        if (statisticsType.equals("date") && groupPosition == 0) {
            return statisticsBrain.generateDateStatisticsItemView(inflater, statItem);
        }

        // Show the star view instead.
        if (statisticsType.equals("star") && groupPosition == 0 && childPosition != 6) {
            return statisticsBrain.generateStarStatisticsItemView(inflater, statItem);
        }

        if (groupPosition == 0) {
            return statisticsBrain.generateGeneralStatisticsItemView(inflater, statItem, statisticsType, notAnsweredInPie,
                    groupPosition, childPosition, getChildrenCount(groupPosition));
        }

        return statisticsBrain.generateGeneralStatisticsItemView(inflater, statItem, statisticsType, true, groupPosition, childPosition,
                getChildrenCount(groupPosition));
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The comment group has no header row, so its count equals its item count. Other groups
        // add one for the header child, so 3 items give 4 children.
        if (groupPosition == 4)
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
        else if (groupPosition == 3 && this._listDataChild.get(this._listDataHeader.get(groupPosition)).size() == 0) {
            // An empty group 3 gets no header child, so it cannot be expanded.
            return 0;
        }
        else {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size() + 1;
        }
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
        // Unlike child rows, group rows reuse convertView, so every field below is set again on
        // each call.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item_message_settings_section, null);
        }

        TextView sectionText = (TextView) convertView.findViewById(R.id.list_item_message_settings_section_text);
        ImageView sectionArrow = (ImageView) convertView.findViewById(R.id.list_item_message_settings_section_arrow);

        sectionText.setText(headerTitle);

        if (isExpanded) {
            sectionArrow.setImageResource(R.drawable.arrow_black_down);
        }
        else {
            sectionArrow.setImageResource(R.drawable.arrow_black_right);
        }

        // The arrow is hidden when the group has no children to expand, for example an empty group
        // 3 or an empty comment group.
        if (getChildrenCount(groupPosition) == 0)
            sectionArrow.setVisibility(View.INVISIBLE);
        else
            sectionArrow.setVisibility(View.VISIBLE);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
