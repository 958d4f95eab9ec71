/*
 * Covers choosing and creating answer types for a new message. The compose screen opens
 * SelectQuestionTypeActivity, which pages through the server's layout types and can start the
 * CreateResponseTypeActivity wizard. Each result travels back through returnResult: from wizard to
 * picker, then from picker to the compose screen. Tests then send the message and read the
 * question a receiver got from the server, so the assertions check server state and not only the
 * UI. The select field links openWizard to name, so name has to follow openWizard on the same
 * instance.
 */
package se.belveza.Infoping;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

import se.belveza.Infoping.Entities.message.MessageLayout;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.NewMessageView.CreateMessageActivity;
import se.belveza.Infoping.Views.NewMessageView.CreateResponseType.CreateResponseTypeActivity;
import se.belveza.Infoping.Views.NewMessageView.SelectQuestionTypeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.belveza.Infoping.Compose.*;

public class ResponseTypeTest extends AppTest {

    private static String token() {
        // Read again on each call because every test signs in its own user, whose token replaces
        // the stored one.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getString("token", "");
    }

    /** The response types the server lists for this install's user, by name. */
    private static JsonObject listed(String name) {
        // Linear scan of layout_types_get_v3 by layout name; returns null when no entry matches,
        // which the deletion check relies on.
        for (JsonElement t : server.call("layout_types_get_v3", q("token", token())).getAsJsonArray("layout_types")) {
            JsonObject layout = t.getAsJsonObject().getAsJsonObject("layout");
            if (name.equals(layout.get("name").getAsString())) return t.getAsJsonObject();
        }
        return null;
    }

    /** The first question of the message Bo got last. */
    private static JsonObject lastQuestion(Club club) {
        // Takes the first entry of the unanswered list as the latest message and its first
        // question; an empty list would throw.
        JsonArray open = club.notAnswered(club.boToken);
        return open.get(0).getAsJsonObject().getAsJsonArray("questions").get(0).getAsJsonObject();
    }

    /** The row of the list that shows the text, as the list binds it. */
    private static View row(ListView list, String text) {
        // Binds the row through the adapter with no view to recycle, so it exists even when the
        // list has not laid it out on screen.
        return list.getAdapter().getView(shadowOf(list).findIndexOfItemContainingText(text), null, list);
    }

    private static SelectQuestionTypeActivity openTypes(CreateMessageActivity compose) {
        tapPlus(compose);
        return next(compose, SelectQuestionTypeActivity.class);
    }

    @Test
    public void typeChosenFromThePagedListComesBackToTheMessageAndOwnTypesCanBeDeleted() {
        Club club = new Club();
        for (int i = 1; i <= 12; i++) {
            // Twelve own number types are created before the app starts, so they are already in
            // the first load; max runs from 2 to 13.
            call(server, "response_new", q("token", token(), "name", "Type " + i, "type", "number", "lang", "en", "max_answers", 1, "min", 1, "max", i + 1));
        }
        MainActivity main = startMain();
        CreateMessageActivity compose = composeInTeam(main);
        // The most recently created type is the one preselected in the compose screen.
        assertEquals("Type 12", shownType(compose).getLayout().getName());
        SelectQuestionTypeActivity select = openTypes(compose);
        ListView list = select.findViewById(R.id.select_question_type_activity_listview);
        // The first page holds 20 entries; populateItems then lays out the rows, which lets the
        // list fetch the next page, and the count becomes 22.
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        shadowOf(list).populateItems();
        waitFor("the second page", () -> list.getAdapter().getCount() == 22);

        // A built-in type shows no remove button, while an own type does.
        assertEquals(View.GONE, row(list, "Stars").findViewById(R.id.list_item_response_type_remove_button).getVisibility());
        row(list, "Type 12").findViewById(R.id.list_item_response_type_remove_button).performClick();
        // Removing one own type drops the count from 22 to 21 and removes the type from the
        // server's list.
        waitFor("the type removed", () -> list.getAdapter().getCount() == 21);
        assertNull(listed("Type 12"));

        shadowOf(list).clickFirstItemContainingText("Stars");
        returnResult(compose, select);
        assertEquals(MessageLayout.Type.Stars, shownType(compose).getLayout().getType());
        ((EditText) compose.findViewById(R.id.new_message_activity_input_text)).setText("Rate the trip");
        send(main, compose, true);
        assertEquals("stars", lastQuestion(club).getAsJsonObject("layout").get("type").getAsString());
    }

