/*
 * Shows a paged picker where the user chooses message recipients from groups, existing members,
 * phone contacts or manual entry, and returns the chosen members to the calling screen as an
 * activity result. onCreate reads the Group from the intent, sets the fixed labels and asks for
 * contacts read permission. The SelectUsersAdapter, and with it the pages, dots and title, is only
 * created inside that permission callback. Page changes recolor the dots and toggle the arrow
 * buttons. A result is built by the select button, or by onHandle when a group is tapped on the
 * groups page; both go through setRecipients and returnResult.
 */
package se.belveza.Infoping.Views.SelectUsers;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Helpers.EntityHandleListener;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingFragmentActivity;

/**
 * Acts as the EntityHandleListener given to the adapter, which passes it on to each page so a page
 * can end the picker through onHandle.
 */
public class SelectUsersActivity extends InfopingFragmentActivity implements EntityHandleListener<Object>{

    private SelectUsersAdapter selectUsersAdapter;
    private ViewPager viewPager;
    private Group group;
    private Button cancelButton;
    private Button selectButton;
    private TextView titleTextView;
    private ImageView previousPageButton;
    private ImageView nextPageButton;
    private TextView currentPageTextView;
    /**
     * One dot per possible page: the adapter builds at most four pages (groups, members, contacts,
     * manual), so the array size matches the largest page count.
     */
    private TextView[] pagerDots = new TextView[4];
    private LanguageStringSQLManager languageStringSQLManager;

