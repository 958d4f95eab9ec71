/*
 * Tests of pinning messages from a feed row's header button and deleting them through the
 * long-press dialog, run on the club scenario that MessageScenario provides. Each test sends
 * messages, opens the Team feed, acts on its rows through pin and delete, then checks both the
 * rows on screen and the server's lists read through keys with a filter. Server-side deletion
 * through as sets up the cases where the server refuses the action.
 */
package se.belveza.Infoping;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import se.belveza.Infoping.Views.MainView.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PinDeleteTest extends MessageScenario {

    @Test
    public void pinFromTheHeaderFillsTheSavedFeedAndUnpinEmptiesIt() {
        club();
        int walk = send("Walk on Sunday?", YES_NO, null);
        int meeting = send("Meeting at five?", YES_NO, null);
        MainActivity main = startMain();
        RecyclerView team = openFeed(main, "Team", 2);

        pin(team, 0);
        pin(team, 1);
        // keys lists the newest message first, so the meeting comes before the walk.
        waitFor("both pinned", () -> keys("{pin:1}").equals(meeting + "," + walk));
        assertTrue(holder(team, 0).getMessage().getPin() && holder(team, 1).getMessage().getPin());

        main.findViewById(R.id.sidemenu_saved_messages_text).performClick();
        // In the saved feed the newest pinned message, the meeting, is row 0.
        RecyclerView saved = feed(main, 2);
        assertEquals(meeting, holder(saved, 0).getMessage().getMessageKey());
        pin(saved, 0);
        waitFor("the meeting unpinned", () -> keys("{pin:1}").equals("" + walk));
        // The unpinned row stays on screen with its flag cleared until the saved feed is opened
        // again, which then shows only the walk.
        assertFalse(holder(saved, 0).getMessage().getPin());

        main.findViewById(R.id.sidemenu_saved_messages_text).performClick();
        assertEquals(walk, holder(feed(main, 1), 0).getMessage().getMessageKey());
    }

    @Test
    public void aPinTheServerRefusesSpringsBack() {
        club();
        int key = send("Walk on Sunday?", YES_NO, null);
        MainActivity main = startMain();
        RecyclerView team = openFeed(main, "Team", 1);
        as(token(), "msg_upd", "{delete:1, message_key:" + key + "}"); // removed meanwhile on another device

        pin(team, 0);
        // The pin flag is set at once, before the server answers, and is cleared again once the
        // refusal arrives.
        assertTrue(holder(team, 0).getMessage().getPin());
        waitFor("the pin to spring back", () -> !holder(team, 0).getMessage().getPin());
        assertEquals("", keys("{pin:1}"));
    }

    @Test
    public void longPressDeleteTakesTheMessagesOutOfTheUsersFeeds() {
        club();
        int old = send("Old news?", YES_NO, null);
        int mid = send("Cake on Friday?", YES_NO, null);
        int party = send("Party tonight?", YES_NO, null);
        MainActivity main = startMain();
        RecyclerView team = openFeed(main, "Team", 3);

        // The adapter holds one row more than there are messages: three messages give four rows.
        // Row 1 is first the cake message (newest first: party, cake, old), then the old one.
        delete(team, 1, 0);
        waitFor("the cake row to go", () -> team.getAdapter().getItemCount() == 3);
        delete(team, 1, 0);
        waitFor("the old row to go", () -> team.getAdapter().getItemCount() == 2);
        assertEquals(party, holder(team, 0).getMessage().getMessageKey());
        assertEquals("" + party, keys("{org_key:" + org + ", node_id:'Club/Team'}"));
        assertEquals("" + party, keys("{not_answered:1}"));
        // Bo's sent list still holds all three messages, so the deletion only reaches the user's
        // own feeds.
        assertEquals(party + "," + mid + "," + old, keys(boToken, "{sent:1}"));
    }

    @Test
    public void cancelOrARefusedDeleteKeepsTheRow() {
        club();
        int key = send("Old news?", YES_NO, null);
        MainActivity main = startMain();
        RecyclerView team = openFeed(main, "Team", 1);

        // Item 1 cancels; the message is then deleted on the server, so choosing delete afterwards
        // is refused and both rows (message plus the extra one) remain.
        delete(team, 0, 1);
        as(token(), "msg_upd", "{delete:1, message_key:" + key + "}"); // removed meanwhile on another device
        delete(team, 0, 0);
        settle();
        assertEquals(2, team.getAdapter().getItemCount());
    }

    /**
     * The same button toggles, so pin both pins and unpins.
     */
    private static void pin(RecyclerView list, int index) {
        holder(list, index).itemView.findViewById(R.id.header_pin_button).performClick();
    }

    /** Long-presses the index-th message and picks an item of the dialog (0 delete, 1 cancel). */
    private static void delete(RecyclerView list, int index, int item) {
        // performLongClick must report the press as handled, or no dialog would be the latest one.
        assertTrue(holder(list, index).itemView.performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The item index is passed as both position and id.
        dialog.getListView().performItemClick(null, item, item);
    }
}
