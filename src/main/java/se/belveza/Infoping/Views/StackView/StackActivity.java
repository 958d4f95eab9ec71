/*
 * Shows unanswered messages one at a time as a stack of cards. The top card holds a response view
 * holder chosen by the first question's layout type, and the two cards behind it are shown or
 * hidden by the remaining unread count. Messages come from the launching intent or from paged
 * "not_answered" requests of PAGE_LIMIT items; each page is buffered in nextMessages and moved
 * into messages only when messages runs dry, and showNextMessage prefetches the next page.
 * Answers, snoozes and incoming notifications adjust currentUnreadCount, and finish returns
 * per-group answer counts and the answered messages.
 */
package se.belveza.Infoping.Views.StackView;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.koushikdutta.async.future.Future;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.NotificationEntity;
import se.belveza.Infoping.Entities.message.Message;
import se.belveza.Infoping.Entities.message.MessageLayout;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Extensions.BackgroundDrawable;
import se.belveza.Infoping.Extensions.Textviews.FontAwesomeTextView;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.NotificationHandler;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.InfopingFragmentActivity;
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
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.SingleRowButtonsViewHolder;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.YesFirstViewHolder;

public class StackActivity extends InfopingFragmentActivity implements NotificationHandler, MessageResponseViewHolder.MessageResponseListener {

