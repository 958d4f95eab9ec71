/*
 * Represents a person in a group, with name, phone number, sync and color values and two
 * Permissions sets: its own and an inherited one. parse builds a member from JSON through a Gson
 * whose Permissions adapter calls Permissions.parse, then fills missing permission sets with
 * defaults and marks an absent color with -1; toJson and clone round-trip through the same Gson.
 * Local state such as the remove and selected flags, the group type and a list of phone numbers
 * sits in fields without @Expose. Equality depends on userName and phoneNumber only.
 */
package se.belveza.Infoping.Entities;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

import se.belveza.Infoping.Helpers.RandomHelper;

public class GroupMember implements Serializable {
  public GroupType groupType;
  @Expose
  private String userName;
  @Expose
  private String phoneNumber;
  @Expose
  private int sync;
  @Expose
  private int color;
  @Expose
  private Permissions inherited;

  @Expose
  private String url;

  @Expose
  private Permissions permissions;
  private boolean remove;
  private boolean selected;
  private ArrayList<String> phoneNumbers;

  public static Gson getGson() {
    return RandomHelper.getGsonBuilder()
                       .registerTypeAdapter(Permissions.class, (JsonDeserializer<Permissions>) (json, typeOfT, context) -> Permissions.parse(json.getAsJsonObject()))
                       .create();
  }

  public static GroupMember parse(JsonObject jsonMember) {
    GroupMember member = getGson().fromJson(jsonMember, GroupMember.class);

    // Gson leaves these null when the JSON lacks them. Replacing them with a default Permissions
    // lets wasEdited compare permissions without a null check.
    if (member.permissions == null) {
      member.permissions = new Permissions();
    }

    if (member.inherited == null) {
      member.inherited = new Permissions();
    }
    // -1 marks JSON that had no color, which Gson would otherwise leave at 0 for an int field.
    if (!jsonMember.has("color")) {
      member.color = -1;
    }
    return member;
  }

  /**
   * phoneNumber is set only when the list holds exactly one number and stays null with none or
   * several. A null list throws on size.
   */
  public GroupMember(String userName, ArrayList<String> phoneNumbers, GroupType groupType) {
    this.userName = userName;
    this.phoneNumbers = phoneNumbers;
    if (phoneNumbers.size() == 1) {
      this.phoneNumber = phoneNumbers.get(0);
    }
    this.permissions = new Permissions();
    this.inherited = new Permissions();
    this.groupType = groupType;

  }

  /**
   * Unlike the list constructor, this one leaves groupType and phoneNumbers null.
   */
  public GroupMember(String userName, String phoneNumber) {
    this.userName = userName;
    this.phoneNumber = phoneNumber;
    this.permissions = new Permissions();
    this.inherited = new Permissions();
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  /**
   * True when name, phone number or own permissions differ; inherited permissions and the local
   * flags are not compared. userName and phoneNumber must be non-null or equals throws.
   */
  public boolean wasEdited(GroupMember editedMember) {
    return !this.userName.equals(editedMember.userName) ||
            !this.phoneNumber.equals(editedMember.phoneNumber) ||
            !this.permissions.equals(editedMember.permissions);
  }

  public int getSync() {
    return sync;
  }

  public void setSync(int sync) {
    this.sync = sync;
  }

  public boolean isRemove() {
    return remove;
  }

  public void setRemove(boolean remove) {
    this.remove = remove;
  }

  public Permissions getPermissions() {
    return permissions;
  }

  public void setPermissions(Permissions permissions) {
    this.permissions = permissions;
  }

  public void setInherited(Permissions inherited) {
    this.inherited = inherited;
  }

  public Permissions getInherited() {
    return inherited;
  }

  /**
   * Copies through a JSON round trip with toJson and parse instead of Object.clone, so it declares
   * no CloneNotSupportedException.
   */
  @Override
  public GroupMember clone() {
    return GroupMember.parse(toJson());
  }

  /**
   * Serializes with the same Gson as parse and reparses the text into a JsonObject that parse can
   * take back.
   */
  public JsonObject toJson() {
    String json = getGson().toJson(this);
    return new JsonParser().parse(json).getAsJsonObject();
  }

  /**
   * Compares only userName and phoneNumber, each null-safe. Permissions and flags are ignored, and
   * hashCode uses the same two fields.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GroupMember)) {
      return false;
    }

    GroupMember that = (GroupMember) o;

    if (this.userName != null ? !this.userName.equals(that.userName) : that.userName != null) {
      return false;
    }
    return this.phoneNumber != null ? this.phoneNumber.equals(that.phoneNumber) : that.phoneNumber == null;
  }

  @Override
  public int hashCode() {
    int result = userName != null ? userName.hashCode() : 0;
    result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
    return result;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * Values for groupType: the three-argument constructor sets one, and the two-argument
   * constructor leaves the field null.
   */
  public enum GroupType {
    Member,
    Contact,
    Manual
  }

  public ArrayList<String> getPhoneNumbers() {
    return phoneNumbers;
  }

  public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
    this.phoneNumbers = phoneNumbers;
  }

  public String getUrl() {
    return url;
  }

  public int getColor() {
    return color;
  }
}
