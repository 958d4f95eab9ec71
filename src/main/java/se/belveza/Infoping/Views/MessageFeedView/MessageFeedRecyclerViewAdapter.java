/*
 * Feeds a RecyclerView with a search row at adapter position 0 followed by one row per message, so
 * adapter position p always shows message index p−1. A message row's view type is the multiple
 * type, or the layout type of its first question (information when it has none), and
 * onCreateViewHolder maps that type to a response view holder that reports user actions back to
 * this adapter as its listener. The add, update and set methods change the list under a shared
 * lock and then send the matching RecyclerView notification. Answer, pin and remove actions start
 * requests whose callbacks update the list and redraw rows. Binding the last message tells the
 * AdapterListener that the bottom was reached.
 */
package se.belveza.Infoping.Views.MessageFeedView;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;

import se.belveza.Infoping.Entities.message.Message;
import se.belveza.Infoping.Entities.message.MessageLayout;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.CheckboxesViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.DateViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.InformationViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MoodChooserViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MultiRowButtonsViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MultipleViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.NpsViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.NumberViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.RatingChooserViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.SearchViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.SingleRowButtonsViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.YesFirstViewHolder;

public class MessageFeedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MessageResponseViewHolder.MessageResponseListener {
	
	
	/**
	 * Negative, so it cannot collide with MessageLayout.Type ordinals, which start at 0.
	 */
	private static final int TYPE_SEARCH = -10;
	
	/**
	 * Monitor held by the add, update and set methods while they change the message list.
	 */
	private final Object lock = new Object();
	private MessageFeedFragment fragment;
	private Activity activity;
	private ArrayList<Message> messages;
	private LayoutInflater inflater;
	private boolean shouldShowGroupTitle;
	private boolean shouldShowRemindLater;
	private AdapterListener listener;
	private SearchViewHolder searchViewHolder;
	/**
	 * When true, an empty list still shows the search row, so a query that matched nothing can be
	 * edited.
	 */
	private boolean filtering;


	public MessageFeedRecyclerViewAdapter(MessageFeedFragment fragment, @NonNull ArrayList<Message> messages, boolean shouldShowGroupTitle, boolean shouldShowRemindLater, AdapterListener listener){
		this.fragment = fragment;
		this.activity =  fragment.getActivity();
		this.messages = messages;
		this.shouldShowGroupTitle = shouldShowGroupTitle;
		this.shouldShowRemindLater = shouldShowRemindLater;
		this.listener = listener;
		this.inflater = LayoutInflater.from(activity);
	}

	public void setFiltering(boolean filtering) {
		this.filtering = filtering;
	}

	/**
	 * Also negative, kept apart from TYPE_SEARCH and from every enum ordinal.
	 */
	private static final int TYPE_MULTIPLE = -9;

