/*
 * Feeds a ViewPager whose pages each show two items. The items are attachments, or plain image
 * URLs when there are no attachments. Page p shows items 2p and 2p+1, so the page count is half
 * the item count rounded up. Images are loaded as thumbnails, other files show a type icon and
 * file name, and tapping opens the file through FileUtils. clear and addAttachments change the
 * data without notifying, and getItemPosition returning POSITION_NONE makes every page rebuild on
 * the next notifyDataSetChanged.
 */
package se.belveza.Infoping.GeneralAdapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.Attachment;
import se.belveza.Infoping.Helpers.FileUtils;
import se.belveza.Infoping.R;

public class MessageAttachmentPagerAdapter extends PagerAdapter
{
	Activity activity;

	/**
	 * Both lists start empty and are filled only through addAttachments, so a null argument there
	 * leaves its list empty.
	 */
	ArrayList<String> imageUrls = new ArrayList<>();
	ArrayList<Attachment> attachments = new ArrayList<>();


	public MessageAttachmentPagerAdapter( Activity activity, ArrayList<Attachment> attachments, ArrayList<String> imageUrls )
	{
		this.activity = activity;
		addAttachments( attachments, imageUrls );
	}

	@Override
	public Object instantiateItem( ViewGroup container, int position )
	{
		View pagerLayout = activity.getLayoutInflater().inflate( R.layout.fragment_message_attachment_viewpager, container, false );

		ImageView[] images = {
				pagerLayout.findViewById( R.id.message_attachment_fragment_image_one ),
				pagerLayout.findViewById( R.id.message_attachment_fragment_image_two )
		};

		ImageView[] icons = {
				pagerLayout.findViewById( R.id.imageView ),
				pagerLayout.findViewById( R.id.imageView2 )
		};

		View[] files = {
				pagerLayout.findViewById( R.id.message_attachment_fragment_file_one ),
				pagerLayout.findViewById( R.id.message_attachment_fragment_file_two )
		};

		TextView[] filenames = {
				pagerLayout.findViewById( R.id.message_attachment_fragment_file_one_filename ),
				pagerLayout.findViewById( R.id.message_attachment_fragment_file_two_filename )
		};

		// Both file rows start hidden. Only slots that get a non-image attachment show theirs, so
		// a last page with one item keeps its second file row hidden.
		files[0].setVisibility( View.GONE );
		files[1].setVisibility( View.GONE );

		if(attachments.size() > 0) {
			// Page p starts at item 2p. With 5 attachments, page 2 draws item 4, then stops at the
			// bounds check before a second item.
			int objectIndexToDraw = position * 2;
			for (int imageViewIndex = 0; imageViewIndex < 2; imageViewIndex++, objectIndexToDraw++) {
				if (objectIndexToDraw >= attachments.size()) break;

				String attachmentUrl = attachments.get(objectIndexToDraw).getAttachmentUrl();
				String attachmentName = attachments.get(objectIndexToDraw).getFileName();
				// May be null for an unsupported name; the icon choice below handles that case.
				String fileType = FileUtils.isSupportedFileType(attachmentName);

				final int instanceIndex = imageViewIndex;

				// The thumbnail and the icon both open the same file, and a false return from
				// openFileWithType shows a toast.
				images[instanceIndex].setOnClickListener(view -> {
					if (!FileUtils.openFileWithType(activity, fileType, attachmentUrl, attachmentName)) {
						Toast.makeText(activity, "File could not be opened", Toast.LENGTH_SHORT).show();
					}
				});

				icons[instanceIndex].setOnClickListener(view -> {
					if (!FileUtils.openFileWithType(activity, fileType, attachmentUrl, attachmentName)) {
						Toast.makeText(activity, "File could not be opened", Toast.LENGTH_SHORT).show();
					}
				});

				if (FileUtils.isImageType(fileType)) {
					Picasso.with(activity).load(attachments.get(objectIndexToDraw).getAttachmentUrl()).resize(250, 250).centerInside().into(images[imageViewIndex]);
					files[instanceIndex].setVisibility(View.GONE);
					images[instanceIndex].setVisibility(View.VISIBLE);
				} else {
					if (fileType != null) {
						// Pick the drawable matching the file type, falling back to a generic document icon
						int iconResource = activity.getResources().getIdentifier("ic_file_" + fileType, "drawable", activity.getPackageName());
						if (iconResource != 0) {
							icons[instanceIndex].setImageResource(iconResource);
						} else {
							icons[instanceIndex].setImageResource(R.drawable.ic_file_document);
						}
					} else {
						icons[instanceIndex].setImageResource(R.drawable.ic_file_document);
					}
					filenames[instanceIndex].setText(attachments.get(objectIndexToDraw).getFileName());
					files[instanceIndex].setVisibility(View.VISIBLE);
					images[instanceIndex].setVisibility(View.GONE);
				}
			}
		} else {
			// Without attachments only image URLs are shown. They are opened as jpg, with the URL
			// also serving as the file name.
			Picasso.with(activity).load( imageUrls.get(position * 2) ).resize( 250, 250).centerInside().into( images[0] );
			images[0].setOnClickListener( (View v) -> FileUtils.openFileWithType(activity, "jpg", imageUrls.get(position * 2), imageUrls.get(position * 2) ) );

			// The second slot is filled only when one more URL is left: with 3 URLs, page 1 shows
			// just item 2.
			if ((position*2) + 1 < imageUrls.size())
			{
				Picasso.with(activity).load( imageUrls.get((position*2)+1) ).resize( 250, 250).centerInside().into( images[1] );
				images[1].setOnClickListener( (View v) -> FileUtils.openFileWithType(activity, "jpg",imageUrls.get((position*2)+1), imageUrls.get((position*2)+1) ) );

			}
		}
		container.addView(pagerLayout);
		return pagerLayout;
	}

	public void clear() {
		if (this.attachments != null) {
			this.attachments.clear();
		}
		if (this.imageUrls != null) {
			this.imageUrls.clear();
		}
	}

	public void addAttachments(ArrayList<Attachment> attachments, ArrayList<String> imageUrls) {
		if (attachments != null) {
			this.attachments.addAll(attachments);
		}
		if (imageUrls != null) {
			this.imageUrls.addAll(imageUrls);
		}
	}

	@Override
	public int getCount()
	{
		// Attachments take priority, and imageUrls count only when there are no attachments. 5
		// items give ceil(2.5) = 3 pages.
		ArrayList<?> objects = (attachments.size() > 0) ? attachments : imageUrls;
		return (int) Math.ceil(objects.size() / 2.0f);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object returned by instantiateItem is the inflated view itself.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Treating every page as changed makes the pager destroy and re-create all pages on
		// notifyDataSetChanged, so data swapped through clear and addAttachments is redrawn.
		return POSITION_NONE;
	}

}
