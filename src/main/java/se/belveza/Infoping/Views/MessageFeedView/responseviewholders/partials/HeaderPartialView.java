/*
 * Binds a message's header inside a MessageResponseViewHolder: timestamp, body, sender or to/from
 * lines, group title, logo, pin state and attachment pager. onFinishInflate caches the child views
 * and wires the pin button to the holder's listener. setup must therefore supply the holder before
 * any pin tap or layout call. setShouldShowGroupTitle should be set before layout, which reads it.
 * layout can be called again for each message bound to the same header and updates every part in
 * place.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.luseen.autolinklibrary.AutoLinkTextView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.belveza.Infoping.GeneralAdapters.MessageAttachmentPagerAdapter;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

/*
    Partial class responsible for handling the view of the header of a {@link MessageResponseViewHolder}.
    Displays information such as message, pin-button, logo, attachments and timestamp.
 */
public class HeaderPartialView extends LinearLayout {

    /**
     * Created on the first message that has attachments and reused for later messages instead of
     * being rebuilt.
     */
    private MessageAttachmentPagerAdapter headerMessageAttachmentPagerAdapter;
    private MessageResponseViewHolder holder;
    private TextView headerGroupName;
    private TextView headerTopGroupName;
    private TextView headerFrom;
    private TextView headerTo;
    private ImageView headerLogo;
    private TextView headerTimestamp;
    private TextView headerSenderName;
    private AutoLinkTextView headerMessage;
    private ImageView headerPinButton;
    private ViewPager headerMessageAttachmentViewPager;
    /**
     * Read by layout to decide whether the group and top-group labels show. It stays false until
     * setShouldShowGroupTitle sets it.
     */
    private boolean shouldShowGroupTitle;

    public HeaderPartialView(Context context) {
        super(context);
    }

    public HeaderPartialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderPartialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The holder provides the message, language strings, context and click listener that layout
     * and the pin button depend on.
     */
    public void setup(MessageResponseViewHolder holder) {
        this.holder = holder;
    }

