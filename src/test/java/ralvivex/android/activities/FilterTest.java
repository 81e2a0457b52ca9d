/*
 * Drives the child filter screens as a parent and checks what lands in the stored profile. The
 * first test builds a new child through the standard-filter, portal and rule screens opened from
 * the add screen, reads the saved profile back, then reopens each screen to see the stored values
 * shown. The second rebuilds the rules screen by recreation and from a saved bundle with a
 * parcelled intent while dialogs are open; the third binds one portal row holder to two positions.
 * Each test starts with the adult Mum stored, and filterScreen logs her in.
 */
package ralvivex.android.activities;

import static org.junit.Assert.*;
import static ralvivex.android.activities.ProfilesTest.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ralvivex.android.R;
import ralvivex.android.adapter.FilterRulesAdapter;
import ralvivex.android.data.model.BigPortalEntry;
import ralvivex.android.data.model.FilteredUrl;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;

/** Job 8: a child's standard filters, portals and URL rules. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    @Before
    public void setUp() {
        prepare();
        store(ProfileType.Adult, "Mum", "secret1", -1);
    }

    @Test
    public void childFiltersComeBackToTheProfileAndAreStored() {
        Activity manage = loginAs("Mum", "secret1");
        Activity add = addProfile(manage, R.id.fabChild);
        type(add, R.id.editName, "Tom");
        type(add, R.id.editPassword1, "kid");
        type(add, R.id.editPassword2, "kid");

        tap(add, R.string.title_standard_filter);
        Activity standard = next(add);
        // Each click flips a switch once; after saving, age-XML is expected off, so that switch
        // starts on.
        switchOf(standard, R.id.switch_agede).performClick();
        switchOf(standard, R.id.switch_unknown_pages).performClick();
        // The first Switch in the blocked-apps layout; after saving, messenger is expected
        // unblocked and tor blocked.
        firstAppSwitch(standard).performClick();
        back(add, standard);

        // Kept so later screens can click it again: it moves on to portals, then to rules, then
        // ends the add screen.
        View nextStep = tap(add, R.string.btn_next_step);
        Activity portals = next(add);
        // A dialog shown on entering the portal screen is confirmed before any row is touched; the
        // rules screen does the same.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        CompoundButton portal0 = portal(portals, 0).findViewById(R.id.PortalSwitch);
        CheckBox safe1 = portal(portals, 1).findViewById(R.id.cb_SafeSearch);
        // Start states are recorded so the stored values are checked as their negation rather than
        // as fixed defaults.
        boolean active0 = portal0.isChecked(), safe = safe1.isChecked();
        portal0.performClick();
        safe1.performClick();
        back(add, portals);

        nextStep.performClick();
        Activity rules = next(add);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        addRule(rules, "kids.example", R.id.radioButton3);
        addRule(rules, "bad.example", R.id.radioButton2);
        addRule(rules, "x.example", R.id.radioButton1);
        addRule(rules, "y.example", R.id.radioButton1);
        // Same host in other case with another type: refused with the conflict snackbar, so the
        // list stays at four.
        addRule(rules, "KIDS.example", R.id.radioButton2);
        assertEquals(rules.getString(R.string.rule_conflict), snackbar(rules));
        assertEquals(4, list(rules).getAdapter().getItemCount());

        // A plain click on a row opens the edit dialog filled with that rule's URL.
        row(rules, R.id.rcFilterView, "bad.example").performClick();
        AlertDialog edit = dialog();
        EditText url = edit.findViewById(R.id.editFilter);
        assertEquals("bad.example", url.getText().toString());
        url.setText("worse.example");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(row(rules, R.id.rcFilterView, "worse.example"));

        // Two long presses select both rows; the adapter's action-mode delete then removes them
        // together.
        row(rules, R.id.rcFilterView, "x.example").performLongClick();
        row(rules, R.id.rcFilterView, "y.example").performLongClick();
        ((FilterRulesAdapter) list(rules).getAdapter()).actionMode.getMenu()
                .performIdentifierAction(R.id.MenuItemDelete, 0);
        idle();
        assertNull(row(rules, R.id.rcFilterView, "x.example"));
        addRule(rules, "z.example", 0); // no button chosen: Off
        assertNotNull(row(rules, R.id.rcFilterView, "z.example"));
        back(add, rules);

        nextStep.performClick();
        // The third next-step click ends the add screen and returns to the profile list, after
        // which the stored profile is read back.
        returnTo(manage, add);
        // Tom is the only child, so index 0.
        UserProfile tom = children().get(0);
        assertFalse(tom.isAgeXmlEnabled());
        assertTrue(tom.isOTFCheckEnabled());
        assertTrue(tom.isBlockIfNoDecision());
        assertFalse(tom.isBlockAppEnabled("messenger"));
        assertTrue(tom.isBlockAppEnabled("tor"));
        List<BigPortalEntry> stored = tom.getBigPortals();
        assertEquals(!active0, stored.get(0).getIsActivated());
        assertEquals(!safe, stored.get(1).isSafeModeEnabled());
        // x and y were deleted, bad became worse and the upper-case duplicate was refused.
        assertEquals(Set.of("kids.example ALLOWED", "worse.example BLOCKED", "z.example OFF"), rules(tom));

        // opened again, each screen shows what was stored
        Activity again = open(manage, "Tom");
        tap(again, R.string.title_standard_filter);
        standard = next(again);
        assertFalse(switchOf(standard, R.id.switch_agede).isChecked());
        assertFalse(firstAppSwitch(standard).isChecked());
        back(again, standard);
        tap(again, R.string.big_portals);
        portals = next(again);
        assertEquals(!active0, ((CompoundButton) portal(portals, 0).findViewById(R.id.PortalSwitch)).isChecked());
        back(again, portals);
        again.findViewById(R.id.btn_startRulesActivity).performClick();
        rules = next(again);
        assertNotNull(row(rules, R.id.rcFilterView, "worse.example"));
        // kids, worse and z remain.
        assertEquals(3, list(rules).getAdapter().getItemCount());
    }

    @Test
    public void ruleDialogAndRulesOutliveRecreationAndSelectionEndsClean() {
        ActivityController<FilterRulesActivity> screen = filterScreen(false);
        Intent start = parcelled(screen.getIntent()); // as the system keeps it
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // An asterisk is taken as an ordinary rule and later stored as BLOCKED.
        addRule(screen.get(), "*", R.id.radioButton2);
        addRule(screen.get(), "a.example", R.id.radioButton3);
        assertEquals(2, list(screen.get()).getAdapter().getItemCount());

        // rotated while the add dialog shows, process restored while the edit dialog shows
        screen.get().findViewById(R.id.fab).performClick();
        // Recreated with the add dialog open: dialog() then yields the restored one, which saves
        // b.example with no type chosen, stored as OFF.
        screen.recreate();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editFilter)).setText("b.example");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Opens the edit dialog for a.example; the state saved next includes it, and a fresh
        // controller is built from that bundle and the parcelled start intent.
        row(screen.get(), R.id.rcFilterView, "a.example").performClick();
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        screen = Robolectric.buildActivity(FilterRulesActivity.class, start).setup(state);
        d = dialog();
        ((EditText) d.findViewById(R.id.editFilter)).setText("c.example");
        // The restored edit dialog still targets a.example, so confirming renames it to c.example
        // and keeps ALLOWED.
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Set.of("* BLOCKED", "c.example ALLOWED", "b.example OFF"), rules(screen.get().profile));

        // long-pressing the only selected rule again ends the selection: a click edits
        row(screen.get(), R.id.rcFilterView, "b.example").performLongClick();
        // The first long press selects, this one deselects; with no rule selected the selection
        // ends, so the following click edits instead of selecting.
        row(screen.get(), R.id.rcFilterView, "b.example").performLongClick();
        row(screen.get(), R.id.rcFilterView, "b.example").performClick();
        assertEquals("b.example", ((EditText) dialog().findViewById(R.id.editFilter)).getText().toString());
    }

    @Test
    public void recycledPortalRowShowsAndKeepsEachPortalsSettings() {
        // Opened with EXTRA_BIGPORTAL, so the list holds the profile's portals.
        FilterRulesActivity portals = filterScreen(true).get();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = portals.madapter;
        // A holder made directly from the adapter, outside the RecyclerView's own recycling, so
        // the same one can be bound twice.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(portals), adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 3); // twitter: off at 12, no safe search
        adapter.bindViewHolder(holder, 0); // google: on, safe search
        // Binding position 0 afterwards must leave portal 3 inactive in the profile and show the
        // safe-search box again.
        assertFalse(portals.profile.getBigPortals().get(3).getIsActivated());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.cb_SafeSearch).getVisibility());
    }

    /** The rules (or portals) screen of a new child of 12, opened by a logged-in parent. */
    private static ActivityController<FilterRulesActivity> filterScreen(boolean portals) {
        loginAs("Mum", "secret1");
        // The value store returns becomes the screen's profile extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterRulesActivity.class)
                .putExtra(FilterRulesActivity.EXTRA_PROFILE, store(ProfileType.Child, "Tom", "kid", 12));
        if (portals) intent.putExtra(FilterRulesActivity.EXTRA_BIGPORTAL, true);
        return Robolectric.buildActivity(FilterRulesActivity.class, intent).setup();
    }

    private static void addRule(Activity rules, String url, int radioId) {
        rules.findViewById(R.id.fab).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editFilter)).setText(url);
        // 0 leaves the dialog's default type untouched.
        if (radioId != 0) ((RadioButton) d.findViewById(radioId)).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static void back(Activity caller, Activity screen) {
        screen.onBackPressed();
        returnTo(caller, screen);
    }

    private static Switch switchOf(Activity a, int id) { return a.findViewById(id); }

    private static Switch firstAppSwitch(Activity standard) {
        ViewGroup apps = standard.findViewById(R.id.blocked_apps_layout);
        // No bound on i, so the layout must hold at least one Switch.
        for (int i = 0; ; i++) {
            if (apps.getChildAt(i) instanceof Switch) return (Switch) apps.getChildAt(i);
        }
    }

    private static RecyclerView list(Activity a) { return a.findViewById(R.id.rcFilterView); }

    private static View portal(Activity portals, int position) {
        idle();
        // The holder is null for a position not laid out, so the row must be on screen.
        return list(portals).findViewHolderForAdapterPosition(position).itemView;
    }

    private static Set<String> rules(UserProfile p) {
        // A set of URL and type strings, so the comparison ignores rule order.
        Set<String> out = new HashSet<>();
        for (FilteredUrl u : p.getFilteredUrls()) out.add(u.getUrl() + " " + u.getFilterType());
        return out;
    }
}
