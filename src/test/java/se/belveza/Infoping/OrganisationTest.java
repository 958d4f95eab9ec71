/*
 * Robolectric tests that drive MainActivity against the test server to check switching between top
 * groups (organisations) from the header dropdown. They cover what the header and group rows show,
 * how the choice is kept in shared preferences and the TopGroup table, paging through many
 * organisations, and dropping an organisation deleted on the server. Each test sets up server
 * state with inherited helpers, starts the activity, then polls with waitFor because answers
 * arrive asynchronously. openDropdown and accounts are reused by every dropdown check. A server
 * function changed with alter is put back by passing the identity function a -> a.
 */
package se.belveza.Infoping;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.TopGroup;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.MainView.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.belveza.Infoping.StartTest.*;

/** Switching organisation from the header's dropdown of top groups. */
public class OrganisationTest extends AppTest {

    @Test
    public void choosingAnotherOrganisationShowsItsGroupsAndSurvivesARestart() {
        // The signed-in user belongs to three groups across two organisations. The test expects
        // Acme, where the only message was sent, to be the first header shown.
        signIn("+46702000001", "Anna");
        String bo = server.register("+46702000002", "Bo");
        int acme = org(bo, "Acme"), beta = org(bo, "Beta");
        group(bo, acme, "Sales");
        group(bo, beta, "Oslo");
        group(bo, beta, "Bergen");
        member(bo, acme, "Acme/Sales", "+46702000001", false);
        member(bo, beta, "Beta/Oslo", "+46702000001", false);
        member(bo, beta, "Beta/Bergen", "+46702000001", false);
        send(bo, acme, "Acme/Sales", "Lunch?");

        // The controller is kept so the same activity can later be paused, stopped and destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        MainActivity main = controller.get();
        // Both conditions are needed: a current top group and the header text, since the list
        // loads asynchronously.
        waitFor("the group list", () -> InfoPingApplication.getCurrentTopGroup() != null && header(main).equals("Acme"));
        assertEquals(List.of("Sales"), names(rows(main, 1)));

        RecyclerView dropdown = openDropdown(main);
        // Four rows: the private account "Anna", the two organisations and a trailing "New
        // account" row.
        waitFor("the top groups", () -> dropdown.getAdapter().getItemCount() == 4);
        assertEquals(List.of("Anna", "Acme", "Beta", "New account"), accounts(dropdown, 0, 4));
        // Position 1 is Acme, the current organisation, so its check mark must show.
        assertTrue(dropdown.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.list_item_group_check).isShown());
        dropdown.findViewHolderForAdapterPosition(2).itemView.performClick();

        waitFor("Beta's groups", () -> header(main).equals("Beta"));
        // Rows come back alphabetical: Bergen before Oslo, although Oslo was created first.
        assertEquals(List.of("Bergen", "Oslo"), names(rows(main, 2)));
        waitFor("the dropdown to close", () -> !main.isDropDownShowing());
        // The activity is destroyed before the stored choice is read, so the choice must already
        // be saved by then. The default -1 makes a missing key fail the assertion instead of
        // matching.
        controller.pause().stop().destroy();
        assertEquals(beta, RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getInt("current_top_group_org_key", -1));
        // Exactly one TopGroup row must remain in the database, and it must carry Beta's key.
        waitFor("the stored top group", () -> SugarRecord.count(TopGroup.class) == 1 && SugarRecord.first(TopGroup.class).getOrgKey() == beta);

