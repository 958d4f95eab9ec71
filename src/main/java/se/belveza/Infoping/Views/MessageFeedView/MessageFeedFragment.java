/*
 * Shows one of three paged message feeds (a group's messages, pinned messages or sent messages) in
 * a RecyclerView and keeps it in step with the server through Request. Pages load through one of
 * two shared callbacks. The append callback adds each page below the current list, and the replace
 * callback swaps the whole list after a pull-to-refresh, a search or a new message. Both share
 * currentPage and lastBottomItemCount, so the next bottom-of-list load asks for the right page. On
 * each resume the fragment loads page 1 if nothing has loaded yet, refreshes the group and the
 * unread count, and sets up the group toolbar and buttons from the group's permissions. It also
 * handles incoming notifications, results from the group-edit and create-message screens, and
 * image-picker results that attach a thumbnail to a question's answer.
 */
package se.belveza.Infoping.Views.MessageFeedView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Entities.message.Message;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.GroupManagement.ManageGroupActivity;
import se.belveza.Infoping.Views.InfopingFragment;
import se.belveza.Infoping.Views.NewMessageView.CreateMessageActivity;
import se.belveza.Infoping.Views.SettingsToolbar;

public class MessageFeedFragment extends InfopingFragment implements MessageFeedRecyclerViewAdapter.AdapterListener {

    /**
     * Set these from outside before an image pick: the picked thumbnail is added only when
     * questionForAttachment is non-null, and only the row at adapterIndexForAttachment is redrawn.
     */
    public GroupMember recipient;
    public Question questionForAttachment;
    public int adapterIndexForAttachment;
    /**
     * Stays null for pin and sent feeds, and that null hides the new-message button and settings
     * toolbar. For group feeds it is replaced by refreshGroup and by results from the edit screen.
     */
    public Group group;

    /**
     * The next page to request. It starts at 1, goes up after each successful append and is set to
     * 2 after a replace, so it stays 1 only until the first load succeeds.
     */
    int currentPage;
    FeedType feedType;

    MessageFeedFragment thisFragment;

    RecyclerView messageRecyclerView;

    LinearLayout newMessageBubble;
    TextView unreadMessagesText;
    View unreadMessagesButton;
    SharedPreferences sharedPreferences;
    LanguageStringSQLManager languageStringSQLManager;

    SwipeRefreshLayout swipeRefreshLayout;
    MessageFeedBrain messageFeedBrain;
    MessageFeedRecyclerViewAdapter messageFeedAdapter;
    SettingsToolbar settingsToolbar;
    View emptyView;

    private Handler handler;
    /**
     * Set when the edit screen reports the group deleted; read and acted on in onResume.
     */
    private boolean dismissOnResume = false;

    /**
     * The last position passed to onBottomReached, or -1 after a fresh page 1. It stops repeated
     * reports of the same bottom position from requesting the same page twice.
     */
    int lastBottomItemCount = -1;

    /**
     * An empty string means no search. Every page request sends this value, so paging through
     * search results keeps the filter.
     */
    String searchQuery = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only used to debounce onSearch; removing all its callbacks there cannot cancel anything
        // else.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_feed, container, false);

        swipeRefreshLayout = view.findViewById(R.id.message_feed_swipe_refresh_layout);
        messageRecyclerView = view.findViewById(R.id.message_feed_recyclerview);
        newMessageBubble = view.findViewById(R.id.message_feed_bubble_container);
        unreadMessagesText = view.findViewById(R.id.non_answered_text);
        unreadMessagesButton = view.findViewById(R.id.non_answered_wrapper);
        settingsToolbar = view.findViewById(R.id.settings_toolbar);
        emptyView = view.findViewById(R.id.empty_wrapper);

        // Pull-to-refresh goes through onRefresh, which uses the replace callback. That callback
        // stops the spinner whether the request succeeds or fails.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        });

        newMessageBubble.setVisibility(View.GONE);

