/*
 * Turns the JSON object under popup into a holder for one logo, two colours and three texts, using
 * the shared Gson from RandomHelper. Nothing here changes the values after parsing; the getters
 * only return what Gson filled in.
 */
package se.belveza.Infoping.Entities;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import se.belveza.Infoping.Helpers.RandomHelper;

/**
 * A message the server attaches to an answer under "popup". Colours are hex without '#'.
 */
public class Popup {

  @Expose
  private String logo;
  @Expose
  private String backColor;
  @Expose
  private String frontColor;
  @Expose
  private String headerText;
  @Expose
  private String bodyText;
  @Expose
  private String buttonText;

  /**
   * Gson sets the fields by reflection, so they need no setters. Keys absent from the object leave
   * their field null, and callers must allow for that.
   */
  public static Popup parse(JsonObject jsonPopup) {
    return RandomHelper.getGson().fromJson(jsonPopup, Popup.class);
  }

  public String getLogo() {
    return logo;
  }

  public String getBackColor() {
    return backColor;
  }

  public String getFrontColor() {
    return frontColor;
  }

  public String getHeaderText() {
    return headerText;
  }

  public String getBodyText() {
    return bodyText;
  }

  public String getButtonText() {
    return buttonText;
  }
}
