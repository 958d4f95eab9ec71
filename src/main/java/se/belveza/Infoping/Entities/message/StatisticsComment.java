/*
 * Holds a comment summary for statistics, a text and a count, parsed from JSON with the shared
 * RandomHelper Gson; an absent count reads as 0 and an absent text as null.
 */
package se.belveza.Infoping.Entities.message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

import se.belveza.Infoping.Helpers.RandomHelper;

public class StatisticsComment implements Serializable
{
	@Expose private String text;
	@Expose private int count;


	public static StatisticsComment parse(JsonObject jsonObject)
	{
		Gson gson = RandomHelper.getGson();
		return gson.fromJson(jsonObject, StatisticsComment.class);
	}

	public String getText()
	{
		return text;
	}

	public int getCount()
	{
		return count;
	}

}