	@Override
	public int getItemViewType(int position) {
		// Position 0 is the search row whatever the list holds; every later position is shifted by
		// one into the list.
		if (position == 0) {
			return TYPE_SEARCH;
		}
		if (messages.get(position - 1).isMultiple())  {
			return TYPE_MULTIPLE;
		}
		// If reading the type throws, the message is logged as JSON and the exception rethrown, so
		// the crash comes with the data that caused it.
		try {
			return messages.get(position - 1).getQuestions().isEmpty() ? 
				MessageLayout.Type.Information.ordinal() :
				messages.get(position - 1).getQuestions().get(0).getLayout().getType().ordinal();
		}
		catch (Exception e) {
			String json = RandomHelper.getGson().toJson(messages.get(position - 1));
			Log.e(getClass().getSimpleName(), json);
			throw e;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The search holder is kept in a field and gets the AdapterListener, not this adapter, so
		// search input goes straight to the listener.
		if (viewType == TYPE_SEARCH) {
			searchViewHolder = SearchViewHolder.inflate(inflater, parent, listener);
			return searchViewHolder;
		}
		if (viewType == TYPE_MULTIPLE) {
			MessageResponseViewHolder v = MultipleViewHolder.inflate(inflater, parent);
			v.setListener(this);
			return v;
		}
		// Any other view type is an ordinal made by getItemViewType, so indexing values() recovers
		// the enum; view type 3 gives the fourth constant.
		MessageLayout.Type type = MessageLayout.Type.values()[viewType];
		MessageResponseViewHolder v;
		switch (type) {
			case Buttons_yes_first:
				v = YesFirstViewHolder.inflate(inflater, parent);
				break;
			case Buttons_horizontal:
				v = SingleRowButtonsViewHolder.inflate(inflater, parent);
				break;
			case Buttons_vertical:
				v = MultiRowButtonsViewHolder.inflate(inflater, parent);
				break;
			case Checkboxes:
				v = CheckboxesViewHolder.inflate(inflater, parent);
				break;
			case Information:
				v = InformationViewHolder.inflate(inflater, parent);
				break;
			case Stars:
				v = RatingChooserViewHolder.inflate(inflater, parent);
				break;
			case Mood:
				v = MoodChooserViewHolder.inflate(inflater, parent);
				break;
			case Numbers:
				v = NumberViewHolder.inflate(inflater, parent);
				break;
			case Dates:
				v = DateViewHolder.inflate(inflater, parent);
				break;
			case Nps:
				v = NpsViewHolder.inflate(inflater, parent);
				break;
			// Layout types with no dedicated holder are shown as information rows.
			default:
				v = InformationViewHolder.inflate(inflater, parent);
				break;
		}
		// Every message holder sends its answer, pin, attachment and remove actions back to this
		// adapter.
		v.setListener(this);
		return v;
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Adapter position 3, for example, binds message index 2; the search row needs no binding
		// here.
		int type = getItemViewType(position);
		if (type != TYPE_SEARCH) {
			bindMessageResponse((MessageResponseViewHolder) holder, position, position - 1);
		}
	}
	
	/**
	 * The two flags are set before setMessage and setUpLayout so they are in place when the row is
	 * built.
	 */
	private void bindMessageResponse(MessageResponseViewHolder responseViewHolder, int adapterPosition, int messageIndex) {
		Message message = messages.get(messageIndex);
		responseViewHolder.setShouldShowGroupTitle(shouldShowGroupTitle);
		responseViewHolder.setShouldShowRemindLater(shouldShowRemindLater);
		responseViewHolder.setMessage(message, adapterPosition, messageIndex);
		responseViewHolder.setUpLayout();
		// If close to bottom, ask for more messages.
		if (messageIndex == getLastMessageIndex()) {
			if (listener != null) {
				// The count includes the search row, so 20 messages report 21.
				listener.onBottomReached(getItemCount());
			}
		}
	}


	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		// The NPS thumb is refreshed each time its row is attached to the window, not only when it
		// is bound.
		if (holder instanceof NpsViewHolder) {
			((NpsViewHolder)holder).updateThumb();
		}
	}


	@Override
	public int getItemCount() {
		// Empty and not filtering gives 0, so not even the search row shows; empty while filtering
		// gives 1; otherwise the search row plus each message, so 5 messages give 6.
		return messages.isEmpty() ? (filtering ? 1 : 0) : 1 + messages.size();
	}

	public int getMessageCount() {
		return messages.size();
	}
	
	/**
	 * Replaces in place each entry whose key matches an incoming message; incoming messages with
	 * an unknown key are dropped, so size and order never change.
	 */
	public void updateMessages(ArrayList<Message> messages) {
		synchronized (lock) {
			for (Message message : messages) {
				for (int i = 0; i < this.messages.size(); i++) {
					if (this.messages.get(i).getMessageKey() == message.getMessageKey()) {
						this.messages.set(i, message);
						break;
					}
				}
			}
		}
		notifyDataSetChanged();
	}


	//Adds a message to the adapter. If the messages list is already sorted, this will maintain its sort-order.
	public void addMessage(Message message) {
		synchronized (lock) {
			if (messages.isEmpty()) {
				messages.add(message);
				// The range of 2 covers the search row and the first message; with a filter the
				// search row is already shown, so only the message is new.
				notifyItemRangeInserted(filtering ? 1 : 0, filtering ? 1 : 2);
			}
			else {
				// The list is kept in descending key order, and a key already present leaves the
				// list unchanged. A key below every other one goes to the end.
				for (int i = 0; i < messages.size(); i++)    {
					if (message.getMessageKey() == messages.get(i).getMessageKey())    {
						return;
					}
					//Sort with the newest item on top
					if (message.getMessageKey() > messages.get(i).getMessageKey())    {
						messages.add(i, message);
						// List index i sits at adapter position i+1 because of the search row.
						notifyItemInserted(i + 1);
						return;
					}
				}
				messages.add(message);
				// The appended message has index size−1, which is adapter position size.
				notifyItemInserted(messages.size());
			}
		}
	}

