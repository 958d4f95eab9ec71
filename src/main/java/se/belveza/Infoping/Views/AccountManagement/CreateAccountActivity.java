/*
 * Runs a three-page wizard that collects a name, an email and an optional logo for a new top group
 * and returns it to the caller. Only the next and back buttons change pages. nextButtonPressed
 * asks CreateAccountAdapter to validate the current page, and on the last page it sends
 * Request.createTopGroup followed by Request.updateTopGroup. The window background colour is
 * animated from green through blue to red as the pager scrolls. A logo picked through EasyImage is
 * scaled on a background thread, stored on the adapter's account and shown by redrawing page 2.
 */
package se.belveza.Infoping.Views.AccountManagement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import se.belveza.Infoping.Entities.TopGroup;
import se.belveza.Infoping.Extensions.BackgroundDrawable;
import se.belveza.Infoping.Extensions.ViewPagerCustomDuration;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.InfopingActivity;

public class CreateAccountActivity extends InfopingActivity
{
	public static final int REQUEST_CODE = 533;

	private LanguageStringSQLManager languageStringSQLManager;
	private CreateAccountAdapter adapter;
	private ViewPagerCustomDuration pager;
	
	private ValueAnimator animator;
	private BackgroundDrawable backgroundDrawable;
	
	//Used for the animation
	private long HIGH_PRECISION_CONSTANT = 10_000_000_000L;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		
		backgroundDrawable = new BackgroundDrawable(this, R.drawable.bg_watermark);
		languageStringSQLManager = new LanguageStringSQLManager(this);
		
		initView();

		//Init animator
		animator = ValueAnimator.ofObject(new ArgbEvaluator(), ContextCompat.getColor(this, R.color.IPGreen), ContextCompat.getColor(this, R.color.IPBlue), ContextCompat.getColor(this, R.color.IPRed));
		// Each animated colour is pushed into the background drawable, and the decor view is
		// invalidated so the new colour is drawn.
		animator.addUpdateListener(valueAnimator -> {
			backgroundDrawable.setColor((int) valueAnimator.getAnimatedValue());
			getWindow().getDecorView().invalidate();
		});
		// The duration is twice the per-page step used in onPageScrolled, so page 0 maps to green
		// at the start, page 1 to blue halfway and page 2 to red at the end; the large step keeps
		// fractional scroll offsets from being lost when cast to a long play time.
		animator.setDuration(2 * HIGH_PRECISION_CONSTANT);
		
