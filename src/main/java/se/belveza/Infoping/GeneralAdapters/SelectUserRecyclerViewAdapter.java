/*
 * Shows a paged, searchable list of group members, where each row has a checkbox and an options
 * button. The constructor asks for page 1 straight away, and binding the last row asks for the
 * next page through getNextPage. The callback of each request appends the users with addAll and
 * moves currentPage on. search empties the list and resets the page counter and the fetch guard,
 * then starts again from page 1. Tapping a row flips the member's selected flag and passes the
 * member to the listener; the options button opens a dialog to call the member or open their
 * profile.
 */
package se.belveza.Infoping.GeneralAdapters;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.Future;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Helpers.AdapterListener;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.OtherProfileView.ProfileActivity;

public class SelectUserRecyclerViewAdapter extends RecyclerView.Adapter<SelectUserRecyclerViewAdapter.ViewHolder> {
    private Fragment fragment;
    private String filter;
    /**
     * The page number sent with the next request. It starts at 1 and goes up by one after every
     * callback that returns a non-null list, even an empty one.
     */
    private int currentPage = 1;
    /**
     * The item count at which the last fetch began. The value -1 means no fetch yet, so the first
     * getNextPage(0) passes the guard.
     */
    private int lastFetchIndex = -1;
    /**
     * The pending user request, kept so that a newer fetch can cancel it.
     */
    private Future currentFuture;
    private AdapterListener<GroupMember> listener;
    private Group group;
    /**
     * Search text sent with every request; it stays empty until search gets a different value.
     */
    private String query = "";
    private ArrayList<GroupMember> items;
    private LanguageStringSQLManager languageStringSQLManager;

    public SelectUserRecyclerViewAdapter(Fragment fragment, Group group, String filter) {
        this.fragment = fragment;
        this.group = group;
        this.filter = filter;
        items = new ArrayList<>();
        languageStringSQLManager = new LanguageStringSQLManager(fragment.getActivity());
        getNextPage(0);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView checkbox;
        ImageView options;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.header_name);
            checkbox = itemView.findViewById(R.id.checkbox);
            options = itemView.findViewById(R.id.options);
        }
    }

    /**
     * Starts at most one request for each list size. With 20 items, binding row 19 calls
     * getNextPage(20) and sets lastFetchIndex to 20. Binding that row again does nothing until the
     * list grows or search resets the guard. If a page comes back empty the size stays at 20, so
     * no more pages are requested for this query.
     */
    private void getNextPage(int fetchIndex) {
        if (fetchIndex != lastFetchIndex) {
            lastFetchIndex = fetchIndex;
            if (currentFuture != null) {
                // A newer fetch takes the place of the one still pending.
                currentFuture.cancel(true);
            }
            currentFuture = Request.getUsers(fragment.getActivity(), group, filter, query, currentPage,
                    (error, requestStatus, users, resultCount, response) -> {
                        if (users != null) {
                            currentPage++;
                            addAll(users);
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SelectUserRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(fragment.getActivity())
                .inflate(R.layout.list_item_user_checkbox, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GroupMember item = items.get(position);

        if (item.isSelected()) {
            holder.checkbox.setImageDrawable(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.checkbox_checked));
        } else {
            holder.checkbox.setImageDrawable(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.checkbox_unchecked));
        }

        holder.name.setText(item.getUserName());
        holder.options.setOnClickListener(view -> onOptionsSelected(item));
        holder.itemView.setOnClickListener(view -> {
            item.setSelected(!item.isSelected());
            // Redraws the checkbox at the position captured when this row was bound.
            notifyItemChanged(position);
            if (listener != null) {
                listener.onItemClick(item);
            }
        });

        // Reaching the last item loads the next page
        if (position == items.size() - 1) {
            getNextPage(items.size());
        }
    }

    private void onOptionsSelected(GroupMember member) {
        AlertDialog.Builder alt_bld;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alt_bld = new AlertDialog.Builder(fragment.getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alt_bld = new AlertDialog.Builder(fragment.getActivity());
        }
        alt_bld.setItems(new CharSequence[]{
                languageStringSQLManager.getLanguageString("v3_actions", "btn_call").getSelectedString(),
                languageStringSQLManager.getLanguageString("v3_actions", "btn_usrdtls").getSelectedString(),
                languageStringSQLManager.getLanguageString("v1_new_msg", "btn_cancel").getSelectedString()
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The indexes follow the order of the array above: 0 calls and 1 opens the
                // profile. Index 2 (cancel) matches no branch, so the dialog only closes.
                if (i == 0) {
                    String call = "tel:" + member.getPhoneNumber();
                    Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                    phoneIntent.setData(Uri.parse(call));
                    // Without CALL_PHONE the call is not made here. The permission is requested,
                    // and the user has to choose Call again once it is granted.
                    if (ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.CALL_PHONE},
                                314);
                    } else {
                        fragment.startActivity(phoneIntent);
                    }
                } else if (i == 1) {
                    Intent profileIntent = new Intent(fragment.getActivity(), ProfileActivity.class);
                    profileIntent.putExtra("user", member);
                    fragment.startActivity(profileIntent);
                }
            }
        }).show();
    }

    private void addAll(ArrayList<GroupMember> list) {
        // The inserted range starts at the old size; for example, 20 items plus 10 new ones
        // reports positions 20 to 29.
        int index = items.size();
        items.addAll(list);
        notifyItemRangeInserted(index, list.size());
    }

    public void clear() {
        // An empty list returns early and sends no notice. Otherwise the size is read before
        // clearing, so the removal notice covers every old row.
        if (items.size() == 0) {
            return;
        }
        int size = items.size();
        items.clear();
        notifyItemRangeRemoved(0, size);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setListener(AdapterListener<GroupMember> listener) {
        this.listener = listener;
    }

    public void search(String query) {
        if (!this.query.equals(query)) {
            this.query = query;
            clear();
            currentPage = 1;
            // Putting lastFetchIndex back to -1 keeps the guard from blocking getNextPage(0) once
            // the list is empty. Searching for the same query as before changes nothing.
            lastFetchIndex = -1;
            getNextPage(0);
        }
    }
}
