/*
 * Describes how a question is displayed and answered: a layout Type, minimum and maximum answer
 * counts, start and end colors and texts, and counters for the yes-first style. parse fills it
 * from JSON with the shared RandomHelper Gson and no extra adapters. getType never returns null,
 * falling back to Undefined, so callers can switch on it directly; isCreator turns the int flag
 * into a boolean that is true only for 1.
 */
package se.belveza.Infoping.Entities.message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import se.belveza.Infoping.Helpers.RandomHelper;

public class MessageLayout implements Serializable
{
	@Expose private int id;
	@Expose private String name;
	@Expose private int isCreator;
	/**
	 * Kept exactly as received; nothing here orders them, unlike MessageResponse.setRange, which
	 * swaps a reversed pair.
	 */
	@Expose private int minAnswers;
	@Expose private int maxAnswers;
	@Expose private String value;
	@Expose private String colorStart;
	@Expose private String colorEnd;
	@Expose private String textStart;
	@Expose private String textEnd;
	/**
	 * A JSON object without a type key keeps this Undefined, because Gson runs the no-argument
	 * constructor and its initializers.
	 */
	@Expose private Type type = Type.Undefined;

	@Expose private String description;
	@Expose private int yesFirstMaxCount;
	@Expose private int yesFirstCurrentCount;
	@Expose private int answersToShow;

	/**
	 * Each constant except Undefined maps a lowercase JSON string; Gson reads an unrecognized
	 * string, such as "slider", as null.
	 */
	public enum Type
	{
		@SerializedName("information") Information,
		@SerializedName("buttons_vertical") Buttons_vertical,
		@SerializedName("buttons_horizontal") Buttons_horizontal,
		@SerializedName("buttons_yes_first") Buttons_yes_first,
		@SerializedName("numbers") Numbers,
		@SerializedName("stars") Stars,
		@SerializedName("mood") Mood,
		@SerializedName("dates") Dates,
		@SerializedName("checkboxes") Checkboxes,
		@SerializedName("nps") Nps,
		Undefined
	}

	public static MessageLayout parse(JsonObject jsonObject)
	{
		Gson gson = RandomHelper.getGson();
		return gson.fromJson(jsonObject, MessageLayout.class);
	}

	public Type getType()
	{
		// Covers the null that an unknown type string or setType(null) leaves in the field, so
		// "type":"slider" reads back as Undefined.
		return (type != null ? type : Type.Undefined);
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isCreator()
	{
		return isCreator == 1;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public int getMinAnswers()
	{
		return minAnswers;
	}

	public int getMaxAnswers()
	{
		return maxAnswers;
	}

	public String getValue()
	{
		return value;
	}

	public int getAnswersToShow()
	{
		return answersToShow;
	}

	public void setMinAnswers(int minAnswers)
	{
		this.minAnswers = minAnswers;
	}

	public void setMaxAnswers(int maxAnswers)
	{
		this.maxAnswers = maxAnswers;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public void setAnswersToShow(int answersToShow)
	{
		this.answersToShow = answersToShow;
	}

	public String getDescription()
	{
		return description;
	}

	public int getYesFirstMaxCount()
	{
		return yesFirstMaxCount;
	}

	public int getYesFirstCurrentCount()
	{
		return yesFirstCurrentCount;
	}

	public String getTextStart()
	{
		return textStart;
	}

	public void setTextStart(String textStart)
	{
		this.textStart = textStart;
	}

	public String getTextEnd()
	{
		return textEnd;
	}

	public void setTextEnd(String textEnd)
	{
		this.textEnd = textEnd;
	}

	public String getColorEnd()
	{
		return colorEnd;
	}

	public void setColorEnd(String colorEnd)
	{
		this.colorEnd = colorEnd;
	}

	public String getColorStart()
	{
		return colorStart;
	}

	public void setColorStart(String colorStart)
	{
		this.colorStart = colorStart;
	}
}
