/*
 * Shows the user's top groups as a selectable RecyclerView list with one checked row, followed by
 * a single footer row for creating a new group. getItemViewType splits positions into group rows
 * and the footer, and onBindViewHolder fills each one through setUpTopGroup or setUpNewTopGroup.
 * The selected group is held both in InfoPingApplication and in currentTopGroup/currentPosition.
 * The constructor, a row click and setCurrentTopGroup keep these in step. Row clicks, footer
 * clicks and binding of the last group row are reported to the optional EventListener.
 */
package se.belveza.Infoping.Views.AccountManagement;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import se.belveza.Infoping.Entities.TopGroup;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;

public class AccountReyclerViewAdapter extends RecyclerView.Adapter<AccountReyclerViewAdapter.BaseViewHolder>
{

	//Contextual and liveData
	private Context context;
	
	/**
	 * Row count and positions are derived from this list, so after it changes one of the notify
	 * methods must run before the RecyclerView reads it again.
	 */
	private List<TopGroup> itemList = InfoPingApplication.getTopGroups();
	private TopGroup currentTopGroup;
	/**
	 * Index of the checked row, used to rebind the old row when another is clicked; stays 0 if the
	 * constructor finds no matching org key.
	 */
	private int currentPosition;
	
	private LanguageStringSQLManager languageStringSQLManager;
	
	//Listener
	private EventListener listener;
	
	/**
	 * Viewtypes
	 */
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_FOOTER = 2;

	public AccountReyclerViewAdapter(Context context, LanguageStringSQLManager languageStringSQLManager, EventListener listener)
	{
		currentTopGroup = InfoPingApplication.getCurrentTopGroup();
		for (int i = 0; i < itemList.size(); i++)
		{
			// Rows are matched on org key, not on the TopGroup object itself.
			if (itemList.get(i).getOrgKey() == currentTopGroup.getOrgKey())
			{
				currentPosition = i;
				break;
			}
		}
		
		this.context = context;
		this.languageStringSQLManager = languageStringSQLManager;
		this.listener = listener;
	}

