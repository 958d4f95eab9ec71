/*
 * Builds JSON requests for the app's server API and turns the replies into entity objects for
 * callers. Each public method fills a question object, usually starting from the token-bearing
 * base made by the getQuestionRequestObject overloads. A shared sender then wraps it under "Q" and
 * posts it with Ion to a path under RandomHelper.newApiBaseURL. Most replies pass through
 * InfopingRequestCallback, which handles connection errors, non-1 statuses and server popups
 * before giving the inner "A" object to a per-request onAnswerReceived. List replies are parsed on
 * an AsyncTask and delivered from onPostExecute, while single objects are parsed and delivered
 * straight from the callback.
 */
package se.belveza.Infoping.Request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Entities.MessageSettings;
import se.belveza.Infoping.Entities.Popup;
import se.belveza.Infoping.Entities.TopGroup;
import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Message;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.FileUtils;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.InfoPingApplication;

@SuppressWarnings({"unused", "WeakerAccess"}) public abstract class Request {

  // Rows per page sent as rowsPerPage whenever a caller gives no limit of its own.
  public static final int LIMIT_DEFAULT = 20;

  // Returns the page number that follows count already-loaded items, which works out to ceil(count
  // / limit) + 1. With limit 20: count 20 gives (20 + 39) / 20 = 2, count 21 gives 60 / 20 = 3,
  // and count 1 gives 40 / 20 = 2. A zero count or zero limit skips the division and returns page
  // 1.
  public static int countToPage(int count, int limit) {
    int page = 1;
    if (count != 0 && limit != 0) {
      int roundFactor = 2 * limit - 1;
      page = (count + roundFactor) / limit;
    }
    return page;
  }

  // Base of every authenticated request: a fresh object holding only the stored token, so each
  // call gets its own mutable copy to add fields to.
  private static JsonObject getQuestionRequestObject(Context context) {
    JsonObject question = new JsonObject();
    question.addProperty("token", InfoPingApplication.getToken_2(context));
    return question;
  }

  // Adds org_key whenever a group is given and node_id only when that group has a non-empty node
  // id, so a null group yields a token-only request.
  private static JsonObject getQuestionRequestObject(Context context, Group group) {
    JsonObject question = getQuestionRequestObject(context);

    if (group != null) {
      question.addProperty("org_key", group.getOrgKey());
    }

    if (group != null && !TextUtils.isEmpty(group.getNodeId())) {
      question.addProperty("node_id", group.getNodeId());
    }
    return question;
  }

  // Adds paging fields to the group request; searchStr is omitted entirely rather than sent as
  // null when no search is given.
  private static JsonObject getQuestionRequestObject(Context context, Group group, int page, String searchString, int limit) {
    JsonObject question = getQuestionRequestObject(context, group);
    question.addProperty("pageNum", page);
    question.addProperty("rowsPerPage", limit);
    if (searchString != null) {
      question.addProperty("searchStr", searchString);
    }
    return question;
  }

  private static JsonObject getQuestionRequestObject(Context context, Group group, int page, String searchString) {
    return getQuestionRequestObject(context, group, page, searchString, LIMIT_DEFAULT);
  }

  // Serialises each member with its own toJson into an array in list order; an empty list gives an
  // empty array.
  private static JsonArray membersToJsonArray(List<GroupMember> members) {
    JsonArray jsonArray = new JsonArray();
    for (GroupMember member : members) {
      jsonArray.add(member.toJson());
    }
    return jsonArray;
  }

