/*
 * Serializable holder with public fields that identify a message notification by organisation key,
 * node id, message key and sender phone number, plus a count that every new instance starts at
 * zero.
 */
package se.belveza.Infoping.Entities;

import java.io.Serializable;

public class NotificationEntity implements Serializable {

    public int orgKey;

    public String nodeId;

    public int messageKey;

    public String senderPhoneNumber;

    public int notAnsweredCount;


    public NotificationEntity(int orgKey, String nodeId, int messageKey, String senderPhoneNumber) {
        this.orgKey = orgKey;
        this.nodeId = nodeId;
        this.messageKey = messageKey;
        this.senderPhoneNumber = senderPhoneNumber;

        // The count is not a constructor argument, so callers change it directly through the
        // public field.
        this.notAnsweredCount = 0;
    }
}
