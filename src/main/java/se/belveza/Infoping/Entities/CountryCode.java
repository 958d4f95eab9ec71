/*
 * Holds one dialling prefix with its ISO code and English country name. It is built either from a
 * sync JSON object or from three strings, and has no setters, so the values stay as constructed.
 */
package se.belveza.Infoping.Entities;

import com.google.gson.JsonObject;

/**
 * A dialling prefix for registration, from the sync's country codes list ("prefix", "iso", "en").
 */
public class CountryCode {

  private String prefix;
  private String iso;
  private String countryName;

  /**
   * Reads the keys prefix, iso and en. If a key is missing, get returns null and the getAsString
   * call on it throws, so the whole object is rejected.
   */
  public CountryCode(JsonObject jsonObject) {
    this.prefix = jsonObject.get("prefix").getAsString();
    this.iso = jsonObject.get("iso").getAsString();
    this.countryName = jsonObject.get("en").getAsString();
  }

  public CountryCode(String prefix, String iso, String countryName) {
    this.prefix = prefix;
    this.iso = iso;
    this.countryName = countryName;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getIso() {
    return iso;
  }

  public String getCountryName() {
    return countryName;
  }
}
