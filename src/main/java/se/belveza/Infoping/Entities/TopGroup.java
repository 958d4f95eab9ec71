/*
 * Extends Group with an account's e-mail, company, VAT number and postal address, each a plain get
 * and set pair. parse builds an instance from JSON with the Gson that getGson returns. isTopGroup
 * always answers true, so code holding a Group can tell an account apart without a cast.
 */
package se.belveza.Infoping.Entities;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

/**
 * A top group (account): a Group with the account's contact and billing fields.
 */
public class TopGroup extends Group {

  @Expose
  private String email;
  @Expose
  private String companyName;
  @Expose
  private String vatNumber;
  @Expose
  private String address;
  @Expose
  private String postalCode;
  @Expose
  private String city;

  /**
   * Gson uses this empty constructor, and every field stays null until Gson or a setter fills it.
   */
  public TopGroup() {
  }

  /**
   * Gson fills both the fields declared here and those inherited from Group. Keys with no matching
   * field are skipped, and missing keys leave their field null.
   */
  public static TopGroup parse(JsonObject jsonGroup) {
    return getGson().fromJson(jsonGroup, TopGroup.class);
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getCompanyName() {
    return companyName;
  }

  public void setCompanyName(String companyName) {
    this.companyName = companyName;
  }

  public String getVatNumber() {
    return vatNumber;
  }

  public void setVatNumber(String vatNumber) {
    this.vatNumber = vatNumber;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getPostalCode() {
    return postalCode;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  /**
   * Always true for this subclass, whatever the JSON held.
   */
  @Override
  public boolean isTopGroup() {
    return true;
  }
}
