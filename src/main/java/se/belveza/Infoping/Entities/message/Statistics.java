/*
 * Groups a message's statistics: per-answer rows, a comment summary and a bottom line, each
 * optional. parse builds a fresh Gson from RandomHelper's builder with no extra adapters.
 */
package se.belveza.Infoping.Entities.message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

import se.belveza.Infoping.Helpers.RandomHelper;

public class Statistics implements Serializable
{
	@Expose private StatisticsAnswer[] answers;
	@Expose private StatisticsComment comment;
	@Expose private StatisticsBottomLine bottomLine;

	public static Statistics parse(JsonObject jsonObject)
	{
		Gson gson = getGson();
		return gson.fromJson(jsonObject, Statistics.class);
	}

	public static Gson getGson()
	{
		return RandomHelper.getGsonBuilder().create();
	}

	public StatisticsAnswer[] getAnswers()
	{
		return answers;
	}

	public StatisticsComment getComment()
	{
		return comment;
	}

	public StatisticsBottomLine getBottomLine()
	{
		return bottomLine;
	}

	public boolean hasQuickStatistics()
	{
		// True if any one of the three parts arrived; a Statistics parsed from {} returns false.
		return bottomLine != null || answers != null || comment != null;
	}

}
