/*
 * Represents one question in a message: its text, layout, selectable response, the user's own
 * answer, attachments and yes-first entries, with uid read from the JSON key id. parse uses the
 * plain RandomHelper Gson, so unlike Message.parse it registers no MessageAnswer adapter. Bitmaps
 * for upload sit in a transient list that Java serialization skips.
 */
package se.belveza.Infoping.Entities.message;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import se.belveza.Infoping.Entities.Attachment;
import se.belveza.Infoping.Entities.YesFirstItem;
import se.belveza.Infoping.Helpers.RandomHelper;

public class Question implements Serializable
{
	@Expose private String body;
	@Expose private String headerText;
	@Expose @SerializedName("id") private int uid;
	@Expose private MessageAnswer myAnswer = new MessageAnswer();
	@Expose private MessageLayout layout = new MessageLayout();
	@Expose private MessageResponse response = new MessageResponse();
	@Expose private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	@Expose private YesFirstItem[] answeredFirst;
	/**
	 * Java deserialization does not run field initializers for this class, so after a round trip
	 * this field is null; getUploadAttachments recreates it.
	 */
	private transient ArrayList<Bitmap> uploadAttachments = new ArrayList<Bitmap>();

	public static Question parse(JsonObject jsonObject)
	{
		Gson gson = RandomHelper.getGson();
		return gson.fromJson(jsonObject, Question.class);
	}


	public MessageLayout getLayout()
	{
		return layout;
	}

	public void setLayout(MessageLayout layout)
	{
		this.layout = layout;
	}

	public MessageResponse getResponse()
	{
		return response;
	}

	public int getUid()
	{
		return uid;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public String getHeaderText()
	{
		return headerText;
	}

	public void setMyAnswer(MessageAnswer myAnswer)
	{
		this.myAnswer = myAnswer;
	}

	public ArrayList<Attachment> getAttachments()
	{
		return attachments;
	}

	public MessageAnswer getMyAnswer()
	{
		// A JSON null for myAnswer, or setMyAnswer(null), leaves the field null; a fresh
		// MessageAnswer is created then, which reports not answered.
		if (myAnswer == null)
		{
			myAnswer = new MessageAnswer();
		}

		return myAnswer;
	}

	public boolean isAnswered()
	{
		return getMyAnswer().isAnswered();
	}

	public ArrayList<Bitmap> getUploadAttachments()
	{
		if (uploadAttachments == null)
		{
			uploadAttachments = new ArrayList<Bitmap>();
		}

		return uploadAttachments;
	}

	public YesFirstItem[] getAnsweredFirst()
	{
		return answeredFirst;
	}
}