	public void addMessages(ArrayList<Message> newMessages) {
		synchronized (lock) {
			// i is the old size, so the first new message is at index i and adapter position i+1;
			// 10 existing plus 5 new inserts positions 11 to 15. Unlike addMessage, no ordering or
			// duplicate check is made.
			int i = messages.size();
			messages.addAll(newMessages);
			if (i > 0) {
				notifyItemRangeInserted(i + 1, newMessages.size());
			}
			else {
				// Without a filter the search row comes with the first messages; with one it is
				// already shown.
				notifyItemRangeInserted(filtering ? 1 : 0, getItemCount() - (filtering ? 1 : 0));
			}
		}
	}


	public void setMessages(ArrayList<Message> messages) {
		synchronized (lock) {
			// The adapter keeps the caller's list itself, so later changes the caller makes to it
			// affect the feed.
			this.messages = messages;
			notifyDataSetChanged();
		}
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	/**
	 * Sorts the list it is given, which need not be the adapter's; swapping the arguments gives
	 * the reverse of Message.compare's order, with no notification sent.
	 */
	public void sort(ArrayList<Message> messages) {
		Collections.sort(messages, (a, b) -> b.compare(a));
	}

	/**
	 * Both getters need a non-empty list; on an empty one the ArrayList lookup throws.
	 */
	public Message getLastMessage() {
		return messages.get(getLastMessageIndex());
	}

	public Message getFirstMessage() {
		return messages.get(getFirstMessageIndex());
	}

	public int getLastMessageIndex() {
		return messages.size() - 1;
	}

	public int getFirstMessageIndex() {
		return 0;
	}
	
	private void showMissingAnswersDialog()	{
		LanguageStringSQLManager ls = new LanguageStringSQLManager(activity);
		// The language strings are read from the database each time the dialog is shown.
		DialogUtils.showDialog(activity, ls.getLanguageString("v3_date","popup_title").getSelectedString(), ls.getLanguageString("v3_date","popup_txt").getSelectedString(), ls.getLanguageString("v3_help","btn_close").getSelectedString(), true);
	}


	@Override
	public boolean onAnswer(Message message, int position, int messageIndex) {
		Request.answerMessage(activity, message, (requestFailed, statusCode, newMessage, count, answer) -> {
			if (!requestFailed) {
				switch (statusCode) {
					case 0:
						showMissingAnswersDialog();
						message.setAnswering(false);
						break;
					case 1:
						// The message the server returned replaces the old one at the index
						// captured at click time. The check guards against the list having shrunk
						// or changed in the meantime.
						if (position < getItemCount() && messages.get(messageIndex).getMessageKey() == message.getMessageKey()) {
							messages.set(messageIndex, newMessage);
							notifyItemChanged(position);
						}
						fragment.checkNotAnsweredMessages();
						break;
					default:
						break;
				}
			}
		});
		return true;
	}


	@Override
	public void onAttachmentButtonClicked(Question question, int position, int messageIndex) {
		// The question and adapter position are kept on the fragment before the image dialog
		// opens, so the picked image can be tied back to this row.
		fragment.questionForAttachment = question;
		fragment.adapterIndexForAttachment = position;
		DialogUtils.showGetImageDialog(null, fragment);
	}

	@Override
	public void onPinButtonClicked(Message message, int adapterIndex, int messageIndex) {
        // The pin is flipped and redrawn before the request; any status other than 1 flips it back
        // and redraws again.
        message.setPin(!message.getPin());
        notifyItemChanged(adapterIndex);

        Request.updateMessage(activity, message, "pin", message.getPin() ? "1" : "0", (requestFailed, statusCode, newMessage, count, answer) -> {
            if (statusCode != 1) {
                message.setPin(!message.getPin());
                notifyItemChanged(adapterIndex);
            }
        });
	}

	@Override
	public void onSnoozeButtonClicked() {
	}

	@Override
	public void onRemoveMessage(Message message, int viewholderPosition, int messageIndex) {
		new MessageFeedBrain(activity).deleteMessageWithMessageKey(message.getMessageKey(), (e, brainResponse) -> {
			// The message leaves the list only after the delete callback, using the indexes
			// captured when the action was taken. The rows below are rebound so that their
			// captured indexes follow the shift.
			messages.remove(messageIndex);
			notifyItemRemoved(viewholderPosition);
			// Removing at position 3 when 10 items remained leaves 9, so positions 3 to 8 are
			// rebound.
			notifyItemRangeChanged(viewholderPosition, getItemCount() - viewholderPosition);
		});
	}

	/**
	 * Implemented by the owner of the feed to load more messages and to run searches.
	 */
	public interface AdapterListener {
		void onBottomReached(int count);

		// Inform that the search has been updated
		void onSearch(String query);
	}
}
