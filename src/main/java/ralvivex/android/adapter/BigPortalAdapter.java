/*
 * Shows the profile's big-portal entries as rows, each with an on/off switch and a safe-search
 * checkbox. The list is read from the owning activity's profile on every count and bind. Toggling
 * a control writes straight back to the BigPortalEntry, and the switch also greys out the rest of
 * the row through setEnabled. While the manager is paired, both controls are disabled.
 */
package ralvivex.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ralvivex.android.JusprogApplication;
import ralvivex.android.R;
import ralvivex.android.RuleItemType;
import ralvivex.android.activities.FilterRulesActivity;
import ralvivex.android.data.model.BigPortalEntry;

public class BigPortalAdapter extends FilterAdapter {
    public BigPortalAdapter(FilterRulesActivity activity){ super(activity); }

    @Override
    public int getItemViewType(int position) { return RuleItemType.BigPortal.ordinal(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createBigPortalsViewHolder(parent);
    }

    private ViewHolder_BigPortals createBigPortalsViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item_big_portals, parent, false);
        return new ViewHolder_BigPortals(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindBigPortal((ViewHolder_BigPortals) holder, position);
    }

    @Override
    public int getItemCount() {
        // Counted live from the profile, so changes to that list show only after the adapter is
        // notified.
        return activity.profile.getBigPortals().size();
    }

    private void bindBigPortal(ViewHolder_BigPortals holder, int position) {
        final BigPortalEntry portal = activity.profile.getBigPortals().get(position);
        boolean switchActive = portal.getIsActivated();
        // A recycled row still holds the listeners of the portal it showed before.
        holder.RuleSwitch.setOnCheckedChangeListener(null);
        holder.SafeSearch.setOnCheckedChangeListener(null);
        // Listeners were cleared above, so these setChecked calls cannot write this row's state
        // into the portal the recycled view showed before.
        holder.RuleSwitch.setChecked(switchActive);
        // The checkbox is shown only for portals that support safe search, but its checked state
        // is set either way.
        if(!portal.getHasSafeSearch()) {
            holder.SafeSearch.setVisibility(View.GONE);
        } else {
            holder.SafeSearch.setVisibility(View.VISIBLE);
        }
        holder.SafeSearch.setChecked(portal.isSafeModeEnabled());

        // A name that contains the checked substring is replaced by a string resource; any other
        // name is shown as stored.
        holder.Name.setText(portal.getName().contains("twitter") ? activity.getText(R.string.twitter_new_name) : portal.getName());
        holder.Info.setText(portal.getInfo());

        // Both controls are disabled while paired, and setEnabled below does not re-enable
        // SafeSearch in that state.
        if (JusprogApplication.getInstance().jpManager.isJPMManagerPaired()) {
            holder.RuleSwitch.setEnabled(false);
            holder.SafeSearch.setEnabled(false);
        }
        // Turning the switch updates both the row's look and the portal's activated flag.
        holder.RuleSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            holder.setEnabled(isChecked);
            portal.setActivated(isChecked);
        });
        holder.SafeSearch.setOnCheckedChangeListener((v, isChecked) -> portal.setSafeModeEnabled(isChecked));
        // Applies the starting state after the listeners are in place; it changes only labels and
        // enabled flags, so it fires neither listener.
        holder.setEnabled(switchActive);
    }

    class ViewHolder_BigPortals extends RecyclerView.ViewHolder {
        TextView Name;
        TextView Info;

        CheckBox SafeSearch;
        Switch RuleSwitch;

        ViewHolder_BigPortals(View itemView) {
            super(itemView);
            Name        = itemView.findViewById(R.id.BigPortal_Name);
            Info        = itemView.findViewById(R.id.PortalDescription);
            SafeSearch  = itemView.findViewById(R.id.cb_SafeSearch);
            RuleSwitch  = itemView.findViewById(R.id.PortalSwitch);
        }

        /**
         * When disabled, the row greys out its texts and checkbox but leaves the switch itself
         * enabled, so the portal can be turned back on.
         */
        void setEnabled(boolean enabled) {
            if(enabled) {
                RuleSwitch.setText(R.string.enabled);
                itemView.setEnabled(true);
                if (!JusprogApplication.getInstance().jpManager.isJPMManagerPaired()) {
                    SafeSearch.setEnabled(true);
                }
                Name.setEnabled(true);
                Info.setEnabled(true);
            } else {
                RuleSwitch.setText(R.string.disabled);
                itemView.setEnabled(false);
                SafeSearch.setEnabled(false);
                Name.setEnabled(false);
                Info.setEnabled(false);
            }
        }
    }
}