        thisFragment = this;
        sharedPreferences = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        languageStringSQLManager = new LanguageStringSQLManager(getActivity());

        messageFeedBrain = new MessageFeedBrain(getActivity());

        Bundle bundle = getArguments();

        currentPage = 1;
        // getArguments must be non-null and hold a "feedType" entry. Without it this line throws,
        // or later switches on a null feedType.
        feedType = (FeedType) bundle.getSerializable("feedType");

        // Only group feeds read a group from the arguments, so setUpEmptyViews and isFeed, which
        // dereference group, expect a GroupFeed here.
        if (feedType == FeedType.GroupFeed)
            group = (Group) bundle.getSerializable("group");

        // The adapter starts empty and is filled only by the request callbacks. The third argument
        // is true for pin and sent feeds and false for group feeds.
        messageFeedAdapter = new MessageFeedRecyclerViewAdapter(thisFragment, new ArrayList<>(), feedType != FeedType.GroupFeed, false, this);
        messageRecyclerView.setAdapter(messageFeedAdapter);
        messageRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        messageRecyclerView.clearOnScrollListeners();
        messageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Once the user scrolls to or above the first message's position, the new-messages
                // bubble has done its job and is hidden.
                if (firstVisibleItem <= messageFeedAdapter.getFirstMessageIndex() ) {
                    //Remove the bubble
                    newMessageBubble.setVisibility(View.GONE);
                }

            }
        });

        // Tapping the bubble scrolls to the first message. The post defers the scroll until after
        // the current layout pass.
        newMessageBubble.setOnClickListener(v -> messageRecyclerView.post(() -> messageRecyclerView.smoothScrollToPosition(messageFeedAdapter.getFirstMessageIndex())));
        ((TextView) newMessageBubble.findViewById(R.id.message_feed_new_messages_text)).setText(languageStringSQLManager.getLanguageString("v3_grfeed", "btn_newmsg").getSelectedString());

        // These defaults suit a group feed; onResume sets them again for the actual feed type.
        activity.menuButton.setVisibility(View.GONE);
        activity.backButton.setVisibility(View.VISIBLE);

        setUpGroupDependentViews();

        return view;
    }

    public void setUpGroupDependentViews() {

        // Network callbacks from refreshGroup can arrive after the fragment has left its host, so
        // this returns early instead of touching the activity's views.
        if (activity == null || getHost() == null) { return; }

        if (group != null) {

            activity.getNewMessageButton().setVisibility(View.VISIBLE);

            // && binds tighter than ||, so the button is enabled for senders, or for a group that
            // is both a top group and private. For example, a non-sender in a private subgroup
            // gets the dimmed 0.4 alpha button.
            if (group.getPermissions().isSender() || group.isTopGroup() && group.isPrivate()) {
                activity.getNewMessageButton().setEnabled(true);
                activity.getNewMessageButton().setAlpha(1f);

            } else {
                activity.getNewMessageButton().setEnabled(false);
                activity.getNewMessageButton().setAlpha(0.4f);
            }
        } else {
            activity.getNewMessageButton().setVisibility(View.GONE);
        }

        // The toolbar appears only if the user may create subgroups or edit. Each button is then
        // set on its own, so a user with just edit rights sees only the edit button.
        if (group != null && (group.hasPermissionCreateSubGroup() || group.hasPermissionEdit())) {
            settingsToolbar.setVisibility(View.VISIBLE);
            settingsToolbar.setAlpha(1f);
            settingsToolbar.groupCountText.setText(Integer.toString(group.getMembersCount()));
            settingsToolbar.messageCountText.setText(Integer.toString(group.getMessagesCount()));

            if (group.hasPermissionCreateSubGroup()) {
                settingsToolbar.createButton.setEnabled(true);
                settingsToolbar.createButton.setVisibility(View.VISIBLE);
                settingsToolbar.createButton.setOnClickListener(v -> activity.createGroup(group, thisFragment));

                ((TextView)settingsToolbar.createButton).setText(languageStringSQLManager.getLanguageString("sp3_groups", group.isTopGroup() ? "create_group" : "create_sub_group").getSelectedString());
            } else {
                settingsToolbar.createButton.setEnabled(false);
                // INVISIBLE rather than GONE keeps the button's space, so the other toolbar button
                // does not shift.
                settingsToolbar.createButton.setVisibility(View.INVISIBLE);
            }

            if (group.hasPermissionEdit()) {
                settingsToolbar.editButton.setEnabled(true);
                settingsToolbar.editButton.setVisibility(View.VISIBLE);
                settingsToolbar.editButton.setOnClickListener(v -> activity.editGroup(group, thisFragment));

                ((TextView)settingsToolbar.editButton).setText(languageStringSQLManager.getLanguageString("sp3_groups", group.isTopGroup() ? "edit_group" : "edit_sub_group").getSelectedString());
            } else {
                settingsToolbar.editButton.setEnabled(false);
                settingsToolbar.editButton.setVisibility(View.INVISIBLE);
            }

        } else {
            settingsToolbar.setVisibility(View.GONE);
        }

    }

    /**
     * The list counts as empty when the adapter holds no messages. A non-empty search query
     * switches the text to the generic no-messages string.
     */
    private void checkEmptyViews() {
        boolean emptyListView = messageFeedAdapter.getMessageCount() == 0;
        boolean searching = !searchQuery.isEmpty();
        setUpEmptyViews(emptyListView, searching);
    }

    private void setUpEmptyViews(boolean show, boolean searching) {
        if (show) {
            String message = null;
            switch (feedType) {
                case GroupFeed:
                    // Senders who are not searching get a prompt to write the first message,
                    // worded by whether the group is private. Everyone else, and any search with
                    // no hits, gets the plain no-messages text.
                    if (group.getPermissions().isSender() && !searching) {
                        message = group.isPrivate() ? languageStringSQLManager.getLanguageString("v3_feed", "lbl_no_groups_top_private").getSelectedString() : languageStringSQLManager.getLanguageString("v3_feed", "lbl_no_groups_top").getSelectedString();
                    } else {
                        message = languageStringSQLManager.getLanguageString("messages", "no_messages").getSelectedString();
                    }
                    break;
                case SentFeed:
                    message = languageStringSQLManager.getLanguageString("v3_sentmsg", "lbl_nomsg").getSelectedString();
                    break;
                case PinFeed:
                    message = languageStringSQLManager.getLanguageString("v3_savedmsg", "lbl_nomsg").getSelectedString();
                    break;
            }

            TextView textView = emptyView.findViewById(R.id.empty_text);
            textView.setText(message);

            // The arrow uses the same condition as the sender prompt above. INVISIBLE keeps its
            // space in the layout.
            boolean viewArrow = feedType == FeedType.GroupFeed && group.getPermissions().isSender() && !searching;
            emptyView.findViewById(R.id.empty_arrow).setVisibility(viewArrow ? View.VISIBLE : View.INVISIBLE);

            emptyView.setVisibility(View.VISIBLE);
        } else
            emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onSearch(final String querry) {

        // Debounces typing: a changed query cancels any pending search and schedules a new one 400
        // ms later. For example, typing "a" then "b" within 400 ms sends only "ab". Repeating the
        // same query does nothing.
        if (!searchQuery.equals(querry)) {
            searchQuery = querry;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                searchQuery = querry;
                currentPage = 1;
                // Restarts from page 1 through the replace callback, so the results take the place
                // of the list instead of being appended.
                getMessages(currentPage, true);
                newMessageBubble.setVisibility(View.GONE);
                messageFeedAdapter.setFiltering(!querry.isEmpty());
            }, 400);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set when the edit screen reports the group deleted. The feed closes itself as soon as it
        // is visible again, once the fragment manager has finished resuming it.
        if (dismissOnResume) {
            getView().post(activity::onBackPressed);
            return;
        }

        if (feedType == FeedType.GroupFeed) {
            activity.backButton.setVisibility(View.VISIBLE);
            activity.menuButton.setVisibility(View.GONE);
        } else {
            activity.backButton.setVisibility(View.GONE);
            activity.menuButton.setVisibility(View.VISIBLE);
        }

        // currentPage is still 1 only if no page has loaded yet. Coming back to an already loaded
        // feed keeps its list and scroll position instead of reloading it.
        if (currentPage == 1) {
            getMessages(currentPage, false);
        }

        if (feedType == FeedType.GroupFeed) {
            String groupName = group.getName();
            // A subgroup's title adds its top group's name, unless that name is empty or the same
            // as the subgroup's. Only the subgroup's own name is bold: for "Team A" in "Club" the
            // title is "Team A, Club" and the span covers just "Team A".
            if (!group.isTopGroup() && !TextUtils.isEmpty(group.getTopGroupName()) && !group.getName().equals(group.getTopGroupName()))
                groupName += ", " + group.getTopGroupName();

            SpannableString headerTitle = new SpannableString(groupName);
            headerTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, group.getName().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            activity.setHeaderTitle(headerTitle, false);
        } else if (feedType == FeedType.SentFeed) {
            activity.setHeaderTitle(languageStringSQLManager.getLanguageString("v3_menu", "lbl_sentmsg").getSelectedString(), false);
        } else if (feedType == FeedType.PinFeed) {
            activity.setHeaderTitle(languageStringSQLManager.getLanguageString("v3_menu", "lbl_savedmsg").getSelectedString(), false);
        }

        // The unread count and the group's permissions are fetched again on every resume, because
        // they may have changed while the feed was hidden.
        checkNotAnsweredMessages();
        refreshGroup();
    }

    @Override
    protected void onPostResume() {
        // Only group feeds make the header title clickable; onPause clears the listener so it does
        // not outlive this fragment's visible state.
        if (feedType == FeedType.GroupFeed) {
            activity.setTitleClickListener((view, title) -> {
                DialogUtils.showDialog(activity, group.getNodeId(), null, languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString(), false);
            });
        }
    }

    private void refreshGroup() {

        if (group == null) { return; }

        // Top groups and subgroups are fetched from different endpoints. A null result keeps the
        // current group and views as they are.
        if (group.isTopGroup()) {
            Request.getTopGroup(getActivity(), group, (success, resultCode, result, size, json_response) -> {
                if (result == null) { return; }
                group = result;
                setUpGroupDependentViews();
            });
        } else {
            Request.getGroup(getActivity(), group, (success, resultCode, result, size, json_response) -> {
                if (result == null) { return; }
                group = result;
                setUpGroupDependentViews();
            });
        }
    }

    public void checkNotAnsweredMessages() {

        // The badge uses the size the callback reports, not the length of the returned list, as
        // the count of unanswered messages.
        Request.getMessages(getActivity(), "not_answered", 1, "", 5, (success, resultCode, result, size, json_response) -> {
            setNotAnsweredMessages(size);
        });
    }

    public void setNotAnsweredMessages(int messageCount) {

        // Zero or a negative count hides the unread button entirely.
        if (messageCount <= 0) {
            unreadMessagesButton.setVisibility(View.GONE);

        } else {
            unreadMessagesText.setText(messageCount + " " + languageStringSQLManager.getLanguageString("v3_stack", "lbl_unread").getSelectedString());
            unreadMessagesButton.setVisibility(View.VISIBLE);

            unreadMessagesButton.setOnClickListener(v -> activity.checkAndGoToStack());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.setTitleClickListener(null);
    }

    public void onRefresh() {

        getMessages(1, true);
        newMessageBubble.setVisibility(View.GONE);
    }

    public void updateMessages(ArrayList<Message> messages) {
        messageFeedAdapter.updateMessages(messages);
    }

    @Override
    public void onBottomReached(int position) {
        // Scrolling can report the same bottom position many times. Only the first report loads
        // currentPage: for example, two reports of position 20 send one request.
        if (position != lastBottomItemCount) {
            lastBottomItemCount = position;
            getMessages(currentPage, false);
        }
    }

    /**
     * The unread count is always updated. A messageId of -1 means only the count changed, so there
     * is no message to fetch.
     */
    public void handleNotification(int messageId, int answeredMessages) {

        setNotAnsweredMessages(answeredMessages);

        if (messageId == -1) { return; }

        Request.RequestCallback<Message> callback = (success, resultCode, result, size, json_response) -> {
            if (result == null) { return; }
            LinearLayoutManager layoutManager = (LinearLayoutManager) messageRecyclerView.getLayoutManager();

            int viewPosition = layoutManager.findFirstVisibleItemPosition();
            // The user counts as at the top when the first visible position is 0 or 1. After the
            // new message is inserted, the list goes back to that position a second later.
            // Otherwise the bubble appears so the user's place is not lost.
            boolean top = viewPosition > 1 ? false : true;

            messageFeedAdapter.addMessage(result);

            if (top) {
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    layoutManager.scrollToPositionWithOffset(viewPosition, 0);
                }, 1000);
            } else {
                newMessageBubble.setVisibility(View.VISIBLE);
            }
        };
        Request.getMessage(getActivity(), messageId, callback);
    }

    /**
     * The append path. Page 1 fills the list and jumps to the first message. Later pages first
     * note the first visible row and its pixel offset, then restore both after layout so the list
     * does not jump when items are inserted.
     */
    Request.RequestCallback<ArrayList<Message>> mainRequestCallback = new Request.RequestCallback<ArrayList<Message>>() {

        @Override
        public void onResult(boolean success, int resultCode, ArrayList<Message> result, int size, JsonObject json_response) {
            // Only resultCode 1 counts as success. On any other code currentPage stays the same,
            // so the next bottom-reached report asks for the same page again.
            if (resultCode == 1) {
                LinearLayoutManager layoutManager = ((LinearLayoutManager)messageRecyclerView.getLayoutManager());
                if (currentPage == 1) {
                    messageFeedAdapter.addMessages(result);
                    layoutManager.scrollToPositionWithOffset(messageFeedAdapter.getFirstMessageIndex(), 0);
                    lastBottomItemCount = -1;
                } else {
                    int currentPosition = layoutManager.findFirstVisibleItemPosition();
                    View view = layoutManager.getChildAt(0);
                    int topView = view.getTop();
                    messageFeedAdapter.addMessages(result);
                    messageRecyclerView.post(() -> layoutManager.scrollToPositionWithOffset(currentPosition, topView));
                }
                currentPage++;
            }
            checkEmptyViews();
        }
    };

    /**
     * The replace path for refresh and search. It sets currentPage to 2 because page 1 has just
     * been loaded, and resets lastBottomItemCount as the append path does. The spinner is stopped
     * even when the request fails.
     */
    Request.RequestCallback<ArrayList<Message>> refreshRequestCallback = new Request.RequestCallback<ArrayList<Message>>() {

        @Override
        public void onResult(boolean success, int resultCode, ArrayList<Message> result, int size, JsonObject json_response) {
            swipeRefreshLayout.setRefreshing(false);
            if (resultCode == 1) {
                messageFeedAdapter.setMessages(result);
                currentPage = 2;
                lastBottomItemCount = -1;
            }
            checkEmptyViews();
        }
    };

    /**
     * refresh picks the replace callback and otherwise the append callback. A group feed without a
     * group falls back to the current top group. The other feeds ask for the "pin" or "sent" list.
     */
    public void getMessages(int page, boolean refresh) {

        Request.RequestCallback<ArrayList<Message>> requestCallback = refresh ? refreshRequestCallback : mainRequestCallback;

        if (feedType == FeedType.GroupFeed) {
            Request.getMessages(getActivity(), group != null ? group : InfoPingApplication.getCurrentTopGroup(), page, searchQuery,  requestCallback);
        } else {
            Request.getMessages(getActivity(), feedType == FeedType.PinFeed ? "pin" : "sent", page, searchQuery, requestCallback);
        }
    }

    /**
     * Tells whether a message for orgKey and nodeId belongs to this feed. Private groups also
     * match otherNodeId. group must be non-null, so this only suits group feeds.
     */
    public boolean isFeed(int orgKey, String nodeId, String otherNodeId) {
        if (!group.isPrivate()) {
            return orgKey == group.getOrgKey() && nodeId.equals(group.getNodeId());
        } else {
            return orgKey == group.getOrgKey() && (nodeId.equals(group.getNodeId()) || nodeId.equals(otherNodeId));
        }
    }

    public Group getCurrentGroup() {
        return group;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from three sources: the group-edit screen, the create-message screen
        // and, for any other request code, the image picker.
        switch (requestCode) {
            case ManageGroupActivity.REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The returned group replaces the current one even when it was deleted.
                    // Leaving right away would run during the result callback, so the flag defers
                    // it to onResume.
                    group = (Group) data.getSerializableExtra("group");
                    if (data.getBooleanExtra("deleted", false)) {
                        dismissOnResume = true;
                    } else {
                        setUpGroupDependentViews();
                    }

                }
                break;
            case CreateMessageActivity.REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Message message = (Message) data.getSerializableExtra("message");
                    // The first visible position is taken before insertion. If the user was at
                    // position 0 or 1, the list scrolls back there 100 ms later, but only while
                    // that index is still within the adapter's item count.
                    int firstVisibleIndex = ((LinearLayoutManager) messageRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    messageFeedAdapter.addMessage(message);

                    if (firstVisibleIndex >= 0 && firstVisibleIndex <= 1) {
                        messageRecyclerView.postDelayed(() -> {
                            if (firstVisibleIndex < messageFeedAdapter.getItemCount())
                                messageRecyclerView.smoothScrollToPosition(firstVisibleIndex);
                        }, 100);
                    }

                    // After the local insert, page 1 is loaded again through the replace callback,
                    // so the list ends up matching the server.
                    onRefresh();
                }
                break;
            default:
                EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
                    @Override
                    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {
                        GenerateBitmapFromFile generateThumbnailTask = new GenerateBitmapFromFile();
                        // Only the first picked file is used, even if several were chosen.
                        generateThumbnailTask.execute(imageFiles.get(0));
                    }

                });
                break;
        }
    }

    /**
     * The feed type decides the request source, the empty-list text, the header title and whether
     * the back or the menu button shows.
     */
    public enum FeedType {
        GroupFeed,
        PinFeed,
        SentFeed
    }

    /**
     * Turns a picked image file into an 800 by 450 center-cropped bitmap off the main thread.
     * Picasso's get() blocks, so it has to run in doInBackground.
     */
    private class GenerateBitmapFromFile extends AsyncTask<File, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(File... files) {

            try {
                return Picasso.with(getActivity()).load(files[0]).resize(800, 450).centerCrop().get();
            } catch (IOException e) {
                e.printStackTrace();
                // On a read failure this returns null, and onPostExecute then attaches nothing.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // onPostExecute runs on the main thread, so it can change the answer's attachments and
            // redraw the row directly. It does nothing if there is no bitmap, no target question
            // or no adapter.
            if (bitmap!= null && questionForAttachment != null && messageFeedAdapter != null) {

                questionForAttachment.getMyAnswer().getComment().getUploadAttachments().add(bitmap);

                messageFeedAdapter.notifyItemChanged(adapterIndexForAttachment);
            }
        }
    }
}
