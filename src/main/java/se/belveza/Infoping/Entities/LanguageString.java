/*
 * Holds a translatable string entry: a numeric key plus controller and what strings, the text for
 * the selected language, a last-update time and the list of per-language translations. The JSON
 * constructor fills everything except the selected text. The value constructors fill the key
 * fields and the time, and only one of them sets the selected text; none of them sets the
 * translation list.
 */
package se.belveza.Infoping.Entities;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class LanguageString {
  private Integer langKey;
  private String controller;
  private String what;
  private String selectedString;
  private String dateTime;
  private ArrayList<LanguageStringTranslation> languageStringTranslations;

  /**
   * Leaves every field null until the setters are used.
   */
  public LanguageString(){}

  public LanguageString(JsonObject jsonObject) {
    this.languageStringTranslations = new ArrayList<>();

    // Each element of the lang array becomes a LanguageStringTranslation. A missing lang array
    // makes getAsJsonArray return null and the size call throw.
    for (int i = 0; i < jsonObject.getAsJsonArray("lang").size(); i++) {
      languageStringTranslations.add(new LanguageStringTranslation(jsonObject.getAsJsonArray("lang").get(i).getAsJsonObject()));
    }

    this.langKey = jsonObject.get("lang_key").getAsInt();

    // A JSON null is stored as the literal text "null" rather than a Java null. The same goes for
    // what, so after this constructor neither field is ever a Java null.
    if (jsonObject.get("controller").isJsonNull()) {
      this.controller = "null";
    } else {
      this.controller = jsonObject.get("controller").getAsString();
    }

    if (jsonObject.get("what").isJsonNull()) {
      this.what = "null";
    } else {
      this.what = jsonObject.get("what").getAsString();
    }

    // Unlike controller and what, this key may be absent. Only its absence falls back to "null"; a
    // present JSON null makes getAsString throw.
    if (jsonObject.has("last_update")) {
      this.dateTime = jsonObject.get("last_update").getAsString();
    } else {
      this.dateTime = "null";
    }
  }

  public LanguageString(Integer langKey, String controller, String what, String selectedString, String field_lang, String additionaldata, String lastMoify) {
    this.langKey = langKey;
    this.controller = controller;
    this.what = what;
    this.dateTime = lastMoify;
  }

  /**
   * The only value constructor that stores selectedString.
   */
  public LanguageString(Integer langKey, String controller, String what, String selectedString, String lastMoify) {
    this.langKey = langKey;
    this.controller = controller;
    this.what = what;
    this.selectedString = selectedString;
    this.dateTime = lastMoify;
  }

  public LanguageString(Integer langKey, String controller, String what, String lastModify) {
    this.langKey = langKey;
    this.controller = controller;
    this.what = what;
    this.dateTime = lastModify;
  }

  public Integer getLangKey() {
    return langKey;
  }

  public void setLangKey(Integer langKey) {
    this.langKey = langKey;
  }

  public String getController() {
    return controller;
  }

  public void setController(String controller) {
    this.controller = controller;
  }

  public String getWhat() {
    return what;
  }

  public void setWhat(String what) {
    this.what = what;
  }

  public String getSelectedString() {
    return selectedString;
  }

  public void setSelectedString(String selectedString) {
    this.selectedString = selectedString;
  }

  public String getDateTime() {
    return dateTime;
  }

  public void setDateTime(String dateTime) {
    this.dateTime = dateTime;
  }

  public ArrayList<LanguageStringTranslation> getLanguageStringTranslations() {
    return languageStringTranslations;
  }

  public void setLanguageStringTranslations(ArrayList<LanguageStringTranslation> languageStringTranslations) {
    this.languageStringTranslations = languageStringTranslations;
  }
}
