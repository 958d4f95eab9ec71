/*
 * Shows a message's quick statistics as a panel of rows under its response. setup must hand it the
 * view holder before layout runs or the panel is clicked, because both read the holder's message.
 * layout shows the panel only when quick statistics exist and force-hide is off. It then builds
 * row data from the message's answers through the holder's parseStatistic, adds comment-count and
 * bottom-line rows, and reuses or inflates row views to fit. Tapping the panel opens the
 * statistics screen, but only when the message has detailed statistics.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.StatisticRow;
import se.belveza.Infoping.Entities.message.StatisticsAnswer;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;
import se.belveza.Infoping.Views.StatisticsView.StatisticsActivity;

public class QuickStatisticsPartialView extends RelativeLayout {

    private View arrow;
    private LinearLayout statisticsContainer;
    private MessageResponseViewHolder holder;
    /**
     * Overrides every other condition in layout; a change only shows after the next layout call.
     */
    private boolean forceHideQuickStats;

    public QuickStatisticsPartialView(Context context) {
        super(context);
    }

    public QuickStatisticsPartialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickStatisticsPartialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setup(MessageResponseViewHolder holder) {
        this.holder = holder;
    }

    public void layout() {
        if (!forceHideQuickStats && holder.message.hasStatistics() && holder.message.getStatistics().hasQuickStatistics()) {
            // Without detailed statistics the container is disabled and the arrow made INVISIBLE
            // rather than GONE, so it still takes up its space.
            if (holder.message.hasDetailedStatistics()) {
                statisticsContainer.setEnabled(true);
                arrow.setVisibility(View.VISIBLE);
            } else {
                statisticsContainer.setEnabled(false);
                arrow.setVisibility(View.INVISIBLE);
            }

            // Rows are rebuilt from the message on every layout, so nothing from an earlier bind
            // is kept in the data.
            populateStatistics(getStatistics());
            setStatisticsHidden(false);
        } else {
            setStatisticsHidden(true);
        }
    }

    public void setStatisticsHidden(boolean isHidden) {
        setVisibility(isHidden ? View.GONE : View.VISIBLE);
    }

    public void setForceHideQuickStats(boolean forceHideQuickStats) {
        this.forceHideQuickStats = forceHideQuickStats;
    }

    private void populateStatistics(ArrayList<StatisticRow> statistics) {
        int statisticsRowsSize = statistics.size();
        int childCount = statisticsContainer.getChildCount();
        // Row views are reused between binds. With 5 children and 3 rows, children 3 and 4 are
        // hidden. With 2 children and 4 rows, two rows are inflated and appended. When the counts
        // are equal, the inflate loop runs zero times.
        if (statisticsRowsSize < childCount) {
            for (int i = statisticsRowsSize; i < childCount; i++)
                statisticsContainer.getChildAt(i).setVisibility(GONE);
        } else {
            LayoutInflater inflater = LayoutInflater.from(holder.context);
            for (int i = childCount; i < statisticsRowsSize; i++)
                inflater.inflate(R.layout.list_message_response_common_statistics_row_v2, statisticsContainer);
        }

        // Every part of each row is set again here, because a reused row may still hold the
        // background, bar or icon of another message.
        for (int i = 0; i < statisticsRowsSize; i++) {
            final StatisticRow row = statistics.get(i);
            final View rowView = statisticsContainer.getChildAt(i);
            final TextView left = rowView.findViewById(R.id.statistics_left);
            TextView right = rowView.findViewById(R.id.statistics_right);
            left.setText(row.getLeft());
            right.setText(row.getRight());
            // Plain rows use the row color as the whole background. Percent rows keep a white
            // background and draw the color as a bar instead.
            if (!row.isShowBackgroundProcent()) {
                rowView.setBackgroundColor(row.getColor());
                rowView.findViewById(R.id.statistics_procent_bar).setVisibility(GONE);
            } else {
                rowView.setBackgroundColor(Color.WHITE);
                final View procentBar = rowView.findViewById(R.id.statistics_procent_bar);
                procentBar.setBackgroundColor(row.getColor());
                // Widths are only known after layout, so the bar is sized in a posted runnable.
                // Width = (wrapper width − max(40dp in px, left text width)) × getProcent(). For
                // example, wrapper 300px, 40dp = 120px, left text 100px and procent 0.5 give (300
                // − 120) × 0.5 = 90px.
                rowView.post(() -> {
                    int fullWidth = rowView.findViewById(R.id.statistics_left_wrapper).getWidth();
                    fullWidth -= Math.max(RandomHelper.dpToPx(40, holder.context), left.getWidth());
                    procentBar.getLayoutParams().width = (int) (fullWidth * row.getProcent());
                    rowView.requestLayout();
                });
                procentBar.setVisibility(View.VISIBLE);
            }
            // An icon resource of -1 marks a row without an icon, and its icon view is hidden.
            if (row.getIconResource() != -1) {
                ImageView iconView = rowView.findViewById(R.id.statistics_icon);
                iconView.setImageResource(row.getIconResource());
                iconView.setVisibility(View.VISIBLE);
            } else {
                rowView.findViewById(R.id.statistics_icon).setVisibility(View.GONE);
            }
            rowView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * id counts the answers from 0 in list order and is passed to parseStatistic, which appends
     * its rows to the same list. Default rows always come after all answer rows.
     */
    private ArrayList<StatisticRow> getStatistics() {
        ArrayList<StatisticRow> statistics = new ArrayList<>();
        int id = 0;
        if (holder.message.getStatistics().getAnswers() != null)
            for (StatisticsAnswer answer : holder.message.getStatistics().getAnswers()) {
                holder.parseStatistic(answer, id, statistics);
                id++;
            }
        addDefaultStatistics(statistics);
        return statistics;
    }

    /**
     * The comment row is added only when a comment object exists and its count is above zero. The
     * right text joins the count and a localized label with a space, for example "3 " followed by
     * the label.
     */
    private void addDefaultStatistics(ArrayList<StatisticRow> statistics) {
        if (holder.message.getStatistics().getComment() != null) {
            int comments = holder.message.getStatistics().getComment().getCount();
            if (comments > 0)
                statistics.add(new StatisticRow(holder.languageStringSQLManager.getLanguageString("v3_stats", "lbl_comments").getSelectedString(), comments + " " + holder.languageStringSQLManager.getLanguageString("v3_stats", "lbl_antal").getSelectedString(), Color.WHITE, false, 0, -1));
        }
        if (holder.message.getStatistics().getBottomLine() != null) {
            statistics.add(new StatisticRow(holder.message.getStatistics().getBottomLine().getTextLeft(), holder.message.getStatistics().getBottomLine().getTextRight(), Color.WHITE, false, 0, -1));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        arrow = findViewById(R.id.statistics_arrow);

        statisticsContainer = findViewById(R.id.statistics_container);
        // The listener is on the whole panel and reads the holder when clicked, so setup must
        // already have run. The extras carry the message key and the layout name of the first
        // question.
        setOnClickListener(v -> {
            if (holder.message.hasDetailedStatistics()) {
                Intent intent = new Intent(holder.context, StatisticsActivity.class);
                intent.putExtra("messageKey", holder.message.getMessageKey());
                intent.putExtra("responseTypeName", holder.message.getQuestions().get(0).getLayout().getName());
                holder.context.startActivity(intent);
            }
        });
    }
}
