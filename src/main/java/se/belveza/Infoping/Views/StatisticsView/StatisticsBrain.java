/*
 * Builds the row and header views that the statistics expandable list shows, and sends two JSON
 * requests for statistic user data. Each generate method inflates its own layout with no parent,
 * fills it from a StatisticListItemModel or from summary numbers such as average, median and sum,
 * and returns it. Localized labels come from LanguageStringSQLManager, using the language code
 * stored under "selectedLanguage" in the "prefs" SharedPreferences, with "en" when none is saved.
 * The two request methods post a body wrapped in a "Q" object holding the session token and hand
 * Ion's exception and result to an OnDidReceiveStatUsersListener.
 */
package se.belveza.Infoping.Views.StatisticsView;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import se.belveza.Infoping.Entities.StatisticListItemModel;
import se.belveza.Infoping.GeneralAdapters.MessageAttachmentPagerAdapter;
import se.belveza.Infoping.Helpers.PacPie.Pacpie;
import se.belveza.Infoping.Helpers.PacPie.PacpieSlice;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;

public class StatisticsBrain
{
	
	/**
	 * Used for preferences, language lookups, the token and Ion requests. It stays null after the
	 * no-argument constructor, so generateBigMathNumberView, generateYesFirstHeaderView and both
	 * request methods need the Context constructor; the other generate methods take their Context
	 * as a parameter or need none.
	 */
	private Context context;
	
	public StatisticsBrain()
	{
		
	}
	
