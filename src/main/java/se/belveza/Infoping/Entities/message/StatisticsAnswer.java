/*
 * Holds one read-only row of answer statistics parsed from JSON with the shared RandomHelper Gson:
 * a text label with its count, an int pr, and several display strings. No setters exist, so values
 * change only by parsing again.
 */
package se.belveza.Infoping.Entities.message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

import se.belveza.Infoping.Helpers.RandomHelper;

public class StatisticsAnswer implements Serializable
{
	@Expose private String text;
	/**
	 * Ints left out of the JSON read as 0, Strings as null.
	 */
	@Expose private int count;
	@Expose private String unit;
	@Expose private int pr;
	@Expose private String color;
	@Expose private String result;
	@Expose private String value;


	public static StatisticsAnswer parse(JsonObject jsonObject)
	{
		Gson gson = RandomHelper.getGson();
		return gson.fromJson(jsonObject, StatisticsAnswer.class);
	}

	public String getText()
	{
		return text;
	}

	public int getCount()
	{
		return count;
	}

	public String getUnit()
	{
		return unit;
	}

	public int getPr()
	{
		return pr;
	}

	public String getColor()
	{
		return color;
	}

	public String getResult()
	{
		return result;
	}

	public String getValue()
	{
		return value;
	}

}
