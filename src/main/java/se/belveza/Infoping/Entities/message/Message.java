/*
 * Models one message with its group, owner, colors, questions, attachments and statistics, read
 * from JSON by parse. Several server flags are kept as ints and exposed as booleans that test for
 * exactly 1. parse goes through getGson, which routes nested groups, group members and question
 * answers to those types' own parse methods. Equality and hashing rest on messageKey alone, so two
 * instances with the same key count as the same message.
 */
package se.belveza.Infoping.Entities.message;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import se.belveza.Infoping.Entities.Attachment;
import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Helpers.RandomHelper;

public class Message implements Serializable
{
	@Expose private int messageKey;
	@Expose private int orgKey;
	@Expose private Group group;
	@Expose private String body;
	@Expose private int pin;
	@Expose private int sticky;
	@Expose private String frontColor;
	@Expose private String backColor;
	@Expose private MessageType type;
	@Expose private Statistics statistics;
	@Expose private int isReceiver;
	@Expose private int expired;
	@Expose private int detailPermission;
	@Expose private int answerEnabled;
	/**
	 * A JSON object that omits questions or attachments leaves these empty lists in place, since
	 * Gson builds the object through its no-argument constructor.
	 */
	@Expose private ArrayList<Question> questions = new ArrayList<Question>();
	@Expose private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	@Expose private String dateTime;
	@Expose private String headerName;
	@Expose private String toName;
	@Expose private String fromName;
	@Expose private GroupMember owner;
	@Expose private String sendButtonText;
	@Expose private String sendButtonHeader;

	private boolean isAnswering = false;

	public enum MessageType
	{
		@SerializedName("single") Single,
		@SerializedName("multiple") Multiple
	}

	public static Message parse(JsonObject jsonObject)
	{
		Gson gson = getGson();
		return gson.fromJson(jsonObject, Message.class);
	}

	/**
	 * Builds a new Gson on every call. Each adapter hands the JSON object to the target type's
	 * parse, so a question's myAnswer read here goes through MessageAnswer.parse and reports
	 * isAnswered true; a value that is not a JSON object makes getAsJsonObject throw.
	 */
	public static Gson getGson()
	{
		return RandomHelper.getGsonBuilder()
			.registerTypeAdapter(MessageAnswer.class, new JsonDeserializer<MessageAnswer>()
		{
			@Override public MessageAnswer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
			{
				return MessageAnswer.parse(json.getAsJsonObject());
			}
		})
			.registerTypeAdapter(Group.class, new JsonDeserializer<Group>()
		{
			@Override public Group deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
			{
				return Group.parse(json.getAsJsonObject());
			}
		})
			.registerTypeAdapter(GroupMember.class, new JsonDeserializer<GroupMember>()
		{
			@Override public GroupMember deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
			{
				return GroupMember.parse(json.getAsJsonObject());
			}
		}).create();
	}

	public void setType(MessageType type)
	{
		this.type = type;
	}

	public boolean isAnswered()
	{
		// True only while answerEnabled is 0; a server value of 1, or any other nonzero value,
		// reads as not answered.
		return this.answerEnabled == 0;
	}

	public int getMessageKey()
	{
		return messageKey;
	}

	public void setMessageKey(int messageKey)
	{
		this.messageKey = messageKey;
	}

	public int getOrgKey()
	{
		return orgKey;
	}

	public void setOrgKey(int orgKey)
	{
		this.orgKey = orgKey;
	}

	public boolean getPin()
	{
		// Only exactly 1 reads as true, so a value of 2 reads as false; setPin writes back 1 or 0,
		// and isReceiver, isExpired and hasDetailedStatistics follow the same rule.
		return pin == 1;
	}

	public void setPin(boolean pin)
	{
		this.pin = pin ? 1 : 0;
	}

	public String getDateTime()
	{
		return dateTime;
	}

	public String getBody()
	{
		return body;
	}

	public boolean isReceiver()
	{
		return isReceiver == 1;
	}

	public void setReceiver(boolean isReceiver)
	{
		this.isReceiver = isReceiver ? 1 : 0;
	}

	public boolean isExpired()
	{
		return expired == 1;
	}

	public boolean hasDetailedStatistics()
	{
		return detailPermission == 1;
	}

	public String getFrontColor()
	{
		return frontColor;
	}

	public String getBackColor()
	{
		return backColor;
	}

	public String getHeaderName()
	{
		return headerName;
	}

	public String getToName()
	{
		return toName;
	}

	public String getFromName()
	{
		return fromName;
	}

	public boolean isMultiple()
	{
		// Both this and isSingle return false when type is null, as happens when JSON omits it or
		// sends a string neither constant maps to.
		return type == MessageType.Multiple;
	}

	public boolean isSingle()
	{
		return type == MessageType.Single;
	}

	public Statistics getStatistics()
	{
		return statistics;
	}

	public void setStatistics(Statistics statistics)
	{
		this.statistics = statistics;
	}

	public ArrayList<Attachment> getAttachments()
	{
		return attachments;
	}

	public boolean hasStatistics()
	{
		return statistics != null;
	}

	/**
	 * Compares keys as numbers: key 9 sorts before key 10.
	 */
	public int compare(Message comparison)
	{
		// Integer.compare returns -1, 0 or 1 and cannot overflow as subtracting two large keys
		// could.
		return Integer.compare(messageKey, comparison.messageKey);
	}

	public ArrayList<Question> getQuestions()
	{
		return questions;
	}

	public void setQuestions(ArrayList<Question> questions)
	{
		this.questions = questions;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public Group getGroup()
	{
		// Creates an empty Group on first access and stores it, so callers never get null and
		// later calls return the same instance.
		if (group == null)
		{
			group = new Group();
		}
		return group;
	}

	public GroupMember getOwner()
	{
		return owner;
	}

	@Override public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		Message message = (Message)o;

		// Only messageKey is compared; body, group and every other field are ignored.
		if (messageKey != message.messageKey)
		{
			return false;
		}

		return true;
	}

	@Override public int hashCode()
	{
		// Returns the key itself, matching equals, so messages with equal keys always hash alike.
		return messageKey;
	}

	public boolean isAnswering()
	{
		return isAnswering;
	}

	public void setAnswering(boolean answering)
	{
		isAnswering = answering;
	}

	public String getSendButtonText()
	{
		return sendButtonText;
	}

	public String getSendButtonHeader()
	{
		return sendButtonHeader;
	}
}
