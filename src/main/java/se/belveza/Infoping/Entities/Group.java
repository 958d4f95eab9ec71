/*
 * Models a group as a Sugar ORM record that is also Serializable and parsed with Gson. Gson builds
 * it from JSON, with a custom adapter turning the owner object into a GroupMember through
 * GroupMember.parse, and copy reuses the same Gson for a JSON round trip. Several server flags
 * arrive as integers, where 1 means true. Identity for equals and hashCode is the pair of orgKey
 * and nodeId, and saving writes the permissions record first.
 */
package se.belveza.Infoping.Entities;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Unique;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import se.belveza.Infoping.Helpers.RandomHelper;

public class Group extends SugarRecord implements Serializable {

  /**
   * Unique in the Sugar table, so at most one stored row exists per orgKey; it also feeds equals
   * and hashCode.
   */
  @Expose
  @Unique
  private int orgKey;
  @Expose
  private String nodeId;
  @Expose
  private String name;
  @Expose
  protected Permissions permissions;
  @Expose
  private String logo;
  @Expose
  private int receiversCount;
  @Expose
  private int messagesCount;
  @Expose
  private int sendersCount;
  /**
   * Integer flag: only the value 1 makes isPrivate true, and any other value reads as not private.
   * premium, permissionEdit and permissionCreateSubGroup follow the same rule.
   */
  @Expose
  private int isPrivate;
  @Expose
  private int membersCount;
  @Expose
  private int adminsCount;
  @Expose
  private GroupMember owner;
  @Expose
  private int noAnswerCount;
  @Expose
  private int premium;
  @Expose
  private int groupsSenderCount;
  @Expose
  private int senderToCount;
  @Expose
  private int adminOfCount;
  @Expose
  private int permissionEdit;
  @Expose
  private int permissionCreateSubGroup;

  @Expose
  private String topName;

  /**
   * Transient, so Java serialization of a group leaves out the bitmap chosen for upload.
   */
  private transient Bitmap logoUpload;

  public boolean selected;

  /**
   * Builds a new Gson on each call. Its adapter sends every GroupMember through GroupMember.parse,
   * so a parsed owner gets non-null permissions and inherited values and color -1 when the JSON
   * has none.
   */
  public static Gson getGson() {
    return RandomHelper.getGsonBuilder()
                       .registerTypeAdapter(GroupMember.class, (JsonDeserializer<GroupMember>) (json, typeOfT, context) -> GroupMember.parse(json.getAsJsonObject()))
                       .create();
  }

  public static Group parse(JsonObject jsonGroup) {
    return getGson().fromJson(jsonGroup, Group.class);
  }

  public int getOrgKey() {
    return orgKey;
  }

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(String nodeId) {
    this.nodeId = nodeId;
  }

  public String getLogo() {
    return logo;
  }

  public int getReceiversCount() {
    return receiversCount;
  }

  public int getMessagesCount() {
    return messagesCount;
  }

  /**
   * Never returns null; a missing name becomes an empty string.
   */
  public String getName() {
    return name == null ? "" : name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setLogo(String logo) {
    this.logo = logo;
  }

  public Bitmap getLogoUpload() {
    return logoUpload;
  }

  public void setLogoUpload(Bitmap logoUpload) {
    this.logoUpload = logoUpload;
  }

  public Permissions getPermissions() {
    return permissions;
  }

  public int getSendersCount() {
    return sendersCount;
  }

  public boolean isPrivate() {
    return this.isPrivate == 1;
  }

  public int getMembersCount() {
    return membersCount;
  }

  public int getAdminsCount() {
    return adminsCount;
  }

  public int getNotAnsweredCount() {
    return noAnswerCount;
  }

  public void setNotAnsweredCount(int noAnswerCount) {
    this.noAnswerCount = noAnswerCount;
  }

  public boolean isPremium() {
    return premium == 1;
  }

  public int getGroupsSenderCount() {
    return groupsSenderCount;
  }

  public int getSenderToCount() {
    return this.senderToCount;
  }

  public int getAdminOfCount() {
    return adminOfCount;
  }

  public boolean isTopGroup() {
    return false;
  }

  public boolean hasPermissionEdit() {
    return this.permissionEdit == 1;
  }

  public boolean hasPermissionCreateSubGroup() {
    return this.permissionCreateSubGroup == 1;
  }

  /**
   * Private groups sort before the others and keep their order among themselves. Non-private groups
   * are ordered by nodeId, which must be non-null or compareTo throws.
   */
  public static void sort(List<Group> groups) {
    Collections.sort(groups, (g, t1) -> {
      if (g.isPrivate()) {
        return t1.isPrivate() ? 0 : -1;
      } else if (t1.isPrivate()) {
        return 1;
      }

      return g.getNodeId().compareTo(t1.getNodeId());
    });
  }

  /**
   * Same ordering as sort, with private groups first and the rest by nodeId, but it also accepts
   * lists of subtypes such as the TopGroup list.
   */
  public static void sortInherited(List<? extends Group> groups) {
    Collections.sort(groups, (g, t1) -> {
      if (g.isPrivate()) {
        return t1.isPrivate() ? 0 : -1;
      } else if (t1.isPrivate()) {
        return 1;
      }

      return g.getNodeId().compareTo(t1.getNodeId());
    });
  }

  /**
   * Copies by writing this group to JSON and parsing it back, so the owner is rebuilt through
   * GroupMember.parse.
   */
  public Group copy() {
    String json = Group.getGson().toJson(this);
    return Group.parse(new JsonParser().parse(json).getAsJsonObject());
  }

  public String getTopGroupName() {
    return topName == null ? "" : topName;
  }

  /**
   * Uses the same two fields as equals, so groups with equal orgKey and nodeId hash alike, as
   * hash-based collections require.
   */
  @Override
  public int hashCode() {
    int result = orgKey;
    result = 31 * result + (nodeId != null ? nodeId.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof Group)) {
      return false;
    }

    Group group = (Group) o;

    // Equal when orgKey matches and the two nodeIds are either both null or equal by value.
    return orgKey == group.orgKey && !(nodeId != null ? !nodeId.equals(group.nodeId) : group.nodeId != null);

  }

  /**
   * Saves the permissions row before this group's row. A null permissions throws here, before
   * anything is saved.
   */
  @Override
  public long save() {
    permissions.save();

    return super.save();
  }

}
