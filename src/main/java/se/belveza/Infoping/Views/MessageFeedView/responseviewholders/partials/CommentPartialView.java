/*
 * Shows a comment box under a question, with attachment handling, when the question allows
 * comments and the holder offers them; otherwise the view is GONE. For an unanswered question in
 * an enabled holder, layout gives an editable field whose watcher writes the trimmed text into the
 * answer's comment, plus removable thumbnails of pending upload bitmaps. An answered question or a
 * disabled holder gets a read-only, selectable field instead. For answered questions the stored
 * attachments are paged in a ViewPager. Inflation must finish and setup must supply the holder
 * before layout runs.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apmem.tools.layouts.FlowLayout;

import se.belveza.Infoping.Entities.message.MessageAnswer;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Extensions.Textviews.SemplicitaProEditText;
import se.belveza.Infoping.GeneralAdapters.MessageAttachmentPagerAdapter;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

public class CommentPartialView extends LinearLayout
{
    private ViewPager                           commentAttachmentViewPager;
    private TextView                            commentInputDescription;
    private SemplicitaProEditText               commentInput;
    private View                                commentAttachmentButton;
    private FlowLayout                          commentAttachmentLayout;
    /**
     * Created on the first answered layout that has attachments and reused after that, so a
     * recycled view refills one adapter rather than building a new one.
     */
    private MessageAttachmentPagerAdapter       commentAttachmentPagerAdapter;

    private MessageResponseViewHolder holder;

    public CommentPartialView(Context context)
    {
        super(context);
    }

    public CommentPartialView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CommentPartialView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setup(MessageResponseViewHolder holder)
    {
        this.holder = holder;
    }

    /**
     * Read-only mode: the field shrinks to fit its text and loses its hint and cursor, but stays
     * selectable for copying. The attachment button is disabled, and no watcher is added, so the
     * shown text is not written back.
     */
    private void disableCommentInput()
    {
        commentInput.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        commentInput.setHint(null);
        commentInput.requestLayout();
        commentInput.setTextIsSelectable(true);
        commentInput.setCursorVisible(false);
        commentAttachmentButton.setEnabled(false);
    }

    /**
     * Editable mode: the field is 76 dp tall, shows the localized body hint and gets full touch
     * and keyboard interaction back, since a recycled view may arrive from read-only mode.
     */
    private void restoreCommentInput(MessageAnswer questionToLayoutAnswer)
    {
        commentInput.getLayoutParams().height = RandomHelper.dpToPx(76, holder.context);
        commentInput.setHint(holder.languageStringSQLManager.getLanguageString("v3_new_msg", "lbl_body").getSelectedString());
        commentInput.setTextIsSelectable(false);
        commentInput.setMovementMethod(ArrowKeyMovementMethod.getInstance());
        commentInput.setCursorVisible(true);
        commentInput.setFocusable(true);
        commentInput.setFocusableInTouchMode(true);
        commentInput.setClickable(true);
        commentInput.setLongClickable(true);

        // A new watcher is added on every call and is bound to the answer passed in, which is why
        // layout clears watchers before reaching this point.
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The text is trimmed on every change, so typing '  hello ' stores 'hello' while
                // the field itself keeps the spaces.
                questionToLayoutAnswer.getComment().setBody(s.toString().trim());
            }
        });

        commentAttachmentButton.setEnabled(true);
    }

    public void layout(Question questionToLayout)
    {
        if(questionToLayout.getResponse().allowComment() && holder.hasComment()) {
            commentInputDescription.setText(holder.languageStringSQLManager.getLanguageString("v3_msg", "lbl_comment").getSelectedString());

            setCommentHidden(false);

            // Watchers are cleared before the text is set, so that a watcher added for another
            // answer on an earlier layout does not receive this question's text.
            commentInput.clearWatchers();
            commentInput.setText(questionToLayout.getMyAnswer().getComment().getBody());

            if (questionToLayout.isAnswered() || holder.isDisabled) {
                disableCommentInput();
            }
            else {
                restoreCommentInput(questionToLayout.getMyAnswer());
            }

            // The handler passes the question and the holder's adapter and message indexes; in
            // read-only mode the handler is still set, but the button has already been disabled.
            commentAttachmentButton.setOnClickListener((View v) ->
            {
                holder.listener.onAttachmentButtonClicked(questionToLayout, holder.adapterIndex, holder.messageIndex);
            });

            if (questionToLayout.isAnswered()) {
                // Stored attachments are shown only when the list is present and non-empty, and
                // building the adapter requires holder.context to be an Activity.
                if (questionToLayout.getMyAnswer().getComment().getAttachments() != null && !questionToLayout.getMyAnswer().getComment().getAttachments().isEmpty()) {
                    if (commentAttachmentPagerAdapter == null) {
                        commentAttachmentPagerAdapter = new MessageAttachmentPagerAdapter((Activity) holder.context, questionToLayout.getMyAnswer().getComment().getAttachments(), null);
                        commentAttachmentViewPager.setAdapter(commentAttachmentPagerAdapter);
                    }
                    else {
                        commentAttachmentPagerAdapter.clear();
                        commentAttachmentPagerAdapter.addAttachments(questionToLayout.getMyAnswer().getComment().getAttachments(), null);
                        commentAttachmentPagerAdapter.notifyDataSetChanged();
                    }

                    commentAttachmentViewPager.setVisibility(View.VISIBLE);

                    // Posted so the 100 dp minimum height is applied on a later pass, after the
                    // pager has its adapter and has become visible.
                    commentAttachmentViewPager.post(() ->{
                        commentAttachmentViewPager.setMinimumHeight(RandomHelper.dpToPx(100, holder.context));
                        commentAttachmentViewPager.invalidate();
                    });
                }
                else {
                    commentAttachmentViewPager.setVisibility(View.GONE);
                }
                commentAttachmentLayout.setVisibility(View.GONE);
            }
            else {
                // Pending bitmaps are drawn only for unanswered questions, and their tiles are
                // rebuilt from scratch on every layout.
                if (questionToLayout.getMyAnswer().getComment().getUploadAttachments().size() > 0) {
                    commentAttachmentLayout.removeAllViews();
                    commentAttachmentLayout.setVisibility(View.VISIBLE);
                    // Posted so the flow layout has already been measured: each tile is half its
                    // width, so in a layout 640 px wide every thumbnail is 320 px wide, two per
                    // row.
                    commentAttachmentLayout.post(() -> {
                        for (int i = 0; i < questionToLayout.getMyAnswer().getComment().getUploadAttachments().size(); ++i) {
                            final Bitmap bitmap = questionToLayout.getMyAnswer().getComment().getUploadAttachments().get(i);

                            RelativeLayout layout = (RelativeLayout) View.inflate(holder.context, R.layout.image_with_close_button, null);
                            layout.setLayoutParams(new MarginLayoutParams(Math.round(commentAttachmentLayout.getWidth() * 0.5f), LayoutParams.WRAP_CONTENT));
                            ImageView attachmentImage = (ImageView) layout.findViewById(R.id.image_with_close_button_image);
                            ImageView attachmentRemoveAttachmentButton = (ImageView) layout.findViewById(R.id.image_with_close_button_close_button);

                            attachmentImage.setImageBitmap(bitmap);
                            commentAttachmentLayout.addView(layout);

                            attachmentRemoveAttachmentButton.setTag(i);
                            attachmentRemoveAttachmentButton.setOnClickListener((View closeButton) -> {
                                // Remove by reference, as indices shift once an earlier attachment is removed
                                questionToLayout.getMyAnswer().getComment().getUploadAttachments().remove(bitmap);
                                commentAttachmentLayout.removeView(layout);

                                // Once the last pending bitmap is removed, the flow layout
                                // collapses to GONE.
                                if (questionToLayout.getMyAnswer().getComment().getUploadAttachments().size() == 0) {
                                    commentAttachmentLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                }
                else {
                    commentAttachmentLayout.setVisibility(View.GONE);
                }
                commentAttachmentViewPager.setVisibility(View.GONE);
            }
        }
        else {
            setCommentHidden(true);
        }
    }

    private void setCommentHidden(boolean hidden)
    {
        setVisibility(hidden ? GONE : VISIBLE);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Child views are looked up once after inflation, and layout depends on all of them being
        // present.
        commentAttachmentViewPager = (ViewPager)findViewById(R.id.comment_attachments_view_pager);
        commentInputDescription = (TextView)findViewById(R.id.comment_input_description);
        commentInput = (SemplicitaProEditText)findViewById(R.id.comment_input);
        commentAttachmentButton = findViewById(R.id.comment_attachment_button);
        commentAttachmentLayout = (FlowLayout)findViewById(R.id.comment_attachment_layout);
    }
}