		// The decor view displays the drawable that the animator recolours.
		getWindow().getDecorView().setBackground(backgroundDrawable);
	}

	private void initView()
	{
		pager = (ViewPagerCustomDuration) findViewById(R.id.view_pager);
		if (adapter == null)
		{
			// The adapter's constructor attaches itself to the pager and puts a TagHolder in the
			// pager's tag.
			adapter = new CreateAccountAdapter(this, pager);
		}

		pager.setScrollDurationFactor(3.0);

		//Init pager
		pager.setOffscreenPageLimit(2);
		// Swiping is off so pages change only through the buttons, which run validation; with an
		// offscreen limit of 2, all three pages stay created, keeping their views in the TagHolder
		// and their typed text.
		pager.setSwipingEnabled(false);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			// Maps scroll progress onto the animator: position 0 with offset 0.5 gives 0.5 ×
			// 10,000,000,000 = 5,000,000,000 of a 20,000,000,000 duration, a quarter of the way,
			// midway between green and blue.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				//Need to go 2 pages, need to make equal parts per 2 pages
				animator.setCurrentPlayTime((long) ((position + positionOffset) * HIGH_PRECISION_CONSTANT));
			}

			@Override
			public void onPageSelected(int position) {	}

			@Override
			public void onPageScrollStateChanged(int state) { }
		});
		
		((TextView) findViewById(R.id.next)).setText(languageStringSQLManager.getLanguageString("v3_wizard", "btn_next").getSelectedString());
		((TextView) findViewById(R.id.title)).setText(languageStringSQLManager.getLanguageString("v3_create_account", "title").getSelectedString());
	}

	public void closeButtonPressed(View v)
	{
		// An empty intent with RESULT_CANCELED tells the caller no account was created.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	public void backButtonPressed(View v)
	{
		// Nothing happens on the first page.
		if (pager.getCurrentItem() == 0)
		{
			return;
		}

		if (pager.getCurrentItem() == 1)
		{
			// Leaving page 1 lands on the first page, where back has no target, so the button is
			// hidden.
			this.findViewById(R.id.back).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.next)).setText(languageStringSQLManager.getLanguageString("v3_wizard", "btn_next").getSelectedString());
		// The next label is reset because every step before the last shows next, not finished.
		pager.setCurrentItem(pager.getCurrentItem() - 1);
	}

	public void nextButtonPressed(View v)
	{
		// Also reached with a null view from the keyboard action in CreateAccountAdapter; an
		// invalid page shows its error dialog there and stays put.
		if (!adapter.validate(pager.getCurrentItem()))
		{
			return;
		}

		this.findViewById(R.id.back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.back)).setText(languageStringSQLManager.getLanguageString("v3_wizard", "btn_back").getSelectedString());

		// With 3 pages this is the move from page 1 to page 2, and the last page shows the
		// finished label.
		if (pager.getCurrentItem() == adapter.getCount() - 2)
		{
			((TextView) findViewById(R.id.next)).setText(languageStringSQLManager.getLanguageString("v3_wizard", "btn_finished").getSelectedString());
		}

		if (pager.getCurrentItem() < adapter.getCount() - 1)
		{
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		} else
		{
			// Disabled to stop repeat submissions while the requests run; it is enabled again only
			// if creation returns no response.
			v.setEnabled(false);

			//Create TopGroup, Update it (to set mailaddress and logo) and return Result
			TopGroup topGroup = adapter.getAccount();
			Request.createTopGroup(this, topGroup, (success, statusCode, response, apiErrorCode, loginErrorCode) ->
			{
				if (response != null)
				{
					// The email and logo entered in the wizard are copied onto the group returned
					// by the server, which is then sent as an update.
					response.setEmail(topGroup.getEmail());
					response.setLogoUpload(topGroup.getLogoUpload());

					Request.updateTopGroup(this, response, (updateSuccess, updateStatusCode, updateResponse, updateApiErrorCode, updateLoginErrorCode) ->
					{
						Intent returnIntent = new Intent();
						// Falls back to the created group if the update gives no response, so once
						// creation has succeeded the caller gets RESULT_OK with an account either
						// way.
						if (updateResponse != null)
						{
							returnIntent.putExtra("account", updateResponse);
						} else
						{
							returnIntent.putExtra("account", response);
						}

						this.setResult(RESULT_OK, returnIntent);
						this.finish();
					});
				} else
				{
					v.setEnabled(true);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Forwards grant results to the Grant library so requests made through PermissionsManager
		// receive them.
		PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
	}

	/**
	 * Passes the result on to EasyImage and loads the picked image as the logo.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback()
		{
			@Override
			public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type)
			{
				e.printStackTrace();
			}

			@Override
			public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type)
			{
				// Only the first picked file is used.
				new GenerateBitmapFromFile().execute(imageFiles.get(0));
			}
		});
	}

	private class GenerateBitmapFromFile extends AsyncTask<File, Integer, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(File... params)
		{
			try
			{
				// Picasso's get() loads synchronously, so it runs here off the main thread; the
				// image is centre-cropped to 500×500.
				return Picasso.with(CreateAccountActivity.this).load(params[0]).resize(500, 500).centerCrop().get();
			} catch (IOException e)
			{
				e.printStackTrace();
				// A failed load yields null, which onPostExecute ignores.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			super.onPostExecute(bitmap);

			//Update View since we now have a logo
			if (bitmap != null && pager.getTag() != null)
			{
				// The logo is stored only when page 2's view exists in the TagHolder; setUpView
				// then rebuilds that page so the stored bitmap appears.
				CreateAccountAdapter.TagHolder tagHolder = (CreateAccountAdapter.TagHolder) pager.getTag();
				if (tagHolder.views[2] != null)
				{
					adapter.getAccount().setLogoUpload(bitmap);
					adapter.setUpView(tagHolder.views[2], 2);
				}
			}
		}
	}
}
