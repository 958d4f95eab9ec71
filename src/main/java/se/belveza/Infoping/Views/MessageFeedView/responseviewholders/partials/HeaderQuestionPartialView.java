/*
 * Binds the header of one question, namely its body text, header label and attachment pager, after
 * onFinishInflate has cached the child views. setUpLayout may run again for each question the view
 * shows. It keeps one attachment adapter and swaps that adapter's contents when the question uid
 * changes.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.luseen.autolinklibrary.AutoLinkTextView;

import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.GeneralAdapters.MessageAttachmentPagerAdapter;
import se.belveza.Infoping.R;

public class HeaderQuestionPartialView extends LinearLayout {

    private MessageAttachmentPagerAdapter headerMessageAttachmentPagerAdapter;
    private TextView questionNumber;
    private AutoLinkTextView headerMessage;
    private ViewPager headerMessageAttachmentViewPager;

    public HeaderQuestionPartialView(Context context) {
        super(context);
    }

    public HeaderQuestionPartialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderQuestionPartialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The activity is needed only to build the attachment adapter the first time.
     */
    public void setUpLayout(Activity activity, Question question, int questionNumber) {
        headerMessage.setAutoLinkText(question.getBody() != null ? question.getBody() : "");

        // The label shows the question's header text.
        this.questionNumber.setText(question.getHeaderText());

        if (!question.getAttachments().isEmpty()) {
            if (headerMessageAttachmentPagerAdapter == null) {
                headerMessageAttachmentPagerAdapter = new MessageAttachmentPagerAdapter(activity, question.getAttachments(), null);
                headerMessageAttachmentViewPager.setAdapter(headerMessageAttachmentPagerAdapter);
            } else {
                // The pager tag holds the uid of the question whose attachments are loaded. A new
                // uid clears the pages and refills them, while the same uid keeps them. On first
                // creation the tag is not set, so the next bind reloads.
                if (headerMessageAttachmentViewPager.getTag() == null || (int) headerMessageAttachmentViewPager.getTag() != question.getUid()) {
                    headerMessageAttachmentViewPager.setTag(question.getUid());
                    headerMessageAttachmentPagerAdapter.clear();
                    headerMessageAttachmentPagerAdapter.addAttachments(question.getAttachments(), null);
                    headerMessageAttachmentPagerAdapter.notifyDataSetChanged();
                }
            }

            headerMessageAttachmentViewPager.setVisibility(View.VISIBLE);
            // The re-layout is posted so the pager measures its new pages after it becomes
            // visible.
            headerMessageAttachmentViewPager.post(() -> headerMessageAttachmentViewPager.requestLayout());
        } else {
            headerMessageAttachmentViewPager.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        questionNumber = findViewById(R.id.question_number);

        headerMessage = findViewById(R.id.header_message);

        headerMessageAttachmentViewPager = findViewById(R.id.header_message_attachments);
    }
}