	public StatisticsBrain(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Uses the same layout as generateDateStatisticsItemView so its columns line up, but fills the
	 * count columns with localized yes, (yes) and no labels. It reads preferences from the Context
	 * parameter, not from the field.
	 */
	public View generateDateStatisticsColumnIndicatorView(LayoutInflater inflater, Context context)
	{
		View contentView = inflater.inflate(R.layout.list_item_statistic_detail_row_date, null);
		
		LinearLayout container = (LinearLayout) contentView.findViewById(R.id.list_item_statistic_detail_row_date_container);
		TextView text = (TextView) contentView.findViewById(R.id.list_item_statistic_detail_row_date_text);
		TextView yesText = (TextView) contentView.findViewById(R.id.list_item_statistic_detail_row_date_yes_text);
		TextView mkayText = (TextView) contentView.findViewById(R.id.list_item_statistic_detail_row_date_mkay_text);
		TextView noText = (TextView) contentView.findViewById(R.id.list_item_statistic_detail_row_date_no_text);
		ImageView chevron = (ImageView) contentView.findViewById(R.id.list_item_statistic_detail_row_date_chevron);
		
		// Resource id 0 removes any background, so the header stays plain while item rows get
		// their date colour.
		container.setBackgroundResource(0);
		
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		LanguageStringSQLManager languageManager = new LanguageStringSQLManager(context, prefs.getString("selectedLanguage", "en"));
		
		// The text column is left blank and the chevron made INVISIBLE, not GONE, so the header
		// keeps the same widths as the item rows beneath it.
		text.setText("");
		yesText.setText(languageManager.getLanguageString("_stats", "yes_no_yes").getSelectedString());
		mkayText.setText(languageManager.getLanguageString("v3_stats", "lbl_(yes)").getSelectedString());
		noText.setText(languageManager.getLanguageString("_stats", "yes_no_no").getSelectedString());
		chevron.setVisibility(View.INVISIBLE);
		
		return contentView;
	}
	
	public View generateDateStatisticsItemView(LayoutInflater inflater, StatisticListItemModel item)
	{
		View contentView = inflater.inflate(R.layout.list_item_statistic_detail_row_date, null);
		
		LinearLayout container = (LinearLayout) contentView.findViewById(R.id.list_item_statistic_detail_row_date_container);
		TextView text = (TextView) contentView.findViewById(R.id.list_item_statistic_detail_row_date_text);
		TextView yesText = (TextView) contentView.findViewById(R.id.list_item_statistic_detail_row_date_yes_text);
		TextView mkayText = (TextView) contentView.findViewById(R.id.list_item_statistic_detail_row_date_mkay_text);
		TextView noText = (TextView) contentView.findViewById(R.id.list_item_statistic_detail_row_date_no_text);
		ImageView chevron = (ImageView) contentView.findViewById(R.id.list_item_statistic_detail_row_date_chevron);
		
		// The stored colour is expected as hex digits without the leading '#'; Color.parseColor
		// throws IllegalArgumentException when the joined string is not a valid colour.
		container.setBackgroundColor(Color.parseColor("#" + item.getDateColor()));
		text.setText(item.getText());
		yesText.setText(Integer.toString(item.getDateYesCount()));
		mkayText.setText(Integer.toString(item.getDateMkayCount()));
		noText.setText(Integer.toString(item.getDateNoCount()));
		
		// The chevron shows only when at least one of the three counts is non-zero: counts 0/0/0
		// hide it, 0/1/0 show it. INVISIBLE keeps the row layout the same in both cases.
		if(item.getDateYesCount() == 0 && item.getDateMkayCount() == 0 && item.getDateNoCount() == 0)
		{
			chevron.setVisibility(View.INVISIBLE);
		}
		else
		{
			chevron.setVisibility(View.VISIBLE);
		}
		
		return contentView;
	}
	
	public View generateBigSmileyView(LayoutInflater inflater, float averageAnswer)
	{
		View contentView = inflater.inflate(R.layout.list_item_statistic_smiley, null);
		
		ImageView image = (ImageView) contentView.findViewById(R.id.list_item_statistic_smiley_image);
		
		// Math.round on a float rounds half up, so 1.4 maps to smiley1, 2.5 to smiley3 and 3.6 to
		// smiley4. Values rounding to 1 or less, or to 4 or more, fall into the end images.
		if(Math.round(averageAnswer) <= 1)
		{
			image.setImageResource(R.drawable.smiley1_big);
		}
		else if(Math.round(averageAnswer) == 2)
		{
			image.setImageResource(R.drawable.smiley2_big);
		}
		else if(Math.round(averageAnswer) == 3)
		{
			image.setImageResource(R.drawable.smiley3_big);
		}
		else if(Math.round(averageAnswer) >= 4)
		{
			image.setImageResource(R.drawable.smiley4_big);
		}
		
		return contentView;
	}
	
	public View generateBigNumberView(LayoutInflater inflater, float averageAnswer)
	{
		View contentView = inflater.inflate(R.layout.list_item_statistic_big_number, null);
		
		TextView averageAnswerText = (TextView) contentView.findViewById(R.id.list_item_statistic_big_number_text);
		
		// Float.toString prints the raw value without rounding, for example 3.0 or 3.6666667.
		averageAnswerText.setText(Float.toString(averageAnswer));
		
		return contentView;
	}
	
	public View generateBigMathNumberView(LayoutInflater inflater, float averageAnswer, float medianAnswer, float sumAnswers)
	{
		View contentView = inflater.inflate(R.layout.list_item_statistic_big_math_number, null);
		
		TextView averageAnswerText = (TextView) contentView.findViewById(R.id.list_item_statistic_big_math_number_average_text);
		TextView medianAnswerText = (TextView) contentView.findViewById(R.id.list_item_statistic_big_math_number_median_text);
		TextView sumAnswersText = (TextView) contentView.findViewById(R.id.list_item_statistic_big_math_number_sum_text);
		
		TextView averageAnswerNumber = (TextView) contentView.findViewById(R.id.list_item_statistic_big_math_number_average_number);
		TextView medianAnswerNumber = (TextView) contentView.findViewById(R.id.list_item_statistic_big_math_number_median_number);
		TextView sumAnswersNumber = (TextView) contentView.findViewById(R.id.list_item_statistic_big_math_number_sum_number);
		
		// Reads the context field here, unlike the date header method, which is handed its
		// Context.
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		LanguageStringSQLManager languageManager = new LanguageStringSQLManager(context, prefs.getString("selectedLanguage", "en"));
		
		averageAnswerText.setText(languageManager.getLanguageString("stat", "average").getSelectedString());
		medianAnswerText.setText(languageManager.getLanguageString("stat", "median").getSelectedString());
		sumAnswersText.setText(languageManager.getLanguageString("stat", "sum").getSelectedString());
		
		averageAnswerNumber.setText(Float.toString(averageAnswer));
		medianAnswerNumber.setText(Float.toString(medianAnswer));
		sumAnswersNumber.setText(Float.toString(sumAnswers));
		
		return contentView;
	}
	
	public View generateYesFirstHeaderView(LayoutInflater inflater, ArrayList<String> yesFirstUsers)
	{
		View contentView = inflater.inflate(R.layout.list_item_statistic_yes_first, null);
		
		TextView text = (TextView) contentView.findViewById(R.id.list_item_statistic_yes_first_text);
		
		// Each name ends with a newline, so the localized text starts on a line after the last
		// name. With an empty list only the localized text is shown.
		String textString = "";
		for(String name : yesFirstUsers)
			textString += name + "\n";
		
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		LanguageStringSQLManager languageManager = new LanguageStringSQLManager(context, prefs.getString("selectedLanguage", "en"));
		
		textString += languageManager.getLanguageString("v3_stats", "lbl_firsttxt").getSelectedString();
		
		text.setText(textString);
		
		return contentView;
	}
	
	public View generatePieChartView(LayoutInflater inflater, List<StatisticListItemModel> statItems, Boolean hasNotAnswered)
	{
		View contentView = inflater.inflate(R.layout.list_item_statistic_pie_chart, null);
		
		//Getting UI elements
		Pacpie diagram = (Pacpie) contentView.findViewById(R.id.list_item_statistic_pie_chart_diagram);
		
		//Setting up the pie chart
		List<PacpieSlice> pieSlices = new ArrayList<PacpieSlice>();
		//The last item is left out when not-answered is not shown in the pie
		int adjustedSize = 0;
		if(!hasNotAnswered)
			adjustedSize++;
		// With hasNotAnswered false the loop stops one short and the last item gets no slice. For
		// example, 4 items give i from 0 to 2. With no items and false, the bound is -1 and the
		// loop does nothing.
		for(int i = 0; i < statItems.size() - adjustedSize; i++)
		{
			StatisticListItemModel statItem = statItems.get(i);
			
			// Items at zero percent get no slice, and a slice's size is the item's percentage, not
			// its raw amount.
			if(statItem.getPercentage() != 0)
			{
				PacpieSlice pieSlice = new PacpieSlice();
				
				pieSlice.count = statItem.getPercentage();
				
				// An empty stat colour falls back to a fixed default colour; otherwise the value
				// is hex digits to which '#' is prepended.
				if(statItem.getStatColor().isEmpty())
					pieSlice.color = Color.parseColor("#5BC890");
				else
					pieSlice.color = Color.parseColor("#" + statItem.getStatColor());
				
				pieSlices.add(pieSlice);
			}
		}
		// Reached when every item is at zero percent or none were looped over. Count 100 fills the
		// whole circle on the same percentage scale as the slices above.
		if(pieSlices.size() == 0) //Show an empty chart.
		{
			PacpieSlice pieSlice = new PacpieSlice();
			
			pieSlice.count = 100;
			pieSlice.color = Color.parseColor("#D8D8D8");
			
			pieSlices.add(pieSlice);
		}
		diagram.setValues(pieSlices);
		
		return contentView;
	}
	
	public View generateStarStatisticsItemView(LayoutInflater inflater, StatisticListItemModel item)
	{
		View contentView = inflater.inflate(R.layout.list_item_statistic_detail_row_stars, null);
		
		//Get UI elements
		ImageView star1 = (ImageView) contentView.findViewById(R.id.list_item_statistics_detail_row_star_star1);
		ImageView star2 = (ImageView) contentView.findViewById(R.id.list_item_statistics_detail_row_star_star2);
		ImageView star3 = (ImageView) contentView.findViewById(R.id.list_item_statistics_detail_row_star_star3);
		ImageView star4 = (ImageView) contentView.findViewById(R.id.list_item_statistics_detail_row_star_star4);
		ImageView star5 = (ImageView) contentView.findViewById(R.id.list_item_statistics_detail_row_star_star5);
		
		TextView amountText = (TextView) contentView.findViewById(R.id.list_item_statistic_detail_row_star_amount_text);
		ImageView chevron = (ImageView) contentView.findViewById(R.id.list_item_statistic_detail_row_star_chevron);
		
		//Setting up UI elements
		if(item.getText().equals("1"))
		{
			star1.setImageResource(R.drawable.star_active);
			star2.setImageResource(R.drawable.star_notactive);
			star3.setImageResource(R.drawable.star_notactive);
			star4.setImageResource(R.drawable.star_notactive);
			star5.setImageResource(R.drawable.star_notactive);
		}
		else if(item.getText().equals("2"))
		{
			star1.setImageResource(R.drawable.star_active);
			star2.setImageResource(R.drawable.star_active);
			star3.setImageResource(R.drawable.star_notactive);
			star4.setImageResource(R.drawable.star_notactive);
			star5.setImageResource(R.drawable.star_notactive);
		}
		else if(item.getText().equals("3"))
		{
			star1.setImageResource(R.drawable.star_active);
			star2.setImageResource(R.drawable.star_active);
			star3.setImageResource(R.drawable.star_active);
			star4.setImageResource(R.drawable.star_notactive);
			star5.setImageResource(R.drawable.star_notactive);
		}
		else if(item.getText().equals("4"))
		{
			star1.setImageResource(R.drawable.star_active);
			star2.setImageResource(R.drawable.star_active);
			star3.setImageResource(R.drawable.star_active);
			star4.setImageResource(R.drawable.star_active);
			star5.setImageResource(R.drawable.star_notactive);
		}
		else if(item.getText().equals("5"))
		{
			star1.setImageResource(R.drawable.star_active);
			star2.setImageResource(R.drawable.star_active);
			star3.setImageResource(R.drawable.star_active);
			star4.setImageResource(R.drawable.star_active);
			star5.setImageResource(R.drawable.star_active);
		}
		
		// %s prints each value's string form plus a literal percent sign, so an amount of 3 and a
		// percentage of 25 show as "3 (25%)".
		amountText.setText(String.format("%s (%s%%)", item.getAmount(), item.getPercentage()));
		// The chevron is visible only for a positive amount.
		if(item.getAmount() > 0)
			chevron.setVisibility(View.VISIBLE);
		else
			chevron.setVisibility(View.INVISIBLE);
		
		return contentView;
	}
	
	public View generateGeneralStatisticsItemView(LayoutInflater inflater, StatisticListItemModel item, String statisticsType, Boolean hasNotAnswered, int listPosition, int childPosition, int childCount)
	{
		View contentView = inflater.inflate(R.layout.list_item_statistic_detail_row, null);
		
		//Get UI elements
		TextView dot = (TextView) contentView.findViewById(R.id.list_item_statistic_detail_row_dot);
		TextView text = (TextView) contentView.findViewById(R.id.list_item_statistic_detail_row_text);
		TextView amountText = (TextView) contentView.findViewById(R.id.list_item_statistic_detail_row_amount_text);
		ImageView chevron = (ImageView) contentView.findViewById(R.id.list_item_statistic_detail_row_chevron);
		
		//Setting up UI elements
		if((hasNotAnswered != true && childPosition == (childCount - 1)) || (statisticsType.equals("happy") && listPosition == 0) || (statisticsType.equals("star") && listPosition == 0) || (item.getStatColor().isEmpty()))
		{
			dot.setVisibility(View.GONE);
		}
		else
		{
			dot.setVisibility(View.VISIBLE);
			if(item.getStatColor().isEmpty())
				dot.setTextColor(Color.parseColor("#5BC890"));
			else
				dot.setTextColor(Color.parseColor("#" + item.getStatColor()));
		}
		
		text.setText(item.getText());
		amountText.setText(String.format("%s (%s%%)", item.getAmount(), item.getPercentage()));
		if(item.getAmount() > 0)
			chevron.setVisibility(View.VISIBLE);
		else
			chevron.setVisibility(View.INVISIBLE);
		
		return contentView;
	}
	
	public View generateCommentItemView(LayoutInflater inflater, Context context, StatisticListItemModel commentItem)
	{
		View contentView = inflater.inflate(R.layout.list_item_comment, null);
		
		//Get UI elements
		TextView commentText = (TextView) contentView.findViewById(R.id.list_item_comment_text);
		ViewPager viewPager = (ViewPager) contentView.findViewById(R.id.list_item_comment_attachment_viewpager);
		
		//Insert text and contents
		commentText.setText(!TextUtils.isEmpty(commentItem.getComment().getBody())?commentItem.getComment().getBody():
				" ");
		
		if(commentItem.getComment().getAttachments().size() > 0)
		{
			viewPager.setVisibility(View.VISIBLE);
			
			// Reuses the pager's adapter when one is already set, appending these attachments and
			// notifying it. Otherwise it creates a new adapter, and the cast requires context to
			// be an Activity, or a ClassCastException is thrown.
			MessageAttachmentPagerAdapter adapter = (MessageAttachmentPagerAdapter) viewPager.getAdapter();
			if(adapter == null)
				viewPager.setAdapter(new MessageAttachmentPagerAdapter((Activity) context, commentItem.getComment().getAttachments(), null));
			else
			{
				adapter.addAttachments(commentItem.getComment().getAttachments(), null);
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			// Clearing the adapter as well as hiding the pager leaves no attachment pages behind
			// for a comment that has none.
			viewPager.setVisibility(View.GONE);
			viewPager.setAdapter(null);
		}
		
		return contentView;
	}
	
	/**
	 * Requests one page of users for a message statistic from the members_feed endpoint, with the
	 * page size fixed at 20.
	 */
	@Deprecated
	public void getUsersForStatistic(final int messageKey, String statName, Boolean isAnswer, int pageNum, final OnDidReceiveStatUsersListener listener)
	{
		//Setting up JSON object
		JsonObject json = new JsonObject();
		JsonObject qJson = new JsonObject();
		qJson.addProperty("token", InfoPingApplication.getToken_2(context));
		JsonObject statObject = new JsonObject();
		statObject.addProperty("message_key", messageKey);
		// isAnswer decides whether statName is sent under answer_value or under user_list inside
		// msg_stat.
		if(isAnswer)
		{
			statObject.addProperty("answer_value", statName);
		}
		else
		{
			statObject.addProperty("user_list", statName);
		}
		qJson.add("msg_stat", statObject);
		// rowsPerPage is sent as the string "20" while pageNum is sent as a number. The final body
		// is {"Q":{token, msg_stat, rowsPerPage, pageNum}}.
		qJson.addProperty("rowsPerPage", "20");
		qJson.addProperty("pageNum", pageNum);
		json.add("Q", qJson);
		
		Ion.with(context)
			.load(RandomHelper.newApiBaseURL + "members_feed")
			.setJsonObjectBody(json)
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>()
				{
					@Override
					public void onCompleted(Exception e, JsonObject result)
					{
						// The exception and result are passed on unchanged. Ion supplies a
						// non-null exception on failure, so the listener should check e before
						// reading the result.
						listener.didReceiveUsers(e, result);
					}
				});
	}
	
	/**
	 * Posts {"Q":{token, user_phone_number}} to the user_get endpoint and reports through
	 * didReceiveCommentUser, not didReceiveUsers.
	 */
	public void getCommentUser(String userPhoneNumber, final OnDidReceiveStatUsersListener listener)
	{
		//Forming json object
		JsonObject json = new JsonObject();
		JsonObject qJson = new JsonObject();
		
		qJson.addProperty("token", InfoPingApplication.getToken_2(context));
		qJson.addProperty("user_phone_number", userPhoneNumber);
		
		json.add("Q", qJson);
		
		Ion.with(context)
			.load(RandomHelper.newApiBaseURL + "user_get")
			.setJsonObjectBody(json)
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>()
				{
					
					@Override
					public void onCompleted(Exception e, JsonObject resqJsonObject)
					{
						listener.didReceiveCommentUser(e, resqJsonObject);
					}
				});
	}
	
	/**
	 * One listener type serves both request methods. Each method calls only its own callback, so
	 * an implementer receives nothing through the other.
	 */
	public interface OnDidReceiveStatUsersListener
	{
		public void didReceiveCommentUser(Exception e, JsonObject resqJsonObject);
		public void didReceiveUsers(Exception e, JsonObject result);
	}
}