    public void layout() {
        try {
            // The stored date-time must match this pattern. It is shown as day, short month name
            // and time, without year or seconds. On a ParseException the timestamp text is left
            // unchanged.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = format.parse(holder.message.getDateTime());

            SimpleDateFormat sdf = new SimpleDateFormat("d MMM HH:mm", Locale.getDefault());
            headerTimestamp.setText(sdf.format(date));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A null body shows as empty text, so earlier text from the same view is cleared.
        headerMessage.setAutoLinkText(holder.message.getBody() != null ? holder.message.getBody() : "");

        //IF NULL, WE USE OWNER, OTHERWISE TO/FROM
        if (headerTo != null && headerFrom != null) {
            // Each line combines a localized label with the name and is hidden when the name is
            // null or empty.
            if (!TextUtils.isEmpty(holder.message.getToName())) {
                headerTo.setVisibility(View.VISIBLE);
                headerTo.setText(holder.languageStringSQLManager.getLanguageString("messages", "To:").getSelectedString() + " " + holder.message.getToName());
            } else {
                headerTo.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(holder.message.getFromName())) {
                headerFrom.setVisibility(View.VISIBLE);
                headerFrom.setText(holder.languageStringSQLManager.getLanguageString("messages", "From:").getSelectedString() + " " + holder.message.getFromName());
            } else {
                headerFrom.setVisibility(View.GONE);
            }
        } else if (headerSenderName != null) {
            // Used only by layouts that have no to/from views but do have a sender name view.
            headerSenderName.setText(holder.message.getOwner().getUserName());
        }

        if (shouldShowGroupTitle) {
            setGroupTitleHidden(false);

            // A header name overrides the group name. In that case the top group label is blanked.
            if (holder.message.getHeaderName() != null) {
                headerGroupName.setText(holder.message.getHeaderName());
                headerTopGroupName.setText("");
            } else {
                headerGroupName.setText(holder.message.getGroup().getName());
                // When the group is its own top group, the top label is blanked so the name is not
                // shown twice. Group "Sales" under top group "North" reads "Sales, North".
                if (holder.message.getGroup().getName().equals(holder.message.getGroup().getTopGroupName())) {
                    headerTopGroupName.setText("");
                } else {
                    headerTopGroupName.setText(", " + holder.message.getGroup().getTopGroupName());
                }
            }
        } else {
            setGroupTitleHidden(true);
        }

        // The logo is loaded only when the view exists and the URL is non-empty. Otherwise any
        // load still running for the view is cancelled and the default image shows.
        if (headerLogo != null && holder.message.getGroup().getLogo() != null && !holder.message.getGroup().getLogo().equals("")) {
            // The same default image serves as both placeholder and error image, so a failed load
            // looks like a group with no logo.
            Picasso.with(holder.context).load(holder.message.getGroup().getLogo()).placeholder(R.drawable.free_group).error(R.drawable.free_group).into(headerLogo);
        } else if (headerLogo != null) {
            Picasso.with(holder.context).cancelRequest(headerLogo);
            headerLogo.setImageResource(R.drawable.free_group);
        }

        // Green marks a pinned message and grey an unpinned one.
        headerPinButton.setImageResource(holder.message.getPin() ? R.drawable.pin_green : R.drawable.pin_grey);

        if (!holder.message.getAttachments().isEmpty()) {
            // The first message with attachments creates the adapter without setting the pager's
            // tag. The next message with attachments therefore always reloads the pages.
            if (headerMessageAttachmentPagerAdapter == null) {
                headerMessageAttachmentPagerAdapter = new MessageAttachmentPagerAdapter((Activity) holder.context, holder.message.getAttachments(), null);
                headerMessageAttachmentViewPager.setAdapter(headerMessageAttachmentPagerAdapter);
            } else {
                // The tag holds the message key of the attachments currently loaded. Pages are
                // replaced only when a different message is bound, so rebinding the same message
                // keeps the pager as it is.
                if (headerMessageAttachmentViewPager.getTag() == null || (int) headerMessageAttachmentViewPager.getTag() != holder.message.getMessageKey()) {
                    headerMessageAttachmentViewPager.setTag(holder.message.getMessageKey());
                    headerMessageAttachmentPagerAdapter.clear();
                    headerMessageAttachmentPagerAdapter.addAttachments(holder.message.getAttachments(), null);
                    headerMessageAttachmentPagerAdapter.notifyDataSetChanged();
                }
            }

            headerMessageAttachmentViewPager.setVisibility(View.VISIBLE);
            // The re-layout is posted so the pager measures again after its pages change and it
            // becomes visible.
            headerMessageAttachmentViewPager.post(() -> headerMessageAttachmentViewPager.requestLayout());
        } else {
            headerMessageAttachmentViewPager.setVisibility(View.GONE);
        }
    }

    public void setGroupTitleHidden(boolean hide) {
        // Both labels always switch together.
        headerGroupName.setVisibility(hide ? GONE : VISIBLE);
        headerTopGroupName.setVisibility(hide ? GONE : VISIBLE);
    }

    public void setShouldShowGroupTitle(boolean shouldShowGroupTitle) {
        this.shouldShowGroupTitle = shouldShowGroupTitle;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        headerTimestamp = findViewById(R.id.header_timestamp);
        headerSenderName = findViewById(R.id.header_sender_name);
        headerGroupName = findViewById(R.id.header_group_name);
        headerTopGroupName = findViewById(R.id.header_top_group_name);
        headerFrom = findViewById(R.id.header_from);
        headerTo = findViewById(R.id.header_to);
        headerMessage = findViewById(R.id.header_message);
        headerPinButton = findViewById(R.id.header_pin_button);
        // The listener reads the holder when tapped, not here, so the holder set later by setup is
        // the one used.
        headerPinButton.setOnClickListener(v -> holder.listener.onPinButtonClicked(holder.message, holder.adapterIndex, holder.messageIndex));
        headerMessageAttachmentViewPager = findViewById(R.id.header_message_attachments);

        headerLogo = findViewById(R.id.header_company_logo);
    }
}
