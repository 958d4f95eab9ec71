package se.belveza.Infoping.Views.NewMessageView;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Extensions.ResponsePickerViewPager;

/**
 * Creates up to five fragments displaying different response types.
 * This is the viewpager that is used when creating a new message.
 * Each fragment will show the selected response type (information, buttons etc) as well as a plusbutton
 * that will let you select a response type if you click it.
 */

public class ResponseTypeViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Starts at -1 so that the first primary item is always measured.
     */
    int mCurrentPosition = -1;
    private ArrayList<Question> messageResponseTypes;

    public ResponseTypeViewPagerAdapter(FragmentManager fm, ArrayList<Question> messageResponseTypes) {
        super(fm);
        this.messageResponseTypes = messageResponseTypes;
    }

    @Override
    public NewMessageResponseTypeViewPagerFragment getItem(int position) {

        NewMessageResponseTypeViewPagerFragment fragment = new NewMessageResponseTypeViewPagerFragment();

        // Add arguments
        Bundle args = new Bundle();
        // The fragment reads only "messageResponseType", and "page" is stored alongside it.
        args.putSerializable("messageResponseType", messageResponseTypes.get(position));
        args.putInt("page", position);
        fragment.setArguments(args);

        return fragment;
    }

    // When the primary item changes, the pager is measured against the currently visible view.
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Measures only when the page changes and its view exists. If the view is not created yet,
        // the position is kept unchanged, so a later call tries again.
        if (position != mCurrentPosition) {
            Fragment fragment = (Fragment) object;
            // The container must be a ResponsePickerViewPager, or this cast throws.
            ResponsePickerViewPager pager = (ResponsePickerViewPager) container;
            if (fragment != null && fragment.getView() != null) {
                mCurrentPosition = position;
                pager.measureCurrentView(fragment.getView());
            }
        }
    }

    @Override
    public int getCount() {
        // At most five pages, and fewer when the list holds fewer questions.
        return Math.min(5, messageResponseTypes.size());
    }

    public Question getMessageResponseTypeForPosition(int position) {
        return messageResponseTypes.get(position);
    }

    /**
     * Returning null means no page state is kept, so pages are always rebuilt from their
     * arguments.
     */
    @Override
    public Parcelable saveState() {
        // No state is saved for the pages
        return null;

    }
}
