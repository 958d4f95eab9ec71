/*
 * Holds one translation of a text under a language code, built either from two strings or from a
 * JSON object that carries "iso" and "value" keys.
 */
package se.belveza.Infoping.Entities;

import com.google.gson.JsonObject;

public class LanguageStringTranslation {

    private String iso;

    private String translation;

    public LanguageStringTranslation(String iso, String translation) {
        this.iso = iso;
        this.translation = translation;
    }

    public LanguageStringTranslation(JsonObject json) {
        this.iso = json.get("iso").getAsString();
        // A missing or JSON-null "value" leaves translation null instead of throwing, while a
        // missing or null "iso" makes the constructor throw.
        if (json.has("value") && !json.get("value").isJsonNull()) {
            this.translation = json.get("value").getAsString();
        }
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }
}
