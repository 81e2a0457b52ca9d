package ralvivex.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ralvivex.android.JusprogApplication;
import ralvivex.android.R;
import ralvivex.android.ToolBarItemListener;
import ralvivex.android.adapter.BigPortalAdapter;
import ralvivex.android.adapter.FilterAdapter;
import ralvivex.android.adapter.FilterRulesAdapter;
import ralvivex.android.data.model.BigPortalEntry;
import ralvivex.android.data.model.FilteredUrl;
import ralvivex.android.data.model.FilteredUrl.FilterType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.fragments.EasyreadBottomsheetFragment;
import ralvivex.android.utils.Utility;

/**
 * Edits either the filter rules or the big-portal list of the profile passed in EXTRA_PROFILE, and
 * hands both lists back as the result when the user leaves with back.
 */
public class FilterRulesActivity extends BaseActivity implements NoticeDialogListener {

    /**
     * The edit dialog has already changed the rule object inside the list, so only the row needs
     * redrawing here.
     */
    @Override
    public void onDialogPositiveClickUpdate(DialogFragment dialog, int position) {
        // User touched the positive button in update mode of the Dialog
        ((FilterRulesAdapter) madapter).RuleChanged = true;
        madapter.notifyItemChanged(position);
    }

    /**
     * Add or edit dialog for one URL rule. Its view is built in the constructors rather than in
     * onCreateDialog, so the constructors can prefill the text and the radio choice.
     */
    public static class RuleDialog extends DialogFragment {

        private Context context;
        private View v;
        private EditText editUrl;
        private RadioGroup rg;
        private ImageView helpTooltip;
        private DialogInterface.OnClickListener DialogClickListener;
        private String DialogPosButtonText, DialogTitle, DialogMessage;
        /**
         * Maps radio button view ids to filter types, filled in the common init. The capacity of 3
         * matches the three buttons.
         */
        private SparseArray<FilteredUrl.FilterType> RadioBtnID2FilterType = new SparseArray<>(3);
        FilteredUrl rule;
        String requested_url;

        /**
         * The fragment manager recreates the dialog with this constructor (rotation, process
         * restore); onCreateDialog then builds it again from the arguments.
         */
        public RuleDialog() {
        }

        /**
         * Create new Dialog to input Filter Rules
         */
        private RuleDialog(Context context, List<FilteredUrl> rules, String message) {
            // The common init must run first, because the listener below uses editUrl, rg and the
            // id map that it sets up.
            this(context, message);
            DialogClickListener = (dialog, which) -> {
                // User touched the positive button in the Dialog
                String newFilterText = editUrl.getText().toString().toLowerCase();

                // On a conflict no rule is created. The AlertDialog still closes on the positive
                // button, so the typed text is lost.
                if (Utility.checkURLExist(newFilterText, rules)) {
                    // Anchored to rcFilterView, so the context must be an Activity whose layout
                    // contains that view.
                    Snackbar.make(((Activity) context).findViewById(R.id.rcFilterView), R.string.rule_conflict, Snackbar.LENGTH_LONG).show();
                } else {
                    int checkedRadioButtonId = rg.getCheckedRadioButtonId();
                    // The layout checks the first button (OFF), so a new rule always has a type.
                    FilterType filterType = RadioBtnID2FilterType.get(checkedRadioButtonId);

                    rule = new FilteredUrl(newFilterText, filterType);
                    // Send the positive button event back to the host activity
                    listener.onDialogPositiveClick(this);
                }
            };
        }

        /**
         * By add new URL to rule list.
         */
        RuleDialog(Context context, String requested_url, String message) {
            // This path sets no conflict check of its own; it prefills the requested URL and
            // preselects ALLOWED.
            this(context, message);
            this.editUrl.setText(requested_url);
            this.requested_url = requested_url;
            getArguments().putString("url", requested_url);
            // The map is searched by value to find the view id of the ALLOWED button, which is
            // then checked.
            int radioBtnIndex = RadioBtnID2FilterType.indexOfValue(FilterType.ALLOWED);
            int key = RadioBtnID2FilterType.keyAt(radioBtnIndex);
            this.rg.check(key);
            DialogClickListener = (dialog, which) -> {
                // User touched the positive button in the Dialog
                String newFilterText = editUrl.getText().toString().toLowerCase();

                FilterType filterType = RadioBtnID2FilterType.get(this.rg.getCheckedRadioButtonId());

                rule = new FilteredUrl(newFilterText, filterType);
                // Send the positive button event back to the host activity
                listener.onDialogPositiveClick(this);
            };
        }