	/**
	 * Items use a TopGroupViewHolder, the footer uses a NewTopGroupViewHolder.
	 */
	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		//Choose variables depending on viewType. 
		if (viewType == TYPE_ITEM)
		{
			View view = LayoutInflater.from(context).inflate(R.layout.list_item_account_check, parent, false);
			return new TopGroupViewHolder(view);
		}
		else
		{
			View view = LayoutInflater.from(context).inflate(R.layout.list_item_account_new, parent, false);
			return new NewTopGroupViewHolder(view);
		}
	}

	@Override
	public int getItemCount()
	{
		// One extra row for the footer: with 3 groups there are 4 rows, positions 0–2 being groups
		// and 3 the footer.
		return itemList.size() + 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Equivalent to position < itemList.size(); with an empty list, position 0 is the footer.
		if (position <= itemList.size() - 1)
		{
			return TYPE_ITEM;
		}
		else
		{
			return TYPE_FOOTER;
		}
	};

	@Override
	public void onBindViewHolder(BaseViewHolder baseViewHolder, int position)
	{
		switch (getItemViewType(position))
		{
			case TYPE_ITEM:
				// The cast matches the holder class onCreateViewHolder created for this view type.
				setUpTopGroup((TopGroupViewHolder) baseViewHolder, getItem(position), position);
				break;
				
			case TYPE_FOOTER:
				setUpNewTopGroup((NewTopGroupViewHolder) baseViewHolder);
				break;
		}
	}
	
	private TopGroup getItem(int position)
	{
		// Returns null for the footer position; onBindViewHolder only calls it for group
		// positions.
		return position > itemList.size() - 1 ? null : itemList.get(position);
	}

	private void setUpTopGroup(final TopGroupViewHolder viewHolder, final TopGroup item, final int position)
	{
		viewHolder.name.setText(item.getName());

		Picasso.with(context).load(item.getLogo()).placeholder(R.drawable.free_group).error(R.drawable.free_group)
				.into(viewHolder.logo);

		// Both visibility states are set because holders are recycled and may still show the check
		// from a previous row.
		viewHolder.checkIcon.setVisibility(currentTopGroup.getOrgKey()==item.getOrgKey() ? View.VISIBLE : View.GONE);

		// The selection is written to InfoPingApplication and to currentTopGroup before any rows
		// are notified, so the rebinds read the new group.
		viewHolder.root.setOnClickListener(v -> {
			//Set current TopGroup
			InfoPingApplication.setCurrentTopGroup(item);
			currentTopGroup = item;

			//Update adapterPosition and notify dataset
			notifyItemChanged(currentPosition);
			// The old checked row is notified so its icon is hidden, and this row so its icon
			// shows, without rebinding the whole list.
			notifyItemChanged(position);

			//Save adapterPosition
			currentPosition = position;

			if (listener != null)
			{
				listener.onTopGroupClick(item);
			}
		});

		// Fires each time the last group row (not the footer) is bound, passing the group count,
		// e.g. 20 when rows 0–19 are groups.
		if (position==itemList.size()-1 && listener!=null)
		{
			listener.onBottomReached(itemList.size());
		}
	}
	
	public void setCurrentTopGroup(TopGroup item)
	{
		// The application and adapter selection change before the search, so if the group is
		// missing the exception is thrown after both have been updated.
		InfoPingApplication.setCurrentTopGroup(item);
		currentTopGroup = item;

		for (int i=0;i<itemList.size(); i++)
		{
			if (itemList.get(i).getOrgKey() == currentTopGroup.getOrgKey())
			{
				currentPosition = i;
				// Rebinds every row so the check icon moves from whichever row showed it.
				notifyDataSetChanged();
				return;
			}
		}

		throw new IllegalStateException("TopGroup was not found in list");
	}

	public void updateTopGroup(TopGroup topGroup, boolean isTopGroupForSelectedAccount)
	{
		// For the selected account's group the whole list is rebound; for any other group only the
		// row with the same org key is, and an unknown key is ignored.
		if (!isTopGroupForSelectedAccount)
		{
			int position = -1;
			
			//Find position of item that needs an update
			for (int i=0;i<itemList.size();i++)
			{
				if (itemList.get(i).getOrgKey() == topGroup.getOrgKey())
				{
					position = i;
					break;
				}
			}
			
			if (position==-1)
				return;
			
			notifyItemChanged(position);
		}
		else
		{
			notifyDataSetChanged();
		}
	}

	private void setUpNewTopGroup(NewTopGroupViewHolder vh)
	{
		vh.name.setText(languageStringSQLManager.getLanguageString("v3_groups", "lbl_newaccount").getSelectedString());

		vh.root.setOnClickListener(v -> {
			if (listener != null)
			{
				listener.onNewTopGroupClicked();
			}
		});
	}

	private class TopGroupViewHolder extends BaseViewHolder
	{
		ImageView logo;
		TextView name;
		View checkIcon;
		
		TopGroupViewHolder(View root)
		{
			super(root);
			logo = (ImageView) root.findViewById(R.id.list_item_group_cog_logo);
			name = (TextView) root.findViewById(R.id.list_item_group_cog_group_name);
			
			checkIcon = root.findViewById(R.id.list_item_group_check);
		}
	}

	private class NewTopGroupViewHolder extends BaseViewHolder
	{
		TextView name;
		
		NewTopGroupViewHolder(View root)
		{
			super(root);
			name = (TextView) root.findViewById(R.id.header_name);
		}
	}
	
	/**
	 * Keeps the inflated root so click listeners can cover the whole row.
	 */
	static class BaseViewHolder extends RecyclerView.ViewHolder
	{
		View root;
		
		BaseViewHolder(View root)
		{
			super(root);
			this.root = root;
		}
	}

	public interface EventListener
	{
		void onTopGroupClick(TopGroup item);

		void onNewTopGroupClicked();
		
		/**
		 * Receives itemList.size() as it was when the last group row was bound.
		 */
		void onBottomReached(int itemCount);
	}
}
