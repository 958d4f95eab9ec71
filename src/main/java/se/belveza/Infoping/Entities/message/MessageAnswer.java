/*
 * Holds a user's answer to one question: the chosen Answer options and a Comment, plus an answered
 * flag. parse deserializes through getGson, which sends the nested comment to Comment.parse, and
 * then marks the result answered; an instance made with the constructor stays unanswered.
 */
package se.belveza.Infoping.Entities.message;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import se.belveza.Infoping.Entities.Comment;
import se.belveza.Infoping.Helpers.RandomHelper;

public class MessageAnswer implements Serializable
{
	@Expose private ArrayList<Answer> selectedAnswers = new ArrayList<Answer>();
	@Expose private Comment comment = new Comment();
	/**
	 * Set to true only in parse, after Gson has filled the object.
	 */
	private boolean answered = false;

	public MessageAnswer()
	{

	}

	public static MessageAnswer parse(JsonObject jsonObject)
	{
		Gson gson = getGson();
		MessageAnswer messageAnswer = gson.fromJson(jsonObject,MessageAnswer.class);
		// Set after deserialization whatever the content, so even an empty JSON object {} yields
		// an answer that reports isAnswered true.
		messageAnswer.answered = true;
		return messageAnswer;
	}

	public static Gson getGson()
	{
		return RandomHelper.getGsonBuilder().registerTypeAdapter(Comment.class, new JsonDeserializer<Comment>()
		{
			@Override public Comment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
			{
				return Comment.parse(json.getAsJsonObject());
			}
		}).create();
	}

	public Comment getComment()
	{
		return comment;
	}

	public ArrayList<Answer> getSelectedAnswers()
	{
		return selectedAnswers;
	}

	public boolean isAnswered()
	{
		return answered;
	}
}
