/*
 * Holds the left and right texts of a statistics bottom line, parsed from JSON with the shared
 * RandomHelper Gson and read through getters only; either text is null when the JSON omits it.
 */
package se.belveza.Infoping.Entities.message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

import se.belveza.Infoping.Helpers.RandomHelper;

public class StatisticsBottomLine implements Serializable
{
	@Expose private String textLeft;
	@Expose private String textRight;


	public static StatisticsBottomLine parse(JsonObject jsonObject)
	{
		Gson gson = RandomHelper.getGson();
		return gson.fromJson(jsonObject, StatisticsBottomLine.class);
	}

	public String getTextLeft()
	{
		return textLeft;
	}

	public String getTextRight()
	{
		return textRight;
	}

}
