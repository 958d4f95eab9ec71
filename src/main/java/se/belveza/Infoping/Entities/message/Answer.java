/*
 * Holds one answer option, either a text/value pair or an integer range depending on which
 * constructor builds it, plus a selection flag; parse reads one from JSON with the shared
 * RandomHelper Gson.
 */
package se.belveza.Infoping.Entities.message;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

import se.belveza.Infoping.Helpers.RandomHelper;

public class Answer implements Serializable
{
	@Expose public String text;
	@Expose public String textFormatted;
	@Expose public String value;
	@Expose public int minValue;
	@Expose public int maxValue;
	public boolean selected;

	public static Answer parse(JsonObject jsonObject)
	{
		return RandomHelper.getGson().fromJson(jsonObject, Answer.class);
	}

	public Answer(String text, String value)
	{
		this.text = text;
		this.value = value;
	}

	public Answer(int minRange, int maxRange)
	{
		this.minValue = minRange;
		this.maxValue = maxRange;
	}


	/**
	 * Copies into the given target rather than returning a new object, overwriting all six fields,
	 * selected included.
	 */
	public void clone(Answer clone)
	{
		clone.text = this.text;
		clone.textFormatted = this.textFormatted;
		clone.value = this.value;
		clone.minValue = this.minValue;
		clone.maxValue = this.maxValue;
		clone.selected = this.selected;
	}
}
