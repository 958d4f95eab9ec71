/*
 * Holds the answers a question offers for selection, whether a comment is allowed, and a numeric
 * min/max range. parse uses a Gson whose adapter builds the Answer array element by element
 * through Answer.parse; min and max are not read from JSON and are set only through setRange.
 */
package se.belveza.Infoping.Entities.message;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.lang.reflect.Type;

import se.belveza.Infoping.Helpers.RandomHelper;

public class MessageResponse implements Serializable
{
	@Expose private Answer[] selectableAnswers;
	@Expose private int allowComment;
	private int min;
	private int max;


	public static MessageResponse parse(JsonObject object)
	{
		Gson gson = getGson();
		return gson.fromJson(object,MessageResponse.class);
	}

	public static Gson getGson()
	{
		return RandomHelper.getGsonBuilder().registerTypeAdapter(Answer[].class, new JsonDeserializer<Answer[]>()
		{
			@Override public Answer[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
			{
				// Sizes the result to the JSON array, so [] gives a zero-length array; any element
				// that is not a JSON object makes getAsJsonObject throw.
				JsonArray jsonArr = json.getAsJsonArray();
				Answer[] result = new Answer[jsonArr.size()];
				for (int i = 0; i < jsonArr.size(); i++)
				{
					result[i] = Answer.parse(jsonArr.get(i).getAsJsonObject());
				}
				return result;
			}
		}).create();
	}

	public boolean allowComment()
	{
		return allowComment == 1;
	}

	public Answer[] getSelectableAnswers()
	{
		return selectableAnswers;
	}

	public int getMax()
	{
		return max;
	}

	public int getMin()
	{
		return min;
	}

	public void setAllowComment(int allowComment)
	{
		this.allowComment = allowComment;
	}

	public void setSelectableAnswers(Answer[] selectableAnswers)
	{
		this.selectableAnswers = selectableAnswers;
	}

	public void setRange(String min, String max)
	{
		// Both strings must parse as ints, or Integer.parseInt throws NumberFormatException, null
		// included; a reversed pair is swapped, so setRange("10", "3") stores min 3 and max 10.
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
		if (this.min > this.max)
		{
			int mm = this.min;
			this.min = this.max;
			this.max = mm;
		}
	}
}
