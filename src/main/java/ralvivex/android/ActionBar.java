/*
 * Runs the contextual action mode for a list of filter rules. Starting the mode inflates the
 * context menu, and the delete item removes every rule whose index is in the shared selection
 * list. Ending the mode empties that selection and clears the adapter's reference to the mode. The
 * selection list, rule list and adapter come from the caller and are changed in place, so the
 * caller sees the removals and the cleared selection.
 */
package ralvivex.android;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;
import java.util.List;

import ralvivex.android.adapter.FilterRulesAdapter;
import ralvivex.android.data.model.FilteredUrl;

public class ActionBar implements ActionMode.Callback {
    private FilterRulesAdapter adapter;
    private List<Integer> selectedPos;
    private List<FilteredUrl> items;

    public ActionBar(List<Integer> selectedPos, List<FilteredUrl> items, FilterRulesAdapter adapter) {
        this.selectedPos = selectedPos;
        this.items = items;
        this.adapter = adapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu was not changed here, so nothing is
        // refreshed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.MenuItemDelete:

                // Items are gathered first and removed after the loop, because removing by index
                // inside it would shift later indices; with selection {1,3} on five items, in-loop
                // removal would delete items 1 and 4.
                List<FilteredUrl> removeItems = new ArrayList<>(selectedPos.size());

                for (int pos : selectedPos) {
                    removeItems.add(this.items.get(pos));
                }

                // removeAll drops every element equal to a collected one, so rules that are equal
                // by equals() are removed together.
                this.items.removeAll(removeItems);
                this.adapter.RuleChanged = true;
                this.adapter.notifyDataSetChanged();
                // finish() ends the mode, which leads to onDestroyActionMode and so empties the
                // selection.
                actionMode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        this.selectedPos.clear();
        this.adapter.actionMode = null;
        this.adapter.notifyDataSetChanged();
    }
}