    @Test
    public void aTypeIsPickedAndPagedWhenTheServerListsFewerThanFive() {
        new Club();
        // Trims the server's answer to its first three types while the compose screen loads its
        // pager.
        server.alter("layout_types_get_v3", a -> {
            while (a.getAsJsonArray("layout_types").size() > 3) a.getAsJsonArray("layout_types").remove(3);
            return a;
        });
        CreateMessageActivity compose;
        try {
            compose = composeInTeam(startMain());
        } finally {
            // Restored in finally, so the picker and later tests get the full list even if opening
            // the compose screen fails.
            server.alter("layout_types_get_v3", a -> a);
        }
        SelectQuestionTypeActivity select = openTypes(compose);
        ListView list = select.findViewById(R.id.select_question_type_activity_listview);
        // More than three entries shows the picker fetched the full list itself, not the trimmed
        // one.
        waitFor("the types", () -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        // Takes the last entry, one the trimmed list did not hold, and records its id to compare
        // once the compose screen gets it back.
        int last = list.getAdapter().getCount() - 1, picked = ((Question) list.getAdapter().getItem(last)).getLayout().getId();
        shadowOf(list).performItemClick(last);
        returnResult(compose, select);
        assertEquals(picked, shownType(compose).getLayout().getId());
        ViewPager pager = compose.findViewById(R.id.new_message_activity_response_type_viewpager);
        // The pager holds four pages after the pick, so asking for index 4 leaves it on index 3,
        // its last page; idleFor lets the scroll settle first.
        pager.setCurrentItem(4);
        idleFor(500);
        assertEquals(3, pager.getCurrentItem());
    }

    /**
     * Set by openWizard and read by name, which returns the wizard's result through it.
     */
    private SelectQuestionTypeActivity select;

    private CreateResponseTypeActivity openWizard(CreateMessageActivity compose) {
        select = openTypes(compose);
        select.findViewById(R.id.select_question_type_activity_add_button).performClick();
        CreateResponseTypeActivity wizard = next(select, CreateResponseTypeActivity.class);
        waitFor("the first step", () -> step(wizard, "createResponseTypeStepOneFragment") != null);
        return wizard;
    }

    private static View step(CreateResponseTypeActivity wizard, String tag) {
        Fragment f = wizard.getSupportFragmentManager().findFragmentByTag(tag);
        // Null until the fragment is resumed, so polls treat a fragment that is merely added as
        // not yet shown.
        return f != null && f.isResumed() ? f.getView() : null;
    }

    private static View nextStep(CreateResponseTypeActivity wizard, String tag) {
        // Pressing next and then waiting for the tag's fragment to resume means the step has
        // actually advanced before the caller uses its view.
        wizard.findViewById(R.id.create_response_type_activity_next_button).performClick();
        waitFor(tag, () -> step(wizard, tag) != null);
        return step(wizard, tag);
    }

    /** Picks the kind of answers on the first step: its row holds the label. */
    private static void kind(CreateResponseTypeActivity wizard, String label) {
        ((View) find(wizard, label).getParent()).performClick();
    }

    /** Names the new type in the dialog, and follows it back to the message through the type list. */
    private void name(CreateResponseTypeActivity wizard, String name, CreateMessageActivity compose) {
        // On the last step, next opens the naming dialog instead of another step.
        wizard.findViewById(R.id.create_response_type_activity_next_button).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.input_dialog_name)).setText(name);
        dialog.findViewById(R.id.input_dialog_ok_button).performClick();
        waitFor("the new type", wizard::isFinishing);
        // Order matters: the picker takes the wizard's result first, and only then returns its own
        // result to the compose screen.
        returnResult(select, wizard);
        returnResult(compose, select);
    }

    @Test
    public void wizardMakesATextTypeWithSeveralAnswersThatTheMessageUses() {
        Club club = new Club();
        MainActivity main = startMain();
        CreateMessageActivity compose = composeInTeam(main);
        CreateResponseTypeActivity wizard = openWizard(compose);

        kind(wizard, "Text");
        View texts = nextStep(wizard, "createResponseTypeStepTwoFragmentText");
        ViewGroup rows = texts.findViewById(R.id.create_response_type_step_two_text_fragment_item_container);
        String[] colours = {"Red", "Green", "Blue"};
        for (int i = 0; i < colours.length; i++) {
            // The first row already exists, so the add button is pressed only before the second
            // and third colours; row i then holds colour i.
            if (i > 0) texts.findViewById(R.id.create_response_type_step_two_text_fragment_add_button).performClick();
            ((EditText) rows.getChildAt(i).findViewById(R.id.list_item_create_text_response_input)).setText(colours[i]);
        }
        View multiple = nextStep(wizard, "createResponseTypeStepThreeFragment");
        ((Switch) multiple.findViewById(R.id.create_response_type_step_three_fragment_switch)).performClick();
        View preview = nextStep(wizard, "createResponseTypeStepFourFragment");
        assertNotNull(find(preview, "Green"));

        // A name left empty keeps the dialog open and sends nothing.
        wizard.findViewById(R.id.create_response_type_activity_next_button).performClick();
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.input_dialog_ok_button).performClick();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        name(wizard, "Colours", compose);

        assertEquals(MessageLayout.Type.Checkboxes, shownType(compose).getLayout().getType());
        assertEquals(1, listed("Colours").getAsJsonObject("layout").get("is_creator").getAsInt());
        ((EditText) compose.findViewById(R.id.new_message_activity_input_text)).setText("Which colour for the shirts?");
        send(main, compose, true);
        JsonObject question = lastQuestion(club);
        assertEquals("checkboxes", question.getAsJsonObject("layout").get("type").getAsString());
        // max_answers equals the number of options, three here.
        assertEquals(3, question.getAsJsonObject("layout").get("max_answers").getAsInt());
        // The options keep the order they were typed in, so Blue sits at index 2.
        assertEquals("Blue", question.getAsJsonObject("response").getAsJsonArray("selectable_answers").get(2).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void wizardMakesNumberAndDateTypesOnceEveryValueIsGiven() {
        Club club = new Club();
        MainActivity main = startMain();
        CreateMessageActivity compose = composeInTeam(main);

        CreateResponseTypeActivity wizard = openWizard(compose);
        kind(wizard, "Number");
        View range = nextStep(wizard, "createResponseTypeStepTwoFragmentNumber");
        ((EditText) range.findViewById(R.id.create_response_type_step_two_number_from_selected_text)).setText("2");
        // With only the lower bound filled, next keeps the wizard on step index 1, the range step.
        wizard.findViewById(R.id.create_response_type_activity_next_button).performClick();
        assertEquals(1, wizard.currentStep);
        ((EditText) range.findViewById(R.id.create_response_type_step_two_number_to_selected_text)).setText("6");
        // Once both bounds are filled, next goes from the range step straight to the preview step.
        nextStep(wizard, "createResponseTypeStepFourFragment");
        name(wizard, "Seats", compose);
        JsonObject seats = listed("Seats").getAsJsonObject("response").getAsJsonArray("selectable_answers").get(0).getAsJsonObject();
        // The bounds typed as 2 and 6 are stored on the first selectable answer.
        assertEquals(2, seats.get("min_value").getAsInt());
        assertEquals(6, seats.get("max_value").getAsInt());

        wizard = openWizard(compose);
        kind(wizard, "Date");
        View dates = nextStep(wizard, "createResponseTypeStepTwoFragmentDate");
        ListView list = dates.findViewById(R.id.create_response_type_step_two_date_fragment_listview);
        // Five days ahead keeps both chosen dates in the future relative to the clock of the test
        // run.
        LocalDate day = LocalDate.now().plusDays(5);
        waitFor("the first date row", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.list_item_create_date_response_container).performClick();
        pickDateTime(day, 19, 0);
        dates.findViewById(R.id.create_response_type_step_two_date_fragment_add_button).performClick();
        // The second date row has no value yet, so next stays on step index 1.
        wizard.findViewById(R.id.create_response_type_activity_next_button).performClick();
        assertEquals(1, wizard.currentStep);
        waitFor("the second date row", () -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(R.id.list_item_create_date_response_container).performClick();
        pickDateTime(day.plusDays(1), 20, 0);
        nextStep(wizard, "createResponseTypeStepFourFragment");
        name(wizard, "Dinner", compose);

        assertEquals(MessageLayout.Type.Dates, shownType(compose).getLayout().getType());
        ((EditText) compose.findViewById(R.id.new_message_activity_input_text)).setText("Which evening suits you?");
        send(main, compose, true);
        JsonArray answers = lastQuestion(club).getAsJsonObject("response").getAsJsonArray("selectable_answers");
        assertEquals(2, answers.size());
        // Each answer's text is LocalDate's ISO form followed by the picked time, so the second
        // row gives that day plus " 20:00".
        assertEquals(day.plusDays(1) + " 20:00", answers.get(1).getAsJsonObject().get("text").getAsString());
    }
}
