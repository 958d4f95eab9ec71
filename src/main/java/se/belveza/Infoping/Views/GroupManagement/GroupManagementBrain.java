package se.belveza.Infoping.Views.GroupManagement;

import android.content.Context;

import se.belveza.Infoping.Entities.GroupMember;

// Class used to keep track of static constants and interfaces for the group management

public class GroupManagementBrain {

    // Context for the brain
    private Context context;

    public interface OnDidReceiveUserInfo {
        void onDidReceiveUserInfo(boolean success);
    }

    /**
     * Distinct request codes so onActivityResult can tell which screen returned.
     */
    public static final int EDIT_USER_REQUEST_CODE = 15681;
    public static final int SELECT_GROUP_MEMBERS_REQUEST_CODE = 15682;
    public static final int GROUP_DATA_LIMIT = 50;

    public static final String REQUEST_PROPERTY_ADMIN = "admin";

    // Inits the brain with a context
    public GroupManagementBrain(Context context) {
        this.context = context;
    }

    /**
     * Verifies if the user has access to edit a admin role for a given GroupMember depending on if it is the user or not
     *
     * @param groupMember  the group member to edit access for
     * @param isUserMember whether the group member is the user
     * @return true/false depending on the access
     */
    public static boolean canEditAdmin(GroupMember groupMember, boolean isUserMember) {
        // Example: member is the user and already admin gives false. Not the user, admin, not
        // inherited, sync 0 gives true. Any non-admin who is not the user gives true.
        boolean canEditAdmin;

        // Verify if the user can edit the admin value
        if (isUserMember) {
            // Don't allow the user to remove themselfs as admins
            canEditAdmin = !groupMember.getPermissions().isAdmin();
        } else if (groupMember.getPermissions().isAdmin() && groupMember.getInherited().isAdmin()) {
            // Don't allow people to remove inherited admins
            canEditAdmin = false;
        } else //noinspection RedundantIfStatement
            if (groupMember.getPermissions().isAdmin() && (groupMember.getInherited().isAdmin() || groupMember.getSync() > 0)) {
            // Can't change an admin with a positive sync value
            canEditAdmin = false;
        } else {
            canEditAdmin = true;
        }

        return canEditAdmin;
    }

    /**
     * Verifies if the user has access to edit a sender role for a given GroupMember
     *
     * @param groupMember the group member to edit access for
     * @return true/false depending on the access
     */
    public static boolean canEditSender(GroupMember groupMember) {

        // Editable unless the member is a sender and the right is inherited or sync is above zero.
        // Adding the right is always allowed.
        return !(groupMember.getPermissions().isSender() && groupMember.getInherited().isSender()) && !(groupMember.getPermissions().isSender() && groupMember.getSync() > 0) && !(groupMember.getPermissions().isSender() && groupMember.getInherited().isSender());
    }

    /**
     * Verifies if the user has access to edit a receiver role for a given GroupMember
     *
     * @param groupMember the group member to edit access for
     * @return true/false depending on the access
     */
    public static boolean canEditReceiver(GroupMember groupMember) {
        // Editable unless the member is a receiver and the right is inherited or sync is above
        // zero. Adding the right is always allowed.
        return !(groupMember.getPermissions().isReceiver() && groupMember.getInherited().isReceiver()) && !(groupMember.getPermissions().isReceiver() && groupMember.getSync() > 0) && !(groupMember.getPermissions().isReceiver() && groupMember.getInherited().isReceiver());
    }
}
