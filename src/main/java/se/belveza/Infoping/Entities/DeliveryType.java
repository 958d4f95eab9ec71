/*
 * Plain holder for a message delivery type: a numeric key plus controller and what strings, with
 * an optional translated name. It can be built from a JSON object or directly from values, and
 * every field has a setter.
 */
package se.belveza.Infoping.Entities;

import com.google.gson.JsonObject;

public class DeliveryType {

  private Integer key;
  private String controller;
  private String what;
  private String translatedName;

  /**
   * Reads message_delivery_key, controller and what, each of which must be present and non-null or
   * the getAs call throws. translatedName stays null.
   */
  public DeliveryType(JsonObject jsonObject) {

    this.key = jsonObject.get("message_delivery_key").getAsInt();
    this.controller = jsonObject.get("controller").getAsString();
    this.what = jsonObject.get("what").getAsString();
  }

  /**
   * Leaves translatedName null until setTranslatedName is called.
   */
  public DeliveryType(Integer key, String controller, String what) {
    this.key = key;
    this.controller = controller;
    this.what = what;
  }

  public DeliveryType(Integer key, String controller, String what, String translatedName) {
    this.key = key;
    this.controller = controller;
    this.what = what;
    this.translatedName = translatedName;
  }

  public Integer getKey() {
    return key;
  }

  public void setKey(Integer key) {
    this.key = key;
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

  public String getTranslatedName() {
    return translatedName;
  }

  public void setTranslatedName(String translatedName) {
    this.translatedName = translatedName;
  }
}