        /**
         * To edit an existing URL rule in ChangeMode
         */
        public RuleDialog(Context context, List<FilteredUrl> activeRules, int position,
                          String message) {
            this(context, message);

            // The live list entry is used, not a copy, so the listener below changes the rule in
            // place.
            final FilteredUrl entry = activeRules.get(position);
            this.editUrl.setText(entry.getUrl());
            getArguments().putInt("position", position);

            int radioBtnIndex = RadioBtnID2FilterType.indexOfValue(entry.getFilterType());
            int key = RadioBtnID2FilterType.keyAt(radioBtnIndex);
            this.rg.check(key);

            // This replaces the "set" title and Save button text from the common init, so it must
            // come after this(...).
            this.DialogTitle = context.getString(R.string.adjust_filter);
            this.DialogPosButtonText = context.getString(R.string.BtnUpdate);

            DialogClickListener = (dialog, which) -> {
                // User touched the positive button in the Dialog
                String newFilterText = this.editUrl.getText().toString().toLowerCase();

                // The edited position is passed along with the list, so the rule is not checked
                // against itself.
                if (Utility.checkURLExist(newFilterText, activeRules, position)) {
                    Snackbar.make(((Activity) this.context).findViewById(R.id.rcFilterView), R.string.rule_conflict, Snackbar.LENGTH_LONG).show();
                } else {
                    entry.setUrl(newFilterText);
                    entry.setFilterType(RadioBtnID2FilterType.get(this.rg.getCheckedRadioButtonId()));
                    // Send the positive button event back to the host activity
                    listener.onDialogPositiveClickUpdate(this, position);
                }
            };
        }

        /**
         * Common Init
         */
        private RuleDialog(Context context, String message) {
            // Common init, used by every constructor. It inflates the dialog view, builds the id
            // map and sets the default title and button text. The arguments keep what a recreated
            // dialog needs to be built again.
            this.context = context;
            Bundle args = new Bundle();
            args.putString("message", message);
            setArguments(args);

            this.v = View.inflate(context, R.layout.rule_dialog, null);
            this.editUrl = v.findViewById(R.id.editFilter);
            this.rg = v.findViewById(R.id.radioGroup);
            this.helpTooltip = v.findViewById(R.id.helpTooltip);
            helpTooltip.setOnClickListener(view -> {
                Snackbar snack = Snackbar.make(v, context.getString(R.string.help_tooltip_message), Snackbar.LENGTH_LONG);
                TextView textView = snack.getView().findViewById(R.id.snackbar_text);
                textView.setMaxLines(3);
                // 5000 ms replaces LENGTH_LONG so the help text, which may need up to three lines,
                // stays up longer.
                snack.setDuration(5000);
                snack.show();
            });

            final RadioButton radioButton1 = v.findViewById(R.id.radioButton1);
            final RadioButton radioButton2 = v.findViewById(R.id.radioButton2);
            final RadioButton radioButton3 = v.findViewById(R.id.radioButton3);

            radioButton1.setText(context.getResources().getString(R.string.filter_off));
            radioButton2.setText(context.getResources().getString(R.string.filter_block));
            radioButton3.setText(context.getResources().getString(R.string.filter_allowed));

            // The pairing of buttons and types must match the labels set above: 1 is OFF, 2 is
            // BLOCKED, 3 is ALLOWED.
            RadioBtnID2FilterType.put(radioButton1.getId(), FilterType.OFF);
            RadioBtnID2FilterType.put(radioButton2.getId(), FilterType.BLOCKED);
            RadioBtnID2FilterType.put(radioButton3.getId(), FilterType.ALLOWED);

            this.DialogTitle = context.getString(R.string.set_filter);
            this.DialogPosButtonText = context.getString(R.string.BtnSave);
            this.DialogMessage = message;
        }

        // Use this instance of the interface to deliver action events
        private NoticeDialogListener listener;

        /**
         * The activity that creates an instance of this dialog fragment must
         * implement this interface in order to receive event callbacks.
         * Each method passes the DialogFragment in case the host needs to query it.
         */
        @Override
        public void onAttach(Context context) {
            // The host activity must implement NoticeDialogListener. The positive button callbacks
            // rely on listener being set here.
            super.onAttach(context);
            // Verify that the host activity implements the callback interface
            try {
                // Instantiate the NoticeDialogListener so we can send events to the host
                listener = (NoticeDialogListener) context;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(this.context.toString()
                        + " must implement NoticeDialogListener"
                );
            }
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (v == null) {
                // Recreated: the constructor that first made the dialog builds it again from the
                // arguments and the host's rules, and this fragment shows what it built.
                Bundle args = requireArguments();
                String message = args.getString("message");
                RuleDialog made = args.containsKey("url")
                        ? new RuleDialog(requireActivity(), args.getString("url"), message)
                        : args.containsKey("position")
                        ? new RuleDialog(requireActivity(), ((FilterRulesActivity) requireActivity()).profile.getFilteredUrls(), args.getInt("position"), message)
                        : new RuleDialog(requireActivity(), ((FilterRulesActivity) requireActivity()).profile.getFilteredUrls(), message);
                made.listener = listener;
                v = made.v;
                DialogTitle = made.DialogTitle;
                DialogPosButtonText = made.DialogPosButtonText;
                DialogMessage = made.DialogMessage;
                DialogClickListener = made.DialogClickListener;
            }
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
            // All content comes from fields the constructors filled; the dialog only assembles
            // them.
            builder.setTitle(DialogTitle)
                    .setMessage(DialogMessage)
                    .setView(v)
                    .setPositiveButton(DialogPosButtonText, DialogClickListener)
                    .setNegativeButton(R.string.BtnCancle, (dialog, which) -> dialog.cancel());
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public static final String EXTRA_PROFILE = "profile";

    public static final String EXTRA_BIGPORTAL = "bigportal";

    public static final long ID_EMPTY = -2;

    int NUM_BIG_PORTALS;

    private Integer easytextid;

    public RecyclerView.Adapter madapter;

    public UserProfile profile;

    private ProfilesDBHelper DB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_rules);

