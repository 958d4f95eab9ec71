/*
 * Holds one attachment's file name and URL, built from JSON by Gson through a shared helper. When
 * Gson leaves the URL unset, parse reads it from the attachment_url member instead.
 */
package se.belveza.Infoping.Entities;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

import se.belveza.Infoping.Helpers.RandomHelper;

public class Attachment implements Serializable {

  @Expose
  private String fileName;

  @Expose
  private String url;

  public static Attachment parse(JsonObject jsonAttachments) {
    Attachment attachment = RandomHelper.getGson().fromJson(jsonAttachments, Attachment.class);

    // If neither url nor attachment_url is present, get returns null and getAsString throws, so
    // such JSON cannot be parsed.
    if (attachment.url == null) {
      attachment.url = jsonAttachments.get("attachment_url").getAsString();
    }

    return attachment;
  }

  public String getAttachmentUrl() {
    return url;
  }

  public String getFileName() {
    return fileName;
  }
}
