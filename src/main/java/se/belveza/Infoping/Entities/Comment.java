/*
 * Represents one comment, with its time stamp, phone number, body text and attachments, parsed
 * from JSON. Gson fills the fields it can, then parse appends attachments by hand, because the
 * attachments member may be an array of items, each optionally wrapped in an attachment object, or
 * a single object holding an attachment. The body falls back to a text member. Bitmaps queued for
 * upload live in a separate transient list.
 */
package se.belveza.Infoping.Entities;

import android.graphics.Bitmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

import se.belveza.Infoping.Helpers.RandomHelper;

public class Comment implements Serializable {

  @Expose
  private String dateTime;

  @Expose
  private String phoneNumber;

  @Expose
  private String body;

  // it can be a single attachment or not
  private ArrayList<Attachment> attachments = new ArrayList<>();

  /**
   * Never filled by parse. It only holds bitmaps added locally through the getter, and is left out
   * when a Message travels as a Serializable extra.
   */
  private transient ArrayList<Bitmap> uploadAttachments = new ArrayList<>();

  public static Comment parse(JsonObject jsonComment) {

    Comment comment = RandomHelper.getGson().fromJson(jsonComment, Comment.class);

    // A missing or JSON-null attachments member leaves the list empty rather than failing.
    if (jsonComment.has("attachments") && !jsonComment.get("attachments").isJsonNull()) {

      // it can be an array or a single item
      if (jsonComment.get("attachments").isJsonArray()) {
        JsonArray jsonAttachments = jsonComment.getAsJsonArray("attachments");

        for (JsonElement jsonAttachment : jsonAttachments) {
          // An item may wrap its attachment under an attachment key or be the attachment object
          // itself, and both forms reach Attachment.parse.
          if (jsonAttachment.getAsJsonObject().has("attachment")) {

            comment.attachments.add(Attachment.parse(jsonAttachment.getAsJsonObject().getAsJsonObject("attachment")));
          } else {
            comment.attachments.add(Attachment.parse(jsonAttachment.getAsJsonObject()));
          }

        }
      } else {
        // The single-object form must carry its attachment under the attachment key.
        JsonObject jsonAttachments = jsonComment.getAsJsonObject("attachments");
        comment.attachments.add(Attachment.parse(jsonAttachments.getAsJsonObject("attachment")));
      }
    }

    // The text member is only a fallback, so a body member that Gson already read wins over it.
    if (comment.body == null && jsonComment.has("text")) {
      comment.body = jsonComment.get("text").getAsString();
    }

    return comment;
  }

  public String getDateTime() {
    return dateTime;
  }

  public void setDateTime(String dateTime) {
    this.dateTime = dateTime;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public ArrayList<Attachment> getAttachments() {
    return attachments;
  }

  /**
   * The list is recreated when null, because after Java deserialization transient fields are left
   * null and field initializers do not run.
   */
  public ArrayList<Bitmap> getUploadAttachments() {
    if (uploadAttachments == null) {
      uploadAttachments = new ArrayList<>();
    }
    return uploadAttachments;
  }
}