    /**
     * Public request code for callers that start this activity for a result; this class does not
     * read it itself.
     */
    public static final int REQUEST_CODE = 912;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group_members);
        // The "group" extra must be present, because initViewPager and the adapter read its sender
        // counts.
        this.group = (Group) getIntent().getSerializableExtra("group");
        languageStringSQLManager = new LanguageStringSQLManager(this);
        initViews();

        // The permission library calls back with either granted or denied, and both paths build
        // the pager; the flag only decides whether a contacts page is added.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{Manifest.permission.READ_CONTACTS}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                initViewPager(true);
            }

            @Override
            public void onDenied(String permission) {
                initViewPager(false);

            }
        });

    }

    private void initViews(){
        cancelButton = (Button) findViewById(R.id.select_group_members_activity_cancel_button);
        selectButton = (Button) findViewById(R.id.select_group_members_activity_select_button);
        titleTextView = (TextView) findViewById(R.id.select_group_members_activity_title);
        previousPageButton = (ImageView) findViewById(R.id.select_group_members_activity_previous_page_button);
        nextPageButton = (ImageView) findViewById(R.id.select_group_members_activity_next_page_button);
        currentPageTextView = (TextView) findViewById(R.id.select_group_members_activity_current_page_text);
        pagerDots[0] = (TextView) findViewById(R.id.dot_0);
        pagerDots[1] = (TextView) findViewById(R.id.dot_1);
        pagerDots[2] = (TextView) findViewById(R.id.dot_2);
        pagerDots[3] = (TextView) findViewById(R.id.dot_3);


        viewPager = (ViewPager) findViewById(R.id.select_group_members_activity_viewpager);
        // Hidden at first because the pager starts on its first page; initViewPager sets it again
        // once the start page is known.
        previousPageButton.setVisibility(View.INVISIBLE);
        setCorrectLanguageForViews();
    }
    /**
     * Each label is looked up in the language string store by a module and word pair.
     */
    private void setCorrectLanguageForViews(){
        cancelButton.setText(languageStringSQLManager.getLanguageString( "v1_new_msg" ,  "btn_cancel").getSelectedString());
        selectButton.setText(languageStringSQLManager.getLanguageString( "v3_medlemmar" ,  "tab_addnew").getSelectedString());
        titleTextView.setText(languageStringSQLManager.getLanguageString( "v3_medlemmar" ,  "lbl_header").getSelectedString());
    }

    private void initViewPager(boolean hasPermission){
        // Maps the extras "asGroupMember", "hasGroupOrMember" and "hasContactOrManual" to the
        // adapter's mode, hasGroups and hasManual flags, each false when missing; this activity is
        // passed as the listener so a tapped group reaches onHandle.
        selectUsersAdapter = new SelectUsersAdapter(this, getSupportFragmentManager(), group, InfoPingApplication.getCurrentTopGroup(), hasPermission, getIntent().getBooleanExtra("asGroupMember", false), getIntent().getBooleanExtra("hasGroupOrMember", false), getIntent().getBooleanExtra("hasContactOrManual", false), SelectUsersActivity.this);
        viewPager.setAdapter(selectUsersAdapter);

        int count = selectUsersAdapter.getCount();
        //SHOW THE CORRECT AMOUNT OF PAGER DOTS
        for(int i = 0; i < pagerDots.length; i++){
            // A dot is shown only for an index below the page count and only when there are at
            // least two pages; for example, count 3 shows dots 0 to 2 and hides dot 3, while count
            // 1 hides all four.
            pagerDots[i].setVisibility((i <= count - 1 && count > 1) ? View.VISIBLE : View.GONE );
        }
        // Keeps every page alive so each fragment's recipient list stays filled while the user
        // swipes. The manual page is left out only when the message already has groups or members.
        viewPager.setOffscreenPageLimit(count-1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < pagerDots.length ; i++) {

                    // The selected page's dot is dark gray and every other dot medium gray; hidden
                    // dots are recolored too, which has no visible effect.
                    pagerDots[i].setTextColor(ContextCompat.getColor(getBaseContext(), i != position ? R.color.IPMediumGray : R.color.IPDarkGray));
                }

                // Previous is hidden on the first page and next on the last; with count 3 at
                // position 1 both arrows show.
                previousPageButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                nextPageButton.setVisibility(position < count -1 ? View.VISIBLE : View.INVISIBLE);
                selectButton.setVisibility(View.VISIBLE);

                currentPageTextView.setText(selectUsersAdapter.getPageTitle(position));

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        int startPosition = 0;
        // && binds tighter than ||. With no members to pick from (none, or at most one when
        // picking as a group member), the members page is skipped. It then opens on contacts if
        // permitted, otherwise on manual (-1, which the pager takes as the first page, when left out).
        if (!getIntent().getBooleanExtra("asGroupMember", false) && group.getSenderToCount() <= 0 || getIntent().getBooleanExtra("asGroupMember", false) && group.getSenderToCount() <= 1) {
            // Example: not picking as a group member, two sender groups, no members, permission
            // granted, neither flag set gives pages groups(0), contacts(1), manual(2), so the
            // pager opens on 1 and both arrows show.
            int indexToBeShown = (selectUsersAdapter.contactIndex != -1) ? selectUsersAdapter.contactIndex : selectUsersAdapter.manualIndex;
            viewPager.setCurrentItem(indexToBeShown, false);
            startPosition = indexToBeShown;
        }

        // Arrows and title are set from startPosition directly rather than from a page-change
        // callback; a startPosition of -1 gets an empty title from getPageTitle.
        nextPageButton.setVisibility(count > 1 && startPosition < count -1 ? View.VISIBLE : View.INVISIBLE);
        previousPageButton.setVisibility(count > 1 && startPosition > 0 ? View.VISIBLE : View.INVISIBLE);
        currentPageTextView.setText(selectUsersAdapter.getPageTitle(startPosition));


    }

    public void previousPageButtonPressed(View sender){
        // Guards the lower bound so the first page never asks for index -1.
        if(viewPager.getCurrentItem() > 0){
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }
    public void nextPageButtonPressed(View sender){
        // Uses the adapter's live count so the guard follows however many pages were built.
        if(viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1){
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    public void cancelButtonPressed(View sender){
        // Cancel returns no data, so the caller gets no recipient list.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void selectButtonPressed(View sender){
        Intent intent = new Intent();
        setRecipients(intent);
        returnResult(intent);

    }

    private void setRecipients(Intent intent){
        // The adapter gathers the members marked selected on every page; the list is empty when
        // nothing is ticked.
        intent.putExtra("selectedGroupMembers", selectUsersAdapter.getRecipients());
    }
    private void returnResult(Intent intent){
        // "addAsAdmin" is copied only when the caller sent it, so the caller can tell a missing
        // flag from false.
        if (this.getIntent().hasExtra("addAsAdmin")) {
            intent.putExtra("addAsAdmin", this.getIntent().getBooleanExtra("addAsAdmin", false));
        }
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onHandle(Object object) {
        // Only a Group ends the activity; the result then carries both the ticked recipients and
        // the tapped group, and any other object is ignored.
        if (object instanceof Group) {
            Intent intent = new Intent();
            setRecipients(intent);
            intent.putExtra("group", (Group)object);
            returnResult(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard when leaving, for example one opened by the contacts search field.
        RandomHelper.hideSoftKeyboard(this);
    }
}
