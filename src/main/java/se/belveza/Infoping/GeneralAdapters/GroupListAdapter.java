/*
 * Binds a list of Group objects to rows of a RecyclerView. When secondaryList is set, every row
 * gets a SelectableViewHolder, which hides the counters and chevron and shows an info button;
 * otherwise rows are GroupViewHolder and show unread state. Binding loads the logo and derives a
 * parent-group label from the node id. It also forwards row taps to the AdapterListener and tells
 * it when the last row is bound, so more items can be loaded. The adapter works on the list object
 * passed in, so add, addAll and clear change the caller's list too.
 */
package se.belveza.Infoping.GeneralAdapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Helpers.AdapterListener;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.GroupListFragment;
import se.belveza.Infoping.Views.StatisticsView.UsersListActivity;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder>
{

	private ArrayList<Group> mGroups;
	private GroupListFragment fragment;
	private AdapterListener<Group> mListener;
	/**
	 * Set once in the constructor; it decides the holder class for every row in
	 * onCreateViewHolder.
	 */
	private boolean secondaryList = false;

	public GroupListAdapter( ArrayList<Group> groups, GroupListFragment fragment, AdapterListener<Group> listener, boolean secondaryList )
	{
		mGroups = groups;
		this.fragment = fragment;
		mListener = listener;
		this.secondaryList = secondaryList;
	}

	@Override
	public GroupViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		if( !secondaryList ) {
			return new GroupViewHolder( LayoutInflater.from( fragment.getActivity() ).inflate( R.layout.list_item_group, parent, false ) );
		} else {
			return new SelectableViewHolder( LayoutInflater.from( fragment.getActivity() ).inflate( R.layout.list_item_group, parent, false ) );
		}
	}

	@Override
	public void onBindViewHolder( GroupViewHolder holder, int position )
	{
		Group group = mGroups.get( position );
		// Logos are fetched by URL and scaled to fit 250×250. free_group stands in while loading,
		// on error, and when the group has no logo.
		if (group.getLogo() != null && !group.getLogo().equals("")) {
			Picasso.with( fragment.getActivity() ).load( group.getLogo() ).placeholder(R.drawable.free_group).error(R.drawable.free_group).resize( 250 , 250 ).centerInside().into( holder.groupLogoImageView );
		} else
		{
			holder.groupLogoImageView.setImageResource( R.drawable.free_group );
		}

		// Only default rows toggle the unread badge and the bold name. Selectable rows keep the
		// badge invisible, as set in their constructor, even when there are unanswered messages.
		if (holder.isDefaultHolder()) {
			if ( group.getNotAnsweredCount() > 0 )
			{
				holder.groupNameTextView.setTypeface( RandomHelper.semplicitaProBold( fragment.getActivity() ) );

				holder.unreadAmountTextView.setVisibility( View.VISIBLE );
			}
			else
			{
				holder.groupNameTextView.setTypeface( RandomHelper.semplicitaPro( fragment.getActivity() ) );

				holder.unreadAmountTextView.setVisibility( View.GONE );
			}
		}
		holder.groupNameTextView.setText( group.getName());

		String majorGroupID = group.getNodeId();
		String parent = "";

		// A parent label is only derived for sub-groups whose node id has at least three
		// slash-separated parts, and it is everything after the first slash: "a/b/c" gives "b/c",
		// while "a/b" gives none. String.split drops trailing empty parts, so "a/b/" also counts
		// as two parts.
		if(!group.isTopGroup() &&
			!TextUtils.isEmpty(majorGroupID) &&
			majorGroupID.split("/").length >= 3)
		{
			int idx  = majorGroupID.indexOf("/");

			if(idx == -1){
				parent = "";
			}else{
				parent = majorGroupID.substring(idx +1);
			}
		}

		if (!TextUtils.isEmpty(parent) && !group.isTopGroup())
		{
			holder.topGroupNameTextView.setText( parent );
			holder.topGroupNameTextView.setVisibility( View.VISIBLE );
		}
		else
		{
			holder.topGroupNameTextView.setVisibility( View.GONE );
		}

		// Counts are written even when the badge is hidden, so the text is current when it
		// reappears.
		holder.unreadAmountTextView.setText( Integer.toString(group.getNotAnsweredCount() ));
		holder.peopleAmountTextView.setText( Integer.toString( group.getMembersCount() ));
		holder.messageAmountTextView.setText( Integer.toString( group.getMessagesCount() ));

		holder.itemView.setOnClickListener( view -> mListener.onItemClick( group ) );

		if( mListener != null )
		{
			// Binding the final row reports the item count: with 20 rows, binding position 19
			// calls onBottomReached(20). Rebinding that row reports again.
			if( position == getItemCount() - 1 )
			{
				mListener.onBottomReached( getItemCount() );
			}
		}

		// Opens the member list for this group, titled with the language string stored under
		// v3_general/lbl_members.
		holder.info.setOnClickListener( (View v) -> {
			if (fragment != null && fragment.getActivity() != null) {
				Intent intent = new Intent(fragment.getActivity(), UsersListActivity.class);
				intent.putExtra("title", (new LanguageStringSQLManager(fragment.getActivity())).getLanguageString("v3_general", "lbl_members").getSelectedString());
				intent.putExtra("statType", "members");

				intent.putExtra( "group", group );
				fragment.startActivity(intent);
			}
		} );
	}

	@Override
	public int getItemCount()
	{
		return mGroups.size();
	}

	public ArrayList<Group> getGroups()
	{
		return mGroups;
	}

	/**
	 * Replaces the list without any change notification, so the caller must notify the adapter
	 * afterwards.
	 */
	public void setGroups( ArrayList<Group> groups )
	{
		mGroups = groups;
	}

	public void addAll( ArrayList<Group> groups )
	{
		// The old size is the first new position: 10 rows plus 5 added notifies an insert of 5
		// rows at position 10.
		int size = this.mGroups.size();

		mGroups.addAll( groups );
		notifyItemRangeInserted( size, groups.size() );
	}

	public void add( Group group )
	{
		mGroups.add( group );
		// Sorting can move any row, so a full refresh is sent rather than a single insert.
		Group.sortInherited( mGroups );

		notifyDataSetChanged();
	}

	public void clear()
	{
		// An empty list returns early, so no removal of an empty range is notified.
		if( mGroups.size() == 0 )
		{
			return;
		}

		int initialSize = mGroups.size();

		mGroups.clear();

		notifyItemRangeRemoved( 0, initialSize );
	}

	@Override
	public long getItemId( int position )
	{
		// Ids equal positions, so a row's id changes whenever rows before it are inserted or
		// removed.
		return position;
	}

	/**
	 * Looks up the row's views once per inflated layout, so binding needs no lookups.
	 */
	static class GroupViewHolder extends RecyclerView.ViewHolder
	{
		RoundedImageView groupLogoImageView;
		TextView groupNameTextView;
		TextView topGroupNameTextView;
		TextView unreadAmountTextView;
		TextView peopleAmountTextView;
		TextView messageAmountTextView;
		ImageView arrow;
		ImageView info;

		GroupViewHolder( View v )
		{
			super( v );

			groupLogoImageView = v.findViewById( R.id.logo );
			groupNameTextView = v.findViewById( R.id.group_name );
			topGroupNameTextView = v.findViewById( R.id.top_group_name );
			unreadAmountTextView = v.findViewById( R.id.unread_amount );
			peopleAmountTextView = v.findViewById( R.id.groups_amount_text );
			messageAmountTextView = v.findViewById( R.id.messages_amount_text );
			arrow = v.findViewById(R.id.chevron);
			info = v.findViewById(R.id.info);
		}

		/**
		 * Tells onBindViewHolder whether to manage the unread badge and the name typeface.
		 */
		public boolean isDefaultHolder() {
			return true;
		}
	}

	/**
	 * Hides counters, badge and chevron with INVISIBLE rather than GONE, so they keep their space
	 * and the row keeps the layout of a default row.
	 */
	static class SelectableViewHolder extends GroupViewHolder {

		SelectableViewHolder(View v) {
			super(v);

			v.findViewById(R.id.messages_amount_wrapper).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.groups_amount_wrapper).setVisibility(View.INVISIBLE);
			unreadAmountTextView.setVisibility(View.INVISIBLE);
			arrow.setVisibility(View.INVISIBLE);
			info.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean isDefaultHolder() {
			return false;
		}
	}
}
