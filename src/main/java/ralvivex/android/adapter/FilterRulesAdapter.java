/*
 * Lists the profile's filtered URLs, each with a coloured rule-type label, and lets the user edit
 * a rule with a click or select several rules with a long press. A click outside selection mode
 * opens the rule dialog for that position. A long press toggles selection and, if the selection is
 * non-empty and no mode is running, starts a contextual action mode that shares the SelectedViews
 * list. Inside the mode clicks toggle selection, and emptying the selection finishes the mode.
 * Both listeners are attached only when the manager is not paired.
 */
package ralvivex.android.adapter;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ralvivex.android.ActionBar;
import ralvivex.android.JusprogApplication;
import ralvivex.android.R;
import ralvivex.android.RuleItemType;
import ralvivex.android.activities.FilterRulesActivity;
import ralvivex.android.data.model.FilteredUrl;

public class FilterRulesAdapter extends FilterAdapter {

    /**The field indicates whether an existing rule was changed.*/
    public boolean RuleChanged = false;
    /**
     * Non-null only while the contextual mode runs; the click listener checks it to choose between
     * editing and selecting.
     */
    public ActionMode actionMode = null;
    /**
     * Adapter positions of the selected rows; ActionBar receives this same list object.
     */
    private List<Integer> SelectedViews;

    public FilterRulesAdapter(FilterRulesActivity activity) {
        super(activity);
        // The size is only an initial capacity; the list starts empty.
        SelectedViews = new ArrayList<>(activity.profile.getFilteredUrls().size());
    }

    @Override
    public int getItemViewType(int position) { return RuleItemType.FilterRule.ordinal(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createFilterRuleViewHolder(parent);
    }

    private ViewHolder_FilterRules createFilterRuleViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item, parent, false);
        final ViewHolder_FilterRules vh = new ViewHolder_FilterRules(view);

        if (!JusprogApplication.getInstance().jpManager.isJPMManagerPaired()) {
            view.setOnClickListener(v -> {
                // The position is read at click time, because the holder may have been rebound to
                // another row.
                int position = vh.getAdapterPosition();

                if (actionMode == null) {
                    onRuleClick(position);
                } else {
                    toggleSelection(v, position);
                }
            });

            view.setOnLongClickListener(v -> {
                toggleSelection(v, vh.getAdapterPosition());

                // A long click that emptied the selection has ended the mode; none starts again.
                if (actionMode == null && !SelectedViews.isEmpty()) {
                    // The callback gets the live selection list, the profile's rule list and the
                    // activity's adapter cast back to this type.
                    ActionBar callback = new ActionBar(SelectedViews, activity.profile.getFilteredUrls(), (FilterRulesAdapter) activity.madapter);
                    actionMode = activity.startSupportActionMode(callback);
                }

                return true;
            });
        }

        return vh;
    }

    private void toggleSelection(View itemView, int position) {
        // The selected flag set in bindFilterRule decides the toggle direction. Casting to Integer
        // makes remove take out the value, so for position 3 the entry 3 is removed, not the
        // element at index 3.
        if(itemView.isSelected()){
            SelectedViews.remove((Integer) position);
        } else {
            SelectedViews.add(position);
            Log.d("ToggleSelection", position + "\t" + ((TextView) itemView.findViewById(R.id.textUrl)).getText());
        }

        // Rebinding the row refreshes its selected flag and background.
        notifyItemChanged(position);

        // Emptying the selection finishes the mode and clears the field, so the next click edits a
        // rule again.
        if(SelectedViews.size() == 0) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindFilterRule((ViewHolder_FilterRules) holder, position);
    }

    @Override
    public int getItemCount() {
        return activity.profile.getFilteredUrls().size();
    }

    private void bindFilterRule(ViewHolder_FilterRules vh, int position) {
        FilteredUrl rule = activity.profile.getFilteredUrls().get(position);

        int color;
        String type;
        // Any other type gets an empty label in gray.
        switch(rule.getFilterType()) {
            case BLOCKED:
                type = activity.getResources().getString(R.string.filter_block);
                color = Color.RED;
                break;
            case ALLOWED:
                type = activity.getResources().getString(R.string.filter_allowed);
                color = Color.GREEN;
                break;
            case OFF:
                type = activity.getResources().getString(R.string.filter_off);
                color = Color.BLUE;
                break;
            default:
                type = "";
                color = Color.GRAY;
        }

        vh.url.setText(rule.getUrl());
        vh.type.setText(type);
        vh.type.setTextColor(color);

        // Selection is applied again on every bind because a recycled view still carries the
        // previous row's selected state.
        if(!SelectedViews.contains(position)) {
            vh.itemView.setSelected(false);
            vh.itemView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            vh.itemView.setSelected(true);
            vh.itemView.setBackgroundResource(R.drawable.list_item_selected);
        }
    }

    private void onRuleClick(int position) {
        List<FilteredUrl> urls = activity.profile.getFilteredUrls();

        // Opens the edit dialog for the rule at this position in the profile's list.
        FilterRulesActivity.RuleDialog addDialog = new FilterRulesActivity.RuleDialog(activity, urls, position, activity.profile.getName());
        addDialog.show(activity.getSupportFragmentManager(), "UpdateRule");
    }

    public class ViewHolder_FilterRules extends RecyclerView.ViewHolder {
        TextView url;
        public TextView type;

        ViewHolder_FilterRules(View itemView) {
            super(itemView);
            url  = itemView.findViewById(R.id.textUrl);
            type = itemView.findViewById(R.id.textRuleType);
        }
    }
}