        // A restart: the process and its statics are gone, the files stay.
        ReflectionHelpers.setStaticField(InfoPingApplication.class, "currentTopGroup", null);
        // Clearing both static fields by reflection and running onCreate again on the same
        // application object leaves only preferences and the database to bring Beta back.
        ReflectionHelpers.setStaticField(InfoPingApplication.class, "topGroups", new ArrayList<>());
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity again = startMain();
        // Read without waitFor: the restored header must already be Beta when startMain returns.
        assertEquals("Beta", header(again));
        assertEquals(List.of("Bergen", "Oslo"), names(rows(again, 2)));
    }

    @Test
    public void theDropdownPagesThroughManyOrganisationsAndASecondTapClosesIt() {
        signIn("+46702000003", "Anna");
        String bo = server.register("+46702000004", "Bo");
        int first = org(bo, "Org 01");
        member(bo, first, null, "+46702000003", false);
        // Twenty-one organisations in all: Org 01, then Org 02 to Org 21 from the loop, with %02d
        // padding the number to two digits.
        for (int i = 2; i <= 21; i++) member(bo, org(bo, String.format("Org %02d", i)), null, "+46702000003", false);
        send(bo, first, "Org 01", "Hello?");
        MainActivity main = startMain();
        assertEquals("Org 01", header(main));

        // The first page holds 20 top groups, and the open dropdown shows one row more than that.
        waitFor("the first page", () -> InfoPingApplication.getTopGroups().size() == 20);
        RecyclerView dropdown = openDropdown(main);
        assertEquals(21, dropdown.getAdapter().getItemCount());
        // The first try at the second page fails; the next time the bottom is reached it loads.
        server.alter("groups_get_v3", a -> q("status", 0));
        dropdown.scrollToPosition(19);
        MessageScenario.settle();
        server.alter("groups_get_v3", a -> a);
        // Reading rows 0 to 19 scrolls to the bottom again, which is the second try that must
        // succeed.
        accounts(dropdown, 0, 20);
        // 23 rows after the second page: rows 20 to 22 are Org 20, Org 21 and New account, so the
        // first 20 rows were the first page.
        waitFor("the second page", () -> dropdown.getAdapter().getItemCount() == 23);
        assertEquals(List.of("Org 20", "Org 21", "New account"), accounts(dropdown, 20, 23));

        ((View) main.findViewById(R.id.main_activity_view_header_text).getParent()).performClick();
        waitFor("the dropdown to close", () -> !main.isDropDownShowing());
        assertEquals("Org 01", header(main));
        assertEquals(first, InfoPingApplication.getCurrentTopGroup().getOrgKey());

        assertEquals(List.of("Anna"), accounts(openDropdown(main), 0, 1));
        // Row 0 is the private account, which has no groups, so choosing it leads to the
        // empty-state text.
        dropdown.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor("the private account", () -> header(main).equals("Anna"));
        View empty = main.findViewById(R.id.empty_wrapper);
        waitFor("the empty list", empty::isShown);
        assertEquals("Create a group to get started.", ((TextView) empty.findViewById(R.id.empty_text)).getText().toString());
    }

    @Test
    public void topGroupsAnsweredWithoutTheirArrayLeaveNoOrganisationCurrent() {
        signIn("+46702000005", "Anna");
        // The answer keeps everything except its "groups" array. The finally block restores the
        // answer even if an assertion fails.
        server.alter("groups_get_v3", a -> { a.remove("groups"); return a; });
        try {
            // An AtomicBoolean is used because the callback lambda can only change an effectively
            // final object.
            AtomicBoolean stored = new AtomicBoolean();
            Request.getTopGroups(RuntimeEnvironment.getApplication(), 1, (failed, status, groups, count, answer) -> {
                InfoPingApplication.addTopGroups(groups, 1); // as the dropdown stores a page
                stored.set(true);
            });
            waitFor("the stored page", stored::get);
            // Storing a page that has no groups must leave no current top group and an empty list,
            // not throw.
            assertNull(InfoPingApplication.getCurrentTopGroup());
            assertTrue(InfoPingApplication.getTopGroups().isEmpty());
        } finally {
            server.alter("groups_get_v3", a -> a);
        }
    }

    @Test
    public void privateGroupsSortFirstInTheirOwnOrder() {
        // The same expectation is checked against both sort methods.
        for (Consumer<List<Group>> sort : List.<Consumer<List<Group>>>of(Group::sort, Group::sortInherited)) {
            List<Group> groups = new ArrayList<>();
            // Input order is Mine (private), Acme (organisation node), Home (private). The
            // expected order Mine, Home, Acme keeps the private ones in their input order, not
            // alphabetical, ahead of Acme.
            for (JsonObject g : List.of(q("name", "Mine", "is_private", 1), q("name", "Acme", "node_id", "Acme"), q("name", "Home", "is_private", 1)))
                groups.add(Group.parse(g));
            sort.accept(groups);
            List<String> names = new ArrayList<>();
            for (Group g : groups) names.add(g.getName());
            assertEquals(List.of("Mine", "Home", "Acme"), names);
        }
    }

    @Test
    public void anOrganisationRemovedOnTheServerLeavesTheDropdownWhenTheScreenShowsAgain() {
        signIn("+46702000007", "Anna");
        String bo = server.register("+46702000008", "Bo");
        int acme = org(bo, "Acme"), beta = org(bo, "Beta");
        member(bo, acme, null, "+46702000007", false);
        member(bo, beta, null, "+46702000007", false);
        send(bo, acme, "Acme", "Lunch?");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        MainActivity main = controller.get();
        // Three top groups: the private account plus Acme and Beta.
        waitFor("the top groups", () -> header(main).equals("Acme") && InfoPingApplication.getTopGroups().size() == 3);

        server.call("group_del_v3", q("token", bo, "org_key", acme));
        // Pause then resume brings the screen back. The deleted Acme must then give way to the
        // private account in the header and leave the list.
        controller.pause().resume();
        waitFor("the private account", () -> header(main).equals("Anna"));
        MessageScenario.settle();
        assertEquals(List.of("Anna", "Beta"), InfoPingApplication.getTopGroups().stream().map(TopGroup::getName).collect(Collectors.toList()));
    }

    /**
     * The tap lands on the header text's parent, so the dropdown must be closed beforehand; a tap
     * on an open one closes it, as the paging test shows. The returned RecyclerView is the
     * container's first child, waited for until the dropdown reports it is showing.
     */
    static RecyclerView openDropdown(MainActivity main) {
        ((View) main.findViewById(R.id.main_activity_view_header_text).getParent()).performClick();
        ViewGroup container = main.findViewById(R.id.main_activity_dropdown_container);
        waitFor("the dropdown", () -> main.isDropDownShowing() && container.getChildAt(0) instanceof RecyclerView);
        return (RecyclerView) container.getChildAt(0);
    }

    /** The names on the dropdown's rows from..to-1, scrolled into view. */
    static List<String> accounts(RecyclerView dropdown, int from, int to) {
        List<String> names = new ArrayList<>();
        for (int i = from; i < to; i++) {
            // A copy of i for the lambda, which can only capture effectively final locals.
            int position = i;
            dropdown.scrollToPosition(i);
            // scrollToPosition lays rows out later, so the holder stays null until the row is
            // bound.
            waitFor("account row " + i, () -> dropdown.findViewHolderForAdapterPosition(position) != null);
            View row = dropdown.findViewHolderForAdapterPosition(i).itemView;
            TextView name = row.findViewById(R.id.list_item_group_cog_group_name);
            // Rows without the group-name view are read from header_name instead; a row with
            // neither would throw.
            names.add((name != null ? name : (TextView) row.findViewById(R.id.header_name)).getText().toString());
        }
        return names;
    }
}