    /**
     * Number of messages asked for in each getNextPage request.
     */
    public final static int PAGE_LIMIT = 5;
    public final static int REQUEST_CODE = 934;
    /**
     * Static, so one lock is shared by every instance; it guards messages and nextMessages in
     * showNextMessage and in the notification callback.
     */
    private final static Object messageLock = new Object();
    private BackgroundDrawable backgroundDrawable;
    /**
     * Cards from top to bottom: index 0 is topItem, which holds the response view, and indices 1
     * and 2 are toggled by setFooterItemsVisiblity.
     */
    View items[];
    ViewGroup topItem;
    private ScrollView scrollView;
    private FontAwesomeTextView sortButton;
    private TextView countLabel;
    /**
     * Queue of messages still to show; showNextMessage removes the head, and notifications insert
     * at index 0.
     */
    private ArrayList<Message> messages;
    /**
     * Page results land here and are merged into messages only once messages is empty.
     */
    private ArrayList<Message> nextMessages = new ArrayList<>();
    /**
     * Messages already queued by handleNotification, skipped when a page is merged so they are not
     * shown twice.
     */
    private ArrayList<Message> receivedNotificationMessages = new ArrayList<>();
    private Message currentMessage;
    /**
     * Page number sent with the next request; resetStack and an empty page 2 set it back to 1.
     */
    private int currentPage = 1;
    private Future lastRequest;
    /**
     * Decremented per answer or snooze and incremented per notification; showNextMessage finishes
     * the activity once it is zero.
     */
    private int currentUnreadCount = 1;
    /**
     * Per-group answer count, returned with messagesAnswered in finish.
     */
    private HashMap<Group, Integer> groupsAnswered = new HashMap<>();
    private HashMap<Group, ArrayList<Message>> messagesAnswered = new HashMap<>();
    /**
     * Question picked by the attachment button; the bitmap decoded in GenerateBitmapFromFile is
     * added to its answer.
     */
    private Question questionForAttachment;
    SharedPreferences sharedPreferences;
    /**
     * True while a page request is pending; getNextPage returns early while it is set, so requests
     * never overlap.
     */
    private boolean fetching;
    /**
     * Set when nothing is left to show but a page is expected; fetchFinished advances the stack
     * only when it is set.
     */
    private boolean waitingForPage;
    /**
     * Set only when page 1 comes back empty; it stops further page requests and lets
     * showNextMessage finish on an empty queue.
     */
    private boolean reachedLastPage;
    MessageResponseViewHolder holder;
    LanguageStringSQLManager languageStringSQLManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stack_v2);
        // ищем наш любимый фон
        backgroundDrawable = new BackgroundDrawable(this, R.drawable.bg_watermark);
        // Null gives the default green until a message supplies its own colour.
        setBackgroundColor(null);
        getWindow().getDecorView().setBackground(backgroundDrawable);
        // завязываемся на элементы лейа
        items = new View[3];
        topItem = (ViewGroup) findViewById(R.id.stack_activity_top_item);
        // topItem is also items[0], which is why the footer loop starts at index 1.
        items[0] = topItem;
        items[1] = (findViewById(R.id.stack_activity_middle_item));
        items[2] = findViewById(R.id.stack_activity_bottom_item);
        scrollView = (ScrollView) findViewById(R.id.stack_activity_scrollview);
        sortButton = (FontAwesomeTextView) findViewById(R.id.stack_activity_sort_button);
        countLabel = (TextView) findViewById(R.id.stack_activity_count);
        sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        languageStringSQLManager = new LanguageStringSQLManager(this);
        // записочки нам приносят
        messages = (ArrayList<Message>) getIntent().getSerializableExtra("messages");
        // счетчик
        currentUnreadCount = getIntent().getIntExtra("count", 0);
        if (messages == null) {
            // нет сообщений - загружаем первую страницу и показываем её по приходу
            messages = new ArrayList<>();
            waitingForPage = true;
            getNextPage();
        } else {
            // первая страница уже пришла, следующая - вторая
            currentPage = 2;
            showNextMessage();
        }
        // конфигурируем языки на холдере
        MessageResponseViewHolder.updateAllHolderLanguages(languageStringSQLManager);
        setSortOrder();
        countLabel.setText(Integer.toString(currentUnreadCount));
    }

    // ставим цвет фона
    private void setBackgroundColor(Message m) {
        if (m != null && !TextUtils.isEmpty(m.getBackColor())) {
            backgroundDrawable.setColor(Color.parseColor("#" + m.getBackColor()));
        } else {
            backgroundDrawable.setColor(ContextCompat.getColor(this, R.color.IPGreen));
        }
    }

    /**
     * Under messageLock it refills messages from nextMessages when empty, pops the head into
     * currentMessage and displays it. With nothing to show it either waits for a pending page or
     * finishes, and it starts a prefetch whenever the buffer is empty and more pages may exist.
     */
    private void showNextMessage() {
        RandomHelper.hideSoftKeyboard(this);
        // A zero count finishes even if messages are still queued; a launch without a positive
        // "count" extra therefore ends on the first call.
        if (currentUnreadCount == 0) {
            finish();
        } else {
            synchronized (messageLock) {
                if (messages.isEmpty()) {
                    // The current message is compared by reference, while the two contains checks
                    // use Message.equals.
                    for (Message m: nextMessages) {
                        // пропускаем сообщения, чтобы они не дублировались
                        if (receivedNotificationMessages.contains(m)) continue;
                        if (messages.contains(m)) continue;
                        if (currentMessage == m) continue;
                        messages.add(m);
                    }
                    // Cleared so that the same page is never merged twice.
                    nextMessages.clear();
                }
                if (!messages.isEmpty()) {
                    currentMessage = messages.remove(0);
                    setDisplayedMessage(currentMessage, currentUnreadCount);
                    countLabel.setText(Integer.toString(currentUnreadCount));
                } else {
                    if (!reachedLastPage) {
                        // fetchFinished calls back into this method when the awaited page arrives.
                        waitingForPage = true;
                    } else {
                        finish();
                    }
                }
                // For example, popping the last of five merged messages leaves nextMessages empty,
                // so the next page is requested now; the fetching flag makes repeat calls
                // harmless.
                if (nextMessages.isEmpty() && !reachedLastPage) getNextPage();
            }
        }
    }

    /**
     * The holder class is chosen by the first question's layout type, but isMultiple overrides it.
     * Both button types share one layout and Checkboxes reuses the date layout. Because
     * attachToRoot is true, inflate returns topItem itself, so each holder is built on the
     * container.
     */
    private void setDisplayedMessage(Message m, int count) {
        setBackgroundColor(m);
        MessageLayout.Type messageType = m.getQuestions().get(0).getLayout().getType();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Drops the previous holder's views before the new ones are inflated into the same
        // container.
        topItem.removeAllViews();
        // создаем холдеры для отображения ответа
        if (m.isMultiple()) {
            holder = new MultipleViewHolder(inflater.inflate(R.layout.stack_message_response_v3, topItem, true));
        } else if (messageType == MessageLayout.Type.Information) {
            holder = new InformationViewHolder(inflater.inflate(R.layout.stack_message_response_information_v2, topItem, true));
        } else if (messageType == MessageLayout.Type.Buttons_vertical) {
            holder = new MultiRowButtonsViewHolder(inflater.inflate(R.layout.stack_message_response_dynamic_default_v2, topItem, true));
        } else if (messageType == MessageLayout.Type.Buttons_horizontal) {
            holder = new SingleRowButtonsViewHolder(inflater.inflate(R.layout.stack_message_response_dynamic_default_v2, topItem, true));
        } else if (messageType == MessageLayout.Type.Buttons_yes_first) {
            holder = new YesFirstViewHolder(inflater.inflate(R.layout.stack_message_response_yes_first_v2, topItem, true));
        } else if (messageType == MessageLayout.Type.Numbers) {
            holder = new NumberViewHolder(inflater.inflate(R.layout.stack_message_response_number_v2, topItem, true));
        } else if (messageType == MessageLayout.Type.Stars) {
            holder = new RatingChooserViewHolder(inflater.inflate(R.layout.stack_message_response_rating_v2, topItem, true));
        } else if (messageType == MessageLayout.Type.Mood) {
            holder = new MoodChooserViewHolder(inflater.inflate(R.layout.stack_message_response_mood_v2, topItem, true));
        } else if (messageType == MessageLayout.Type.Dates) {
            holder = new DateViewHolder(inflater.inflate(R.layout.stack_message_response_dynamic_date_v2, topItem, true));
        } else if (messageType == MessageLayout.Type.Checkboxes) {
            holder = new CheckboxesViewHolder(inflater.inflate(R.layout.stack_message_response_dynamic_date_v2, topItem, true));
        } else if (messageType == MessageLayout.Type.Nps) {
            holder = new NpsViewHolder(inflater.inflate(R.layout.stack_message_response_nps, topItem, true));
        }
        // Stack-specific flags and the message are all set before setUpLayout builds the view from
        // them.
        holder.setShouldShowGroupTitle(true);
        holder.setIsStack(true);
        holder.setShouldShowRemindLater(true);
        holder.setListener(this);
        holder.setMessage(m, 0 ,0);
        holder.setShouldHideStatistics(true);
        holder.setUpLayout();
        // вот тут ставим видимость блоков
        setFooterItemsVisiblity(count);
        // скроллим сообщение наверх
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Card i is visible when i <= count - 1: a count of 1 hides both cards, 2 shows only the
     * middle one, and 3 or more shows both. INVISIBLE keeps their space in the layout.
     */
    private void setFooterItemsVisiblity(int count) {
        for (int i = 1; i < items.length; i++) items[i].setVisibility(i <= count - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Goes through the overridden finish, so answers recorded so far are still returned.
     */
    public void closeButtonPressed(View view) {
        finish();
    }


    /**
     * The icon reflects the stored order, which defaults to "desc".
     */
    private void setSortOrder() {
        if (sharedPreferences.getString("stack_sort_order","desc").equals("desc")) {
            sortButton.setText(R.string.fa_sort_alpha_desc);
        } else {
            sortButton.setText(R.string.fa_sort_alpha_asc);
        }
    }

    /**
     * Any stored value other than "asc" becomes "asc". Because resetStack sets waitingForPage, the
     * first page of the restarted paging replaces the stack as soon as it arrives.
     */
    public void sortButtonPressed(View view) {
        String newOrder = sharedPreferences.getString("stack_sort_order","desc").equals("asc") ? "desc" : "asc";
        sharedPreferences.edit().putString("stack_sort_order",newOrder).apply();
        setSortOrder();
        resetStack();
        getNextPage();
    }

    /**
     * Cancels any pending request and clears fetching so the following getNextPage is not blocked.
     * currentMessage, the unread count and the answered maps are kept.
     */
    private void resetStack() {
        if (lastRequest != null) {
            lastRequest.cancel(true);
        }
        currentPage = 1;
        reachedLastPage = false;
        messages.clear();
        nextMessages.clear();
        receivedNotificationMessages.clear();
        fetching = false;
        waitingForPage = true;
    }

    /**
     * Title and text come from the "v3_date" strings and the button label from "v3_help".
     */
    private void showMissingAnswersDialog() {
        DialogUtils.showDialog(
                StackActivity.this,
                languageStringSQLManager.getLanguageString("v3_date","popup_title").getSelectedString(),
                languageStringSQLManager.getLanguageString("v3_date","popup_txt").getSelectedString(),
                languageStringSQLManager.getLanguageString("v3_help","btn_close").getSelectedString(),
                true
        );
    }

    /**
     * The callback acts only when result is false. Error code 0 shows the missing-answers dialog
     * and clears the answering flag so the user can retry. Error code 1 records the message; a
     * yes-first message is redrawn from the returned copy and stays for 1000 ms, and other types
     * move on after 500 ms. The method returns true at once, before the request completes.
     */
    @Override
    public boolean onAnswer(Message m, int questionIndex, int referenceIndex) {
        Request.answerMessage(
                this,
                m,
                (result, errorCode, returnedMessage, status, message) -> {
                    if (!result) {
                        if (errorCode == 0) {
                            showMissingAnswersDialog();
                            m.setAnswering(false);
                        } else if (errorCode == 1) {
                            addAnswered(returnedMessage);
                            if (m.getQuestions().get(0).getLayout().getType() == MessageLayout.Type.Buttons_yes_first) {
                                currentMessage = returnedMessage;
                                setDisplayedMessage(currentMessage, currentUnreadCount);
                                new Handler().postDelayed(this::finishMessageAnswer, 1000);
                            } else {
                                new Handler().postDelayed(this::finishMessageAnswer, 500);
                            }
                        }
                    }
                }
        );
        return true;
    }

    /**
     * Once the count reaches zero, showNextMessage finishes the activity instead of showing
     * another card.
     */
    private void finishMessageAnswer() {
        currentUnreadCount--;
        showNextMessage();
    }

    /**
     * The three buttons snooze for 30 minutes, 120 minutes or the value from
     * RandomHelper.minutesToMidnight. Cancel shares the listener but matches no branch, so it only
     * dismisses the dialog.
     */
    @Override
    public void onSnoozeButtonClicked() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_dialog_snooze);
        TextView header = (TextView) dialog.findViewById(R.id.custom_dialog_snooze_header);
        Button firstButton = (Button) dialog.findViewById(R.id.custom_dialog_snooze_first_button);
        Button secondButton = (Button) dialog.findViewById(R.id.custom_dialog_snooze_second_button);
        Button thirdButton = (Button) dialog.findViewById(R.id.custom_dialog_snooze_third_button);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.custom_dialog_snooze_cancel_button);

        header.setText(languageStringSQLManager.getLanguageString("v3_msg","lbl_remindheader").getSelectedString());
        firstButton.setText(languageStringSQLManager.getLanguageString("v3_msg","btn_remindtime1").getSelectedString());
        secondButton.setText(languageStringSQLManager.getLanguageString("v3_msg","btn_remindtime2").getSelectedString());
        thirdButton.setText(languageStringSQLManager.getLanguageString("v3_msg","btn_remindtime3").getSelectedString());
        cancelButton.setText(languageStringSQLManager.getLanguageString("v1_new_msg","btn_cancel").getSelectedString());

        View.OnClickListener snoozeButtonOnClickListener = v -> {
            if (v.equals(firstButton)) {
                setSnooze(30);
            } else if (v.equals(secondButton)) {
                setSnooze(120);
            } else if (v.equals(thirdButton)) {
                setSnooze(RandomHelper.minutesToMidnight());
            }
            dialog.dismiss();
        };

        firstButton.setOnClickListener(snoozeButtonOnClickListener);
        secondButton.setOnClickListener(snoozeButtonOnClickListener);
        thirdButton.setOnClickListener(snoozeButtonOnClickListener);
        cancelButton.setOnClickListener(snoozeButtonOnClickListener);

        dialog.show();
    }

    /**
     * Group is a HashMap key, so grouping relies on its equals and hashCode; two answers in the
     * same group leave its count at 2 and two entries in its list.
     */
    private void addAnswered(Message message) {
        Group grp = message.getGroup();
        if (!groupsAnswered.containsKey(grp)) {
            groupsAnswered.put(grp,1);
        } else {
            groupsAnswered.put(grp, groupsAnswered.get(grp) + 1);
        }

        if (!messagesAnswered.containsKey(grp)) {
            messagesAnswered.put(grp, new ArrayList<>());
        }

        messagesAnswered.get(grp).add(message);
    }

    /**
     * Sends the duration as a decimal string with the "snooze" action. Only result code 1 counts
     * the message as handled and advances; any other reply leaves the card on screen.
     */
    public void setSnooze(int duration) {
        Request.updateMessage(
                this,
                currentMessage,
                "snooze",
                Integer.toString(duration),
                (result, resultCode, returnedMessage, status, message) -> {
                    if (resultCode == 1) {
                        addAnswered(currentMessage);
                        currentUnreadCount--;
                        showNextMessage();
                    }
                }
        );
    }

    /**
     * EasyImage decodes the picker result, and only the first picked file is loaded, off the main
     * thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                e.printStackTrace();
            }

            @Override
            public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {
                new GenerateBitmapFromFile().execute(imageFiles.get(0));
            }
        });
    }

    /**
     * The question is kept until the picked image returns through onActivityResult.
     */
    @Override
    public void onAttachmentButtonClicked(Question question, int questionIndex, int referenceIndex) {
        questionForAttachment = question;
        DialogUtils.showGetImageDialog(this, null);
    }

    /**
     * The pin is flipped and redrawn before the request is sent. Any result code other than 1
     * flips it back and redraws, so the screen matches the stored state.
     */
    @Override
    public void onPinButtonClicked(Message message, int questionIndex, int referenceIndex) {
        // инвертируем пин
        message.setPin(!message.getPin());
        holder.setUpLayout();
        Request.updateMessage(
                this,
                currentMessage,
                "pin",
                message.getPin() ? "1" : "0",
                (success, resultCode, sucessMessage, statusCode, errorMessage) -> {
                    if (resultCode != 1) {
                        // при ошибке возвращаем пин назад
                        message.setPin(!message.getPin());
                        holder.setUpLayout();
                    }
                }
        );
    }

    // страница загружена - показываем следующее сообщение, если его ждали
    private void fetchFinished() {
        if (waitingForPage) {
            waitingForPage = false;
            // Both lists being empty after a reply means the page brought nothing; an empty page
            // 1, for example, ends the stack here.
            if (messages.isEmpty() && nextMessages.isEmpty()) {
                finish();
            } else {
                showNextMessage();
            }
        }
    }

    /**
     * With no answers the result is RESULT_CANCELED. Otherwise both HashMaps are passed as
     * Serializable extras under "groupsAnswered" and "messagesAnswered" with RESULT_OK.
     */
    @Override
    public void finish() {
        if (groupsAnswered.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("groupsAnswered", groupsAnswered);
            data.putExtra("messagesAnswered", messagesAnswered);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    /**
     * Requests one page of unanswered messages and appends it to nextMessages. A null list, as on
     * a failed request, still clears fetching and calls fetchFinished, so a waiting empty stack
     * finishes.
     */
    private void getNextPage() {
        if (fetching) return;
        fetching = true;
        lastRequest = Request.getMessages(
                this,
                "not_answered",
                currentPage,
                "",
                PAGE_LIMIT,
                (result, resultCode, list, status, message) -> {
                    if (list != null) {
                        if (!list.isEmpty()) {
                            // Appended only; nothing is shown until showNextMessage merges the
                            // buffer.
                            nextMessages.addAll(list);
                        } else {
                            // An empty page 2 sends paging back to page 1, fetched at once in its
                            // place: that request's reply clears the flags. An empty page 1 means
                            // nothing is left.
                            if (currentPage == 2) {
                                currentPage = 1;
                                fetching = false;
                                getNextPage();
                                return;
                            } else if (currentPage == 1) {
                                reachedLastPage = true;
                            }
                        }
                    }
                    fetching = false;
                    fetchFinished();
                    // Cleared so a later resetStack does not cancel a request that has already
                    // completed.
                    lastRequest = null;
                });
    }

    // обрабатываем нотификации
    @Override
    public boolean handleNotification(NotificationEntity notification) {
        if (notification.messageKey == -1) return false;
        Request.getMessage(this, notification.messageKey, (result, resultCode, newMessage, status, message) -> {
            if (newMessage != null) {
                synchronized (messageLock) {
                    if (currentMessage != null && currentMessage.getMessageKey() == newMessage.getMessageKey()) return;
                    for (Message m: messages) {
                        if (m.getMessageKey() == newMessage.getMessageKey()) return;
                    }
                    messages.add(0, newMessage);
                    receivedNotificationMessages.add(newMessage);
                    currentUnreadCount++;
                    setFooterItemsVisiblity(currentUnreadCount);
                    if (sharedPreferences.getString("stack_sort_order", "desc").equals("desc")) {
                        showNextMessage();
                    } else {
                        countLabel.setText(Integer.toString(currentUnreadCount));
                    }
                }
            }
        });
        return false;
    }

    /**
     * Removal needs no action in the stack.
     */
    @Override
    public void onRemoveMessage(Message message, int questionIndex, int referenceIndex) {

    }

    // загрузка выбранного изображения для аттачмента
    private class GenerateBitmapFromFile extends AsyncTask<File, Integer, Bitmap> {

        /**
         * Picasso's get() loads synchronously, so it runs here off the main thread. resize(800,
         * 450) with centerCrop scales until both sides cover the target and crops the rest: a
         * 1600x1600 image scales by 0.5 to 800x800, then is cropped to 800x450. An IOException
         * yields null.
         */
        @Override
        protected Bitmap doInBackground(File... files) {
            Bitmap bitmap = null;
            try {
                bitmap = Picasso.with(StackActivity.this).load(files[0]).resize(800, 450).centerCrop().get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return  bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null && holder != null) {
                questionForAttachment.getMyAnswer().getComment().getUploadAttachments().add(bitmap);
                if (holder != null) {
                    holder.setUpLayout();
                }
            }
        }
    }

}
