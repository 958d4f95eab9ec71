/*
 * Holds an app language's ISO code with its English and native names. It is built from a sync JSON
 * object or from three strings, and afterwards can only be read through the getters.
 */
package se.belveza.Infoping.Entities;

import com.google.gson.JsonObject;

/**
 * A selectable app language, from the sync's languages list ("iso", "english", "native").
 */
public class Language {

  private String iso;
  private String englishName;
  private String nativeName;

  /**
   * All three keys must be present. A missing one makes get return null, and getAsString then
   * throws before any field is set.
   */
  public Language(JsonObject jsonObject) {
    this.iso = jsonObject.get("iso").getAsString();
    this.englishName = jsonObject.get("english").getAsString();
    this.nativeName = jsonObject.get("native").getAsString();
  }

  public Language(String iso, String englishName, String nativeName) {
    this.iso = iso;
    this.englishName = englishName;
    this.nativeName = nativeName;
  }

  public String getIso() {
    return iso;
  }

  public String getEnglishName() {
    return englishName;
  }

  public String getNativeName() {
    return nativeName;
  }
}