        final Intent intent = getIntent();

        // The profile extra must be present; the next lines dereference it. A recreated screen
        // goes on with the profile as edited so far.
        profile = savedInstanceState != null ? savedInstanceState.getParcelable(EXTRA_PROFILE) : intent.getParcelableExtra(EXTRA_PROFILE);
        TextView settingProfile = findViewById(R.id.textView_profileEditing);
        settingProfile.setText(getString(R.string.settingOnProfile, profile.getName()));

        FloatingActionButton fab = findViewById(R.id.fab);
        // While paired with the JPM manager, rules can't be added or saved: the FAB and the save
        // menu are left out.
        if (JusprogApplication.getInstance().jpManager.isJPMManagerPaired()) {
            fab.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = findViewById(R.id.rcFilterView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        Toolbar toolbar = findViewById(R.id.toolbar_filter);
        if (!JusprogApplication.getInstance().jpManager.isJPMManagerPaired()) {
            toolbar.inflateMenu(R.menu.filter_menu);
            toolbar.setOnMenuItemClickListener(ToolBarItemListener.Save(this));
        }
        // The subtitle names the logged-in user, which can differ from the profile being edited.
        toolbar.setSubtitle(getString(R.string.logged_in_as, UserSession.getInstance().getUserProfile().getName()));

        // Only the presence of EXTRA_BIGPORTAL matters; its value is never read.
        if (intent.hasExtra(EXTRA_BIGPORTAL)) {
            easytextid = R.string.et_big_portals;
            toolbar.setTitle(R.string.big_portals);
            madapter = new BigPortalAdapter(this);
            fab.setVisibility(View.GONE);

            // On the first visit an empty portal list is seeded from the profile's age level. The
            // list is stored in the profile, so it is returned on back.
            if (profile.getBigPortals().isEmpty()) {
                infoDialog(R.string.bigPortalsMessage);
                List<BigPortalEntry> bigPortals = Utility.getBigPortals(profile.getAgeLevel());
                profile.setBigPortals(bigPortals);
            }

            Drawable divider = ContextCompat.getDrawable(this, R.drawable.list_divider_accent);
            recyclerView.addItemDecoration(new FilterAdapter.RuleDecorator(divider));
        } else {
            easytextid = R.string.et_filter_rules;
            toolbar.setTitle(getString(R.string.FilterRules_Title));
            madapter = new FilterRulesAdapter(this);

            if (profile.getFilteredUrls().isEmpty()) {
                infoDialog(R.string.filterRuleMessage);
            }
        }

        recyclerView.setAdapter(madapter);

        ImageView btn_easyread = findViewById(R.id.btn_easyread);
        btn_easyread.setOnClickListener((View view) -> {
            EasyreadBottomsheetFragment.newInstance(easytextid)
                    .show(getSupportFragmentManager(), "EasyReadBottomDialog");
        });
    }

    void infoDialog(int message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * Returns both lists as the result and finishes directly. The casts need the profile to hold
     * ArrayLists.
     */
    @Override
    public void onBackPressed() {
        Log.d("onBackPress", "the right implementation");
        final Intent intent = new Intent();
        intent.putParcelableArrayListExtra("rules", (ArrayList<? extends Parcelable>) profile.getFilteredUrls());
        intent.putParcelableArrayListExtra("portals", (ArrayList<? extends Parcelable>) profile.getBigPortals());
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_PROFILE, profile);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void addRule(View view) {

        // The profile name is passed as the dialog message.
        RuleDialog ruleDialog = new RuleDialog(this, profile.getFilteredUrls(), profile.getName());
        ruleDialog.show(getSupportFragmentManager(), "addRule");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // User touched the positive button in add mode of the Dialog
        Log.d("DialogPositiveClick", "method entered");
        RuleDialog ruleDialog = (RuleDialog) dialog;
        // The new rule goes at the end, so its index is size - 1. For example, after adding a
        // fifth rule the inserted row is 4. The adapter cast holds only in filter rules mode.
        profile.getFilteredUrls().add(ruleDialog.rule);
        ((FilterRulesAdapter) madapter).RuleChanged = true;
        madapter.notifyItemInserted(profile.getFilteredUrls().size() - 1);
    }
}