  // Unlike the other requests, this one uses a plain lambda instead of InfopingRequestCallback, so
  // it reads "A" itself, shows no server popup and reports only through toasts and the error
  // dialog. The returned Future lets the caller cancel it.
  public static Future createLanguageString(Context context, String key, String value, String language) {
    JsonObject question = getQuestionRequestObject(context);
    question.addProperty("controller", key);
    question.addProperty("what", value);
    question.addProperty("lang", language);
    JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    return Ion.with(context).load(RandomHelper.newApiBaseURL + "lang_str")
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback((e, result) -> {
          if (e != null) {
            DialogUtils.showConnectionErrorDialog(context);
          } else {
            // On status other than 1 the reply's "error" string is shown as a toast; on success a
            // confirmation naming the controller and key is shown.
            JsonObject answer = result.getAsJsonObject("A");
            int status = answer.get("status").getAsInt();
            if (status != 1) {
              Toast.makeText(context, answer.get("error").getAsString(), Toast.LENGTH_LONG).show();
            } else {
              String text = "Language controller: " + key + " what: " + value + " was created";
              Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
          }
        });
  }

  // Sends only the phone number, with no token, since it is built from a bare object rather than
  // getQuestionRequestObject. A status-1 reply is reported as result true; other outcomes go
  // through InfopingRequestCallback.
  public static Future getNewCode(Context context, String newPhoneNumber, @NonNull RequestCallback<Boolean> callback) {
    JsonObject question = new JsonObject();
    question.addProperty("phone_number", newPhoneNumber);
    JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    return Ion.with(context).load(RandomHelper.newApiBaseURL + "code_new")
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            callback.onResult(false, 1, true, 0, answer);
          }
        });
  }

  // Sends just the stored token; reaching onAnswerReceived means the server returned status 1,
  // which is reported as true.
  public static Future verifyToken(Context context, @NonNull RequestCallback<Boolean> callback) {
    JsonObject question = getQuestionRequestObject(context);
    JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    return Ion
        .with(context)
        .load(RandomHelper.newApiBaseURL + "verify_token_v3")
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            callback.onResult(false, 1, true, 0, answer);
          }
        });
  }

  // Fetches one message by key from the same feed path used for lists, parsing the "message" field
  // of the reply.
  public static Future getMessage(Context context, int messageKey, @NonNull RequestCallback<Message> callback) {
    JsonObject question = getQuestionRequestObject(context);
    question.addProperty("message_key", messageKey);
    return getMessage(RandomHelper.newApiBaseURL + "msg_feed_v4", context, question, callback);
  }

  // Shared sender for every request whose reply carries a single "message" object: fetching,
  // creating, answering and updating messages. The result count is always reported as 1.
  private static Future getMessage(String url, Context context, JsonObject question, @NonNull RequestCallback<Message> callback) {
    JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    return Ion.with(context)
        .load(url)
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            try {
              Message res = Message.parse(answer.getAsJsonObject("message"));
              callback.onResult(false, 1, res, 1, answer);
            } catch (ClassCastException e) {
              Log.e(Request.class.getSimpleName(), RandomHelper.getGson().toJson(answer));
              throw e;
            }
          }
        });
  }

  public static Future getMessages(Context context, String filter, int p, String searchString,
      @NonNull RequestCallback<ArrayList<Message>> callback) {
    return getMessages(context, filter, p, searchString, LIMIT_DEFAULT, callback);
  }

  // The filter string itself becomes a request key set to 1, so filter "not_answered" sends
  // "not_answered": 1. No group is passed, so org_key and node_id are never sent here.
  public static Future getMessages(Context context, String filter, int p, String searchString, int limit,
      @NonNull RequestCallback<ArrayList<Message>> callback) {
    JsonObject question = getQuestionRequestObject(context, null, p, searchString, limit);
    question.addProperty(filter, 1);
    // Only the not_answered feed sends a sort order, read from the "prefs" store and upper-cased,
    // so the default "desc" is sent as "DESC".
    if (filter.equals("not_answered")) {
      question.addProperty("sort_order",
          context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("stack_sort_order", "desc").toUpperCase());
      // Wraps the caller's callback so the server's messages_count is stored as the application's
      // unanswered total before the caller sees the result.
      return getMessages(context, question, (requestFailed, requestStatus, result, resultCount, answer) -> {
        InfoPingApplication.setTotalNotAnswered(resultCount);
        callback.onResult(requestFailed, requestStatus, result, resultCount, answer);
      });
    } else {
      return getMessages(context, question, callback);
    }
  }

  // Group-scoped feed: org_key and node_id come from the group and the page size is LIMIT_DEFAULT.
  public static Future getMessages(Context context, Group group, int p, String searchString, @NonNull RequestCallback<ArrayList<Message>> callback) {
    JsonObject question = getQuestionRequestObject(context, group, p, searchString);
    return getMessages(context, question, callback);
  }

  private static Future getMessages(Context context, JsonObject question, @NonNull RequestCallback<ArrayList<Message>> callback) {
    return getMessages(RandomHelper.newApiBaseURL + "msg_feed_v4", context, question, callback, "messages");
  }

  // Posts the wrapped question and parses the array under key into messages; REQUEST_START lets
  // the reply handler log the network round trip time.
  private static Future getMessages(String url, Context context, JsonObject question, @NonNull RequestCallback<ArrayList<Message>> callback, String key) {
    JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    final long REQUEST_START = System.currentTimeMillis();
    return Ion
        .with(context)
        .load(url)
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            Log.d(this.getClass().getSimpleName(), "onAnswerReceived in :" + (System.currentTimeMillis() - REQUEST_START) + "ms");
            // Parsing runs on an AsyncTask background thread and the callback fires from
            // onPostExecute on the main thread, so callers may touch views directly.
            new AsyncTask<Void, Void, ArrayList<Message>>() {
              @Override
              protected ArrayList<Message> doInBackground(Void... voids) {
                long timeMillis = System.currentTimeMillis();
                ArrayList<Message> result = new ArrayList<>();
                // A reply without the key gives an empty list rather than an error.
                if (answer.has(key)) {
                  JsonArray jArray = answer.getAsJsonArray(key);
                  for (JsonElement el : jArray) {
                    result.add(Message.parse(el.getAsJsonObject()));
                  }
                }
                Log.d(this.getClass().getSimpleName(), "parsed finished in :" + (System.currentTimeMillis() - timeMillis) + "ms");
                return result;
              }

              @Override
              protected void onPostExecute(ArrayList<Message> result) {
                // The count comes from messages_count when present and is 0 otherwise, so callers
                // needing a total must not treat 0 as proof of an empty feed.
                callback.onResult(false, 1, result, answer.has("messages_count") ? answer.get("messages_count").getAsInt() : 0, answer);
              }
            }.execute();
          }
        });
  }

  // Builds the create body flat, with token, org_key and lists at the top level; getMessage later
  // wraps it under "Q". Receivers and node_ids are always sent, as empty arrays when the lists are
  // null or empty.
  public static void createMessage(Context context, MessageSettings setting, Question question, int orgKey,
      ArrayList<GroupMember> newReceivers, ArrayList<Group> newGroups, @NonNull RequestCallback<Message> callback) {
    JsonObject jSend = getQuestionRequestObject(context);
    jSend.addProperty("org_key", orgKey);

    if (setting != null) {
      JsonObject messageSettings = setting.asJsonObject();
      jSend.add("msg_setting", messageSettings);
    }

    JsonArray receivers = new JsonArray();
    if (newReceivers != null && !newReceivers.isEmpty()) {
      for (GroupMember user : newReceivers) {
        JsonObject userObject = new JsonObject();
        userObject.addProperty("phone_number", user.getPhoneNumber());
        userObject.addProperty("user_name", user.getUserName());
        receivers.add(userObject);
      }
    }
    jSend.add("receivers", receivers);

    JsonArray node_ids = new JsonArray();
    if (newGroups != null && !newGroups.isEmpty()) {
      for (Group group : newGroups) {
        node_ids.add(new JsonPrimitive(group.getNodeId()));
      }
    }
    jSend.add("node_ids", node_ids);

    // The questions array below always holds exactly this one question. The comment and
    // first-answer settings are copied into it only when a settings object is given.
    JsonObject questionObject = new JsonObject();
    questionObject.addProperty("body", question.getBody());
    questionObject.addProperty("response_id", question.getLayout().getId());
    if (setting != null) {
      questionObject.addProperty("allow_comment", setting.getAllowComment());
      questionObject.addProperty("first_hidden", setting.getFirstHidden());
      questionObject.addProperty("first_count", setting.getFirstCount());
    }

    JsonArray attachmentsArray = new JsonArray();
    if (question.getUploadAttachments() != null) {
      for (Bitmap bitmap : question.getUploadAttachments()) {
        JsonObject attach = new JsonObject();
        String base64 = FileUtils.bitmapToBase64(bitmap);
        attach.addProperty("base64", base64);
        // File names are the first 8 hex digits of a random UUID with its dashes removed, plus
        // ".jpeg". A UUID string is 36 characters, 32 of them hex once the four dashes go, so the
        // name is 8 hex characters followed by the extension.
        String id = UUID.randomUUID().toString();
        id = id.replaceAll("-", "");
        id = id.substring(0, 8);
        attach.addProperty("file_name", id + ".jpeg");
        attachmentsArray.add(attach);
      }
    }

    questionObject.add("attachments_v3", attachmentsArray);
    JsonArray questions = new JsonArray();
    questions.add(questionObject);
    jSend.add("questions", questions);
    getMessage(RandomHelper.newApiBaseURL + "msg_create_v4", context, jSend, callback);
  }

  // Fills one answer entry: the question uid, the selected answers and, when the question's
  // response allows comments, the comment text and its images.
  private static void setAnswer(Question question, JsonObject jsonQuestion) {
    final JsonParser parser = new JsonParser();
    final Gson gson = RandomHelper.getGson();

    jsonQuestion.addProperty("id", question.getUid());

    JsonArray selectedAnswers = new JsonArray();
    for (Answer answer : question.getMyAnswer().getSelectedAnswers()) {
      // Each Answer is serialised with the shared Gson and parsed back into a JsonElement, so its
      // fields follow Gson's mapping of the Answer class rather than a hand-written layout.
      selectedAnswers.add(parser.parse(gson.toJson(answer)));
    }
    jsonQuestion.add("selected_answers", selectedAnswers);

    // Comment attachments and text are sent only for responses that allow comments; otherwise
    // neither attachments_v3 nor comment appears in the entry.
    if (question.getResponse().allowComment()) {
      JsonArray attachments = new JsonArray();
      ArrayList<Bitmap> bitmaps = question.getMyAnswer().getComment().getUploadAttachments();
      for (Bitmap bitmap : bitmaps) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Comment images are JPEG at quality 100, and Base64.DEFAULT wraps the encoded text with
        // line breaks. The ids are made the same way as in createMessage.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

        JsonObject attach = new JsonObject();
        String id = UUID.randomUUID().toString();
        id = id.replaceAll("-", "");
        id = id.substring(0, 8);
        attach.addProperty("file_name", id + ".jpeg");
        attach.addProperty("base64", base64);

        attachments.add(attach);
      }
      jsonQuestion.add("attachments_v3", attachments);

      jsonQuestion.addProperty("comment", question.getMyAnswer().getComment().getBody());
    }
  }

  // Produces one answer object per question, in the message's question order, under "answers".
  private static void setAnswer(Message message, JsonObject jsonQuestion) {
    JsonArray answers = new JsonArray();
    for (Question question : message.getQuestions()) {
      JsonObject answer = new JsonObject();
      setAnswer(question, answer);
      answers.add(answer);
    }
    jsonQuestion.add("answers", answers);
  }

  // Sends the token, the message key and every question's answer to the update path; the reply is
  // parsed as the updated message.
  public static void answerMessage(Context context, Message message, @NonNull RequestCallback<Message> callback) {
    final JsonObject jSend = getQuestionRequestObject(context);
    jSend.addProperty("message_key", message.getMessageKey());
    setAnswer(message, jSend);
    getMessage(RandomHelper.newApiBaseURL + "msg_upd_v4", context, jSend, callback);
  }

  // Sets one arbitrary string field named by key on the message. Any field the server accepts can
  // be changed this way, with the value always sent as a JSON string.
  public static void updateMessage(Context context, Message message, String key, String value,
      @NonNull RequestCallback<Message> callback) {
    final JsonObject jSend = getQuestionRequestObject(context);
    jSend.addProperty("message_key", message.getMessageKey());
    jSend.addProperty(key, value);
    getMessage(RandomHelper.newApiBaseURL + "msg_upd_v4", context, jSend, callback);
  }

  // Same as the overload above, but for callers that hold only the message key.
  public static void updateMessage(Context context, int messageKey, String key, String value,
      @NonNull RequestCallback<Message> callback) {
    final JsonObject jSend = getQuestionRequestObject(context);
    jSend.addProperty("message_key", messageKey);
    jSend.addProperty(key, value);
    getMessage(RandomHelper.newApiBaseURL + "msg_upd_v4", context, jSend, callback);
  }

  // Reuses the group-list sender, so the reply to a deletion is parsed as a list under "groups",
  // together with groups_count.
  public static void removeGroup(Context context, Group group,
      @NonNull RequestCallback<ArrayList<Group>> callback) {
    JsonObject jsonGroup = getQuestionRequestObject(context, group);
    getGroups(context, jsonGroup, RandomHelper.newApiBaseURL + "group_del_v3", callback);
  }

  // Creates a top group from its name and email; the new group is parsed from the reply's "group"
  // object.
  public static void createTopGroup(Context context, TopGroup group, @NonNull RequestCallback<TopGroup> callback) {
    JsonObject question = getQuestionRequestObject(context);
    question.addProperty("group_name", group.getName());
    question.addProperty("email", group.getEmail());
    JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    Ion.with(context).load(RandomHelper.newApiBaseURL + "top_group_new_v3")
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            TopGroup topGroup = TopGroup.parse(answer.getAsJsonObject("group"));
            callback.onResult(false, 1, topGroup, 0, answer);
          }
        });
  }

  public static void getGroups(Context context, Group group, int p, String searchString, @NonNull RequestCallback<ArrayList<Group>> callback) {
    getGroups(context, group, p, searchString, null, callback);
  }

  // When a filter is given it is sent as the value of a "filter" key, unlike getMessages, where
  // the filter becomes the key itself.
  public static void getGroups(Context context, Group group, int p, String searchString, String filter,
      @NonNull RequestCallback<ArrayList<Group>> callback) {
    JsonObject json = getQuestionRequestObject(context, group, p, searchString);
    if (filter != null) {
      json.addProperty("filter", filter);
    }
    getGroups(context, json, RandomHelper.newApiBaseURL + "groups_get_v3", callback);
  }

  // Shared sender for replies holding a "groups" array; a missing array gives an empty list. The
  // count comes from groups_count, defaulting to 0.
  private static void getGroups(Context context, JsonObject question, String url, @NonNull RequestCallback<ArrayList<Group>> callback) {
    JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    Ion.with(context).load(url)
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            new AsyncTask<Void, Void, ArrayList<Group>>() {
              @Override
              protected ArrayList<Group> doInBackground(Void... voids) {
                ArrayList<Group> result = new ArrayList<>();
                if (answer.has("groups")) {
                  JsonArray jArray = answer.getAsJsonArray("groups");
                  for (JsonElement el : jArray) {
                    result.add(Group.parse(el.getAsJsonObject()));
                  }
                }
                return result;
              }

              @Override
              protected void onPostExecute(ArrayList<Group> result) {
                callback.onResult(false, 1, result, answer.has("groups_count") ? answer.get("groups_count").getAsInt() : 0, answer);
              }
            }.execute();
          }
        });
  }

  // Uses the same path as getGroups with filter "top", but parses each entry as a TopGroup instead
  // of a Group. No group is passed, so only the token and paging fields accompany the filter.
  public static void getTopGroups(Context context, int p, @NonNull RequestCallback<ArrayList<TopGroup>> callback) {
    JsonObject question = getQuestionRequestObject(context, null, p, null, LIMIT_DEFAULT);
    question.addProperty("filter", "top");
    JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    Ion.with(context).load(RandomHelper.newApiBaseURL + "groups_get_v3")
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            new AsyncTask<Void, Void, ArrayList<TopGroup>>() {
              @Override
              protected ArrayList<TopGroup> doInBackground(Void... voids) {
                ArrayList<TopGroup> result = new ArrayList<>();
                if (answer.has("groups")) {
                  JsonArray jArray = answer.getAsJsonArray("groups");
                  for (JsonElement el : jArray) {
                    result.add(TopGroup.parse(el.getAsJsonObject()));
                  }
                }
                return result;
              }

              @Override
              protected void onPostExecute(ArrayList<TopGroup> result) {
                callback.onResult(false, 1, result, answer.has("groups_count") ? answer.get("groups_count").getAsInt() : 0, answer);
              }
            }.execute();
          }
        });
  }

  // Shared sender for replies carrying one "group" object parsed as a TopGroup, reported with
  // count 1.
  private static void getTopGroup(Context context, String url, JsonObject question,
      @NonNull RequestCallback<TopGroup> callback) {
    JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    Ion
        .with(context)
        .load(url)
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            final TopGroup data = TopGroup.parse(answer.getAsJsonObject("group"));
            callback.onResult(false, 1, data, 1, answer);
          }
        });
  }

  // Sends the parent's org_key and node_id, taken from the given group, along with the new name;
  // the reply's "group" is parsed as the created group.
  public static void createGroup(Context context, Group group, @NonNull RequestCallback<Group> callback) {
    JsonObject question = getQuestionRequestObject(context, group);
    question.addProperty("group_name", group.getName());
    getGroup(context, RandomHelper.newApiBaseURL + "group_new_v3", question, callback);
  }

  // The logo is sent only when a new upload is set, as JPEG at quality 90. Members, when given,
  // are nested as users.user rather than the users_v3 array used by the member requests further
  // down.
  public static void updateGroup(Context context, Group group, List<GroupMember> groupMembers, @NonNull RequestCallback<Group> callback) {
    JsonObject question = getQuestionRequestObject(context, group);

    if (group.getLogoUpload() != null) {
      String base64;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      group.getLogoUpload().compress(Bitmap.CompressFormat.JPEG, 90, baos);
      base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
      question.addProperty("logo", base64);
    }

    question.addProperty("name", group.getName());

    if (groupMembers != null) {
      JsonObject usersObject = new JsonObject();
      JsonArray users = membersToJsonArray(groupMembers);
      usersObject.add("user", users);
      question.add("users", usersObject);
    }

    getGroup(context, RandomHelper.newApiBaseURL + "group_upd_v3", question, callback);
  }

  public static void updateTopGroup(Context context, TopGroup group, @NonNull RequestCallback<TopGroup> callback) {
    // A TopGroup can be passed to the Group-based builder here, which the compiler allows only
    // because it is a subtype of Group.
    JsonObject question = getQuestionRequestObject(context, group);

    if (group.getLogoUpload() != null) {
      String base64;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      group.getLogoUpload().compress(Bitmap.CompressFormat.JPEG, 90, baos);
      base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
      question.addProperty("logo", base64);
    }

    question.addProperty("name", group.getName());

    // Company, VAT, address and contact fields are sent only when the user is an admin and the
    // group is not private; otherwise the server receives only logo and name.
    if (group.getPermissions().isAdmin() && !group.isPrivate()) {
      question.addProperty("company_name", group.getCompanyName());
      question.addProperty("vat_number", group.getVatNumber());
      question.addProperty("address", group.getAddress());
      question.addProperty("postal_code", group.getPostalCode());
      question.addProperty("city", group.getCity());
      question.addProperty("email", group.getEmail());
    }

    getTopGroup(context, RandomHelper.newApiBaseURL + "top_group_upd_v3", question, callback);
  }

  public static void getGroup(Context context, Group group, @NonNull RequestCallback<Group> callback) {
    JsonObject question = getQuestionRequestObject(context, group);
    getGroup(context, RandomHelper.newApiBaseURL + "group_get_v3", question, callback);
  }

  // Asks for the top group with filter latest_message, built from the token alone with no org_key
  // or node_id.
  public static void getTopGroupLatestMessage(Context context, @NonNull RequestCallback<TopGroup> callback) {
    JsonObject question = getQuestionRequestObject(context);
    question.addProperty("filter", "latest_message");
    getTopGroup(context, RandomHelper.newApiBaseURL + "top_group_get_v3", question, callback);
  }

  public static void getTopGroup(Context context, Group group, @NonNull RequestCallback<TopGroup> callback) {
    JsonObject question = getQuestionRequestObject(context, group);
    getTopGroup(context, RandomHelper.newApiBaseURL + "top_group_get_v3", question, callback);
  }

  // Shared sender for replies carrying one "group" object, reported with count 1.
  private static void getGroup(Context context, String url, JsonObject question, @NonNull RequestCallback<Group> callback) {
    JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    Ion
        .with(context)
        .load(url)
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            final Group data = Group.parse(answer.getAsJsonObject("group"));
            callback.onResult(false, 1, data, 1, answer);
          }
        });
  }

  // The permission enum name is lower-cased into a flag key, so ADMIN sends "admin": 1 and MEMBER
  // sends "member": 1.
  public static void getGroupMembers(Context context, Group group, RequestPermission permission, String searchString, int page,
      @NonNull RequestCallback<ArrayList<GroupMember>> callback) {
    JsonObject json = getQuestionRequestObject(context, group, page, searchString);
    json.addProperty(permission.toString().toLowerCase(), 1);
    getGroupMembers(context, json, callback);
  }

  public static void getGroupMembers(Context context, Group group, RequestPermission permission, int page,
      @NonNull RequestCallback<ArrayList<GroupMember>> callback) {
    JsonObject json = getQuestionRequestObject(context, group, page, null);
    json.addProperty(permission.toString().toLowerCase(), 1);
    getGroupMembers(context, json, callback);
  }

  // As with getMessages, the filter string becomes a key set to 1 rather than the value of a
  // filter field.
  public static void getGroupMembers(Context context, Group group, String filter, String searchString, int page,
      @NonNull RequestCallback<ArrayList<GroupMember>> callback) {
    JsonObject json = getQuestionRequestObject(context, group, page, searchString);
    json.addProperty(filter, 1);
    getGroupMembers(context, json, callback);
  }

  private static void getGroupMembers(Context context, JsonObject json, @NonNull RequestCallback<ArrayList<GroupMember>> callback) {
    getGroupMembers(context, RandomHelper.newApiBaseURL + "group_get_users_v3", json, callback);
  }

  // Shared sender for replies carrying a "users" array, which is parsed into members on a
  // background thread. The result count is always 0 because no total is read from the reply.
  private static Future getGroupMembers(Context context, String url, JsonObject question,
      @NonNull RequestCallback<ArrayList<GroupMember>> callback) {
    JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    return Ion.with(context).load(url)
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            new AsyncTask<Void, Void, ArrayList<GroupMember>>() {
              @Override
              protected ArrayList<GroupMember> doInBackground(Void... voids) {
                ArrayList<GroupMember> result = new ArrayList<>();
                if (answer.has("users")) {
                  JsonArray jArray = answer.getAsJsonArray("users");
                  for (JsonElement el : jArray) {
                    result.add(GroupMember.parse(el.getAsJsonObject()));
                  }
                }
                return result;
              }

              @Override
              protected void onPostExecute(ArrayList<GroupMember> result) {
                callback.onResult(false, 1, result, 0, answer);
              }
            }.execute();
          }
        });
  }

  // Sends the single member as a one-element users_v3 array; the reply is read as the group's
  // member list.
  public static void removeGroupMember(Context context, Group group, GroupMember member,
      @NonNull RequestCallback<ArrayList<GroupMember>> callback) {
    JsonObject question = getQuestionRequestObject(context, group);
    JsonArray users = new JsonArray();
    users.add(member.toJson());
    question.add("users_v3", users);
    getGroupMembers(context, RandomHelper.newApiBaseURL + "group_del_users_v3", question, callback);
  }

  public static void updateGroupMember(Context context, Group group, GroupMember member,
      @NonNull RequestCallback<ArrayList<GroupMember>> callback) {
    JsonObject question = getQuestionRequestObject(context, group);
    JsonArray users = new JsonArray();
    users.add(member.toJson());
    question.add("users_v3", users);
    getGroupMembers(context, RandomHelper.newApiBaseURL + "group_upd_users_v3", question, callback);
  }

  // Adds every given member in one request; a null list would fail in membersToJsonArray before
  // anything is sent.
  public static void addGroupMember(Context context, Group group, ArrayList<GroupMember> members,
      @NonNull RequestCallback<ArrayList<GroupMember>> callback) {
    JsonObject question = getQuestionRequestObject(context, group);
    question.add("users_v3", membersToJsonArray(members));
    getGroupMembers(context, RandomHelper.newApiBaseURL + "group_add_users_v3", question, callback);
  }

  // Unlike getGroupMembers, the filter here is the value of a "filter" key. The call returns the
  // Future so the caller can cancel a search still in flight.
  public static Future getUsers(Context context, Group group, String filter, String searchString, int page,
      @NonNull RequestCallback<ArrayList<GroupMember>> callback) {
    JsonObject json = getQuestionRequestObject(context, group, page, searchString);
    json.addProperty("filter", filter);
    return getGroupMembers(context, RandomHelper.newApiBaseURL + "get_users_v3", json, callback);
  }

  // Looks a phone number up without a token and returns the reply's user_name string; a missing
  // field would throw inside the callback.
  public static void getUserName(Context context, String phoneNumber, @NonNull RequestCallback<String> callback) {
    JsonObject question = new JsonObject();
    question.addProperty("phone_number", phoneNumber);
    final JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    Ion.with(context).load(RandomHelper.newApiBaseURL + "user_name_get_v3")
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            callback.onResult(false, 1, answer.get("user_name").getAsString(), 0, answer);
          }
        });
  }

  // The language comes from the "prefs" selectedLanguage entry, defaulting to "en". free_text is
  // left out when null, so the server keeps whatever it already holds.
  public static void updateUser(Context context, String ownerUserName, String freeText,
      @NonNull RequestCallback<Boolean> callback) {
    JsonObject question = getQuestionRequestObject(context);
    question.addProperty("user_name", ownerUserName);
    question.addProperty("lang", context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage", "en"));
    if (freeText != null) {
      question.addProperty("free_text", freeText);
    }
    JsonObject jSend = new JsonObject();
    jSend.add("Q", question);
    Ion.with(context).load(RandomHelper.newApiBaseURL + "user_upd")
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            callback.onResult(false, 1, true, 0, answer);
          }
        });
  }

  // Parses the array under key into Question objects, taking the count from messages_count; the
  // other list senders do the same with their own keys.
  private static Future getLayoutTypes(String url, Context context, JsonObject json, @NonNull RequestCallback<ArrayList<Question>> callback,
      String key) {
    JsonObject jSend = new JsonObject();
    jSend.add("Q", json);
    return Ion.with(context).load(url)
        .setJsonObjectBody(jSend)
        .asJsonObject()
        .setCallback(new InfopingRequestCallback(context, callback) {
          @Override public void onAnswerReceived(JsonObject answer) {
            new AsyncTask<Void, Void, ArrayList<Question>>() {
              @Override
              protected ArrayList<Question> doInBackground(Void... voids) {
                ArrayList<Question> result = new ArrayList<>();
                if (answer.has(key)) {
                  JsonArray jArray = answer.getAsJsonArray(key);
                  for (JsonElement el : jArray) {
                    result.add(Question.parse(el.getAsJsonObject()));
                  }
                }
                return result;
              }

              @Override
              protected void onPostExecute(ArrayList<Question> result) {
                callback.onResult(false, 1, result, answer.has("messages_count") ? answer.get("messages_count").getAsInt() : 0, answer);
              }
            }.execute();
          }
        });
  }

  // Asks for the five most recently used layouts: page 1 with a page size of 5 and filter
  // last_used.
  public static void getMessageLayoutTypes(Context context, @NonNull RequestCallback<ArrayList<Question>> callback) {
    JsonObject json = getQuestionRequestObject(context, null, 1, null, 5);
    json.addProperty("filter", "last_used");
    getLayoutTypes(RandomHelper.newApiBaseURL + "layout_types_get_v3", context, json, callback, "layout_types");
  }

  // Paging fields are sent only for a positive page; with 0 or less the request carries just the
  // token.
  public static void getMessageLayoutTypes(Context context, int p, @NonNull RequestCallback<ArrayList<Question>> callback) {
    JsonObject json = getQuestionRequestObject(context);
    if (p > 0) {
      json.addProperty("pageNum", p);
      json.addProperty("rowsPerPage", LIMIT_DEFAULT);
    }
    getLayoutTypes(RandomHelper.newApiBaseURL + "layout_types_get_v3", context, json, callback, "layout_types");
  }

  @SuppressWarnings("WeakerAccess")
  private static class InfopingRequestCallback implements FutureCallback<JsonObject> {
    private Context context;
    private RequestCallback callback;

    InfopingRequestCallback(Context context, RequestCallback callback) {
      this.context = context;
      this.callback = callback;
    }

    @Override
    @CallSuper
    public void onCompleted(Exception e, JsonObject result) {
      // A cancelled request is dropped quietly: no dialog is shown and the callback is not told.
      if (e != null) {
        if (e instanceof CancellationException) {
          clearReferences();
          return;
        }
        DialogUtils.showConnectionErrorDialog(context);
        // Connection failures report requestFailed true with status 0; the answer argument is
        // whatever Ion passed as the result.
        callback.onResult(true, 0, null, 0, result);
        clearReferences();
      } else {
        final JsonObject answer = result.getAsJsonObject("A");
        final int status = answer.get("status").getAsInt();
        if (status != 1) {
          // A non-1 status is passed on with a null result and the whole reply rather than the
          // inner "A" object, so error handlers must look under "A" themselves.
          callback.onResult(false, status, null, 0, result);
          clearReferences();
        } else {
          // A server popup is shown before the request-specific handling runs.
          if (answer.has("popup")) {
            Popup popup = Popup.parse(answer.getAsJsonObject("popup"));
            DialogUtils.showPopupDialog(context, popup);
          }
          // The anonymous subclasses deliver through the enclosing method's callback parameter,
          // not this private field, so clearing the field straight after does not stop their later
          // AsyncTask delivery.
          onAnswerReceived(answer);
          clearReferences();
        }
      }
    }

    private void clearReferences() {
      context = null;
      callback = null;
    }

    /**
     * Does nothing by default; each request overrides it to parse the "A" object and call its
     * callback.
     */
    public void onAnswerReceived(JsonObject answer) {
    }
  }

  @SuppressWarnings("unused")
  public interface RequestCallback<T> {
    /**
     * requestFailed is true only for connection errors. requestStatus is 0 then, the server's
     * status for server errors, and 1 on success. result is null in both failure cases.
     */
    void onResult(boolean requestFailed, int requestStatus, T result, int resultCount, JsonObject answer);
  }

  // Each name is lower-cased to form the flag key sent by getGroupMembers.
  public enum RequestPermission {
    ADMIN, MEMBER
  }
}
