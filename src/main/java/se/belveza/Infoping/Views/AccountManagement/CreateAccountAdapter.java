/*
 * Backs the create-account pager with three fixed pages built from one layout: the group name, the
 * email and the logo. Each page's edit field writes straight into a single TopGroup through a
 * TextWatcher, and validate checks that object for the page being left. Instantiated page views
 * are kept by position in a TagHolder set as the pager's tag, which lets the activity redraw the
 * logo page through setUpView once an image is ready. The constructor attaches the adapter to the
 * pager, so creating the adapter is the only setup needed.
 */
package se.belveza.Infoping.Views.AccountManagement;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import se.belveza.Infoping.Entities.TopGroup;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

public class CreateAccountAdapter extends PagerAdapter
{
	/**
	 * Also sizes TagHolder.views, so page positions run from 0 to 2.
	 */
	private static final int PAGE_COUNT = 3;

	private TopGroup account;
	private Activity activity;
	private ViewPager pager;
	private LanguageStringSQLManager languageStringSQLManager;
	
	public CreateAccountAdapter(Activity activity, @NonNull ViewPager pager)
	{
		this.activity = activity;
		account = new TopGroup();
		
		this.pager = pager;
		// The tag is set before setAdapter because instantiateItem reads and fills it.
		this.pager.setTag(new TagHolder());
		languageStringSQLManager = new LanguageStringSQLManager(activity);
		pager.setAdapter(this);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View view = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_create_account_page, container, false);
		setUpView(view, position);

		//Save view
		TagHolder tagHolder = (TagHolder) pager.getTag();
		// A recreated page replaces the earlier view at the same index.
		tagHolder.views[position] = view;
		pager.setTag(tagHolder);

		container.addView(view);
		return view;
	}

	public void setUpView(View view, int position)
	{
		TextView header = (TextView) view.findViewById(R.id.header_name);
		EditText edit = (EditText) view.findViewById(R.id.edit);
		View imageWrapper = view.findViewById(R.id.image_wrapper);
		ImageView logo = (ImageView) imageWrapper.findViewById(R.id.image);

		//Set listener to allow next when click on keyboard done button
		edit.setOnEditorActionListener((v, actionId, event) -> {
			// && binds tighter than ||, so this fires for a null event (an editor action such as
			// Done) or for an Enter key-down; an Enter key-up returns false.
			if (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
			{
				RandomHelper.hideSoftKeyboard(edit);
				((CreateAccountActivity) activity).nextButtonPressed(null);
				return true;
			} else
			{
				return false;
			}
		});

		switch (position)
		{
			case 0:
				imageWrapper.setVisibility(View.GONE);
				edit.setVisibility(View.VISIBLE);

				header.setText(languageStringSQLManager.getLanguageString("v3_create_account", "account_name").getSelectedString());
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				edit.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

				edit.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after){ }

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count){ }

					@Override
					public void afterTextChanged(Editable s)
					{
						// The name is stored on every edit, so validate always sees the current
						// text.
						account.setName(s.toString());
					}
				});
				break;
			case 1:
				imageWrapper.setVisibility(View.GONE);
				edit.setVisibility(View.VISIBLE);

				header.setText(languageStringSQLManager.getLanguageString("v3_create_account", "email").getSelectedString());

				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				edit.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

				// The email field likewise keeps the account's email current.
				edit.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after){ }

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count){ }

					@Override
					public void afterTextChanged(Editable s)
					{
						account.setEmail(s.toString());
					}
				});
				break;
			case 2:
				imageWrapper.setVisibility(View.VISIBLE);
				edit.setVisibility(View.GONE);

				header.setText(languageStringSQLManager.getLanguageString("v3_create_account", "logo").getSelectedString());
				
				// The picked image comes back through CreateAccountActivity.onActivityResult,
				// which calls setUpView again for page 2.
				imageWrapper.setOnClickListener(view1 -> DialogUtils.showGetImageDialog(activity, null));

				//Only update image if we have an image
				if (account.getLogoUpload() != null)
				{
					logo.setImageBitmap(account.getLogoUpload());
				}
				break;
		}
	}

	boolean validate(int position)
	{
		boolean validated = true;
		switch (position)
		{
			case 0: //Name validation
				// An empty or null name fails and shows the error_no_name dialog.
				validated = !TextUtils.isEmpty(account.getName());
				if (!validated)
				{
					DialogUtils.showErrorDialog(activity, "v3_create_account", "error_no_name");
				}
				break;
			case 1: //Email validation
				// Fails for an empty address or one Patterns.EMAIL_ADDRESS rejects, such as text
				// with no @ sign.
				if (TextUtils.isEmpty(account.getEmail()) || !Patterns.EMAIL_ADDRESS.matcher(account.getEmail()).matches())
				{
					validated = false;
				}

				if (!validated)
				{
					DialogUtils.showErrorDialog(activity, "v3_create_account", "error_no_email");
				}
				break;
			// The logo page is optional, so any other position passes.
			default: break;
		}

		return validated;
	}

	//Holds the instantiated page views so they can be updated later
	public class TagHolder
	{
		/**
		 * One slot per page, filled by instantiateItem; a slot stays null until that page is
		 * created.
		 */
		public View[] views = new View[PAGE_COUNT];
	}

	public TopGroup getAccount()
	{
		// The same instance the watchers write to, read by the activity when submitting and when
		// storing the logo.
		return account;
	}

	//Standard implementation for Pageradapter
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public int getCount()
	{
		return PAGE_COUNT;
	}

	/**
	 * Recreating a page runs instantiateItem again, which rebuilds the page and its TagHolder
	 * slot.
	 */
	@Override
	public int getItemPosition(Object object)
	{
		//Always recreate pages when the data set changes
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the page view itself as its key.
		return view == object;
	}
}
