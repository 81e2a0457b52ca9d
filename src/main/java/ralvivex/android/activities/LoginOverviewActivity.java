/*
 * Lists every adult and child profile from the profile database under two headers, each row with a
 * password field, a show-password toggle and a login button. onCreate and each onRestart run
 * doNavigationLogic: a negative first-run result opens the setup wizard, otherwise the VPN service
 * is started if needed and the screen logs out, stays open for a forwarded URL request, or checks
 * for an existing session. With a forwarded profile id and URL, a successful adult login opens a
 * rule dialog whose positive click returns through onDialogPositiveClick, which appends the rule
 * to that profile, stores it and clears the request.
 */
package ralvivex.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ralvivex.android.ItemType;
import ralvivex.android.LinkButton;
import ralvivex.android.ProfileRecyclerViewItem;
import ralvivex.android.R;
import ralvivex.android.data.model.FilteredUrl;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.fragments.EasyreadBottomsheetFragment;
import ralvivex.android.utils.FirstRun;
import ralvivex.android.utils.LogInOutUtil;
import ralvivex.android.utils.Utility;
import ralvivex.android.validation.AgeValidator;
import ralvivex.android.vpn.JusProgAccessibilityService;
import ralvivex.android.vpn.VpnServiceJusprog;

/**
 * Also acts as the listener for the rule dialog opened after an adult login, so that dialog's
 * positive click lands in onDialogPositiveClick below.
 */
public class LoginOverviewActivity extends BaseActivity implements NoticeDialogListener {

    private TextView pwdresetBasenumber;
    public static final String EXTRA_LOGOUT = "extra_logout";
    public static final String EXTRA_UNINSTALL = "extra_uninstall";
    /**
     * Read once from EXTRA_LOGOUT in onCreate and never cleared, so while true every navigation
     * pass, including each restart, logs out instead of checking the session.
     */
    boolean doLogout;
    boolean doUninstall;
    public static final String EXTRA_PROFILE_ID = "profile_id";
    public static final String EXTRA_URL = "url_wish";

    /**
     * Together these mark a pending request to allow a URL for a profile: the request counts only
     * when the id is not -1 and the URL is not null, and both are reset after the rule is added.
     */
    long forwardedProfileId;
    String forwardedUrlWish;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_overview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_login);

        TextView versionText = findViewById(R.id.versionTextView);
        versionText.setText("1.3.5");

        RecyclerView mRecyclerView = findViewById(R.id.rcLoginView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        ProfilesDBHelper pdb = ProfilesDBHelper.getInstance(this);
        // Profiles are read only here; onRestart does not rebuild the list, so profiles added
        // elsewhere show up only when the activity is created again.
        List<UserProfile> adultProfileList = pdb.getAllProfiles(ProfileType.Adult.name());
        List<UserProfile> childProfileList = pdb.getAllProfiles(ProfileType.Child.name());

        RecyclerView.Adapter adapter = new LoginAdapter(this, adultProfileList, childProfileList);
        mRecyclerView.setAdapter(adapter);
        Drawable mDivider = ContextCompat.getDrawable(this, R.drawable.list_divider_black);
        // ItemDecorator is an inner class of LoginAdapter, so it needs an adapter instance and the
        // qualified new, hence the cast from the raw Adapter type.
        mRecyclerView.addItemDecoration(((LoginAdapter) adapter).new ItemDecorator(mDivider));

        Intent intent = getIntent();
        doLogout = intent.getBooleanExtra(EXTRA_LOGOUT, false);
        doUninstall = intent.getBooleanExtra(EXTRA_UNINSTALL, false);

        // -1 stands for no forwarded profile when the extra is absent.
        forwardedProfileId = intent.getLongExtra(EXTRA_PROFILE_ID, -1);
        forwardedUrlWish = intent.getStringExtra(EXTRA_URL);


        // finish() in the first-run branch does not return from onCreate, so the lines below still
        // run even after the wizard has been started.
        doNavigationLogic();

       pwdresetBasenumber = findViewById(R.id.pwdResetBaseNumber);
       pwdresetBasenumber.setText(Integer.toString(Utility.getPasswordResetBaseNumber()));
       //Easyread
       ImageView easyRead = findViewById(R.id.btn_easyread);
       easyRead.setOnClickListener(view ->{
           EasyreadBottomsheetFragment.newInstance(R.string.et_login_overview).show(getSupportFragmentManager(),"EasyReadBottomDialog");
       });
    }




    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart is not called on the first start, so each return to this screen re-evaluates
        // first run, logout and session state once.
        doNavigationLogic();
    }

    private void doNavigationLogic() {
        // Only a negative result sends the user to the wizard; zero and positive values both count
        // as set up.
        int firstRun = FirstRun.isFirstRun(this);
        Log.d("FirstRunResult", String.valueOf(firstRun));
        if (firstRun < 0){
            JusProgAccessibilityService.isAvoidanceSafetyOn = false;
            startActivity(new Intent(this, WizardActivity.class));
            finish();
        } else {
            // The static running flag keeps the service from being started a second time.
            if(!VpnServiceJusprog.isRunning) {
                VpnServiceJusprog.start(getApplicationContext());
            }
            // Logout takes precedence over a forwarded request; a forwarded request needs both
            // values set, and otherwise the session check decides where to go.
            if (doLogout) {
                LogInOutUtil.logOut(this, false);
            } else if (!(forwardedProfileId==-1) && !(forwardedUrlWish==null)){
                // stay here: an adult login adds the requested rule
            } else {
                LogInOutUtil.checkUserLogedin(this);
            }
        }
    }

    @Override
    public void onDialogPositiveClickUpdate(DialogFragment dialog, int position) {
        // add rule gets triggered, not edit. We use the positive click to achieve this
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // The cast assumes the dialog is the RuleDialog shown after an adult login; any other
        // dialog type would throw ClassCastException here.
        FilterRulesActivity.RuleDialog rd = (FilterRulesActivity.RuleDialog) dialog;

        ProfilesDBHelper pdb = ProfilesDBHelper.getInstance(this);
        // The rule goes to the forwarded profile, not to the adult who just logged in to approve
        // it.
        UserProfile profile = pdb.getData(forwardedProfileId);
        List<FilteredUrl> filteredUrls = profile.getFilteredUrls();

        // The whole list, old rules plus the new one, is written back by
        // insertProfileFilteredUrls.
        filteredUrls.add(rd.rule);
        // Drop the cached entry for the requested page
        AgeValidator.removeToplevelCacheEntry(rd.requested_url);

        ProfilesDBHelper.getInstance(this)
                .insertProfileFilteredUrls(forwardedProfileId, filteredUrls);

        // The same list is set on the session's current profile so the in-memory session sees the
        // new rule without a database reload.
        UserSession.getInstance().getUserProfile().setFilteredUrls(filteredUrls);

        Toast.makeText(this, getString(R.string.filter_added_success, forwardedUrlWish, profile.getName()), Toast.LENGTH_LONG).show();

        // Clearing the request before rerunning navigation moves doNavigationLogic out of the
        // stay-here branch and, unless doLogout is set, into the session check.
        forwardedProfileId = -1;
        forwardedUrlWish = null;
        doNavigationLogic();

    }


    /**
     * Section header row; its text comes from resources by profile type, and a type other than
     * Adult or Child leaves the text null.
     */
    private class HeaderItem implements ProfileRecyclerViewItem{
        private String headerText;

        HeaderItem(ProfileType type){
            switch(type){
                case Adult:
                    headerText = LoginOverviewActivity.this.getBaseContext().getResources().getString(R.string.profile_header_adult);
                break;
                case Child:
                    headerText = LoginOverviewActivity.this.getBaseContext().getResources().getString(R.string.profile_header_child);
                break;
            }

        }


        @Override
        public ItemType getItemType() {
            return ItemType.Header;
        }


        @Override
        public String getText() {
            return headerText;
        }
    }

    /**
     * Flattens both lists into one: adult header, adults, child header, children. With two adults
     * and one child the positions are 0 header, 1 and 2 adults, 3 header, 4 child, and the count
     * is 5.
     */
    private class LoginAdapter extends RecyclerView.Adapter{
        private List<ProfileRecyclerViewItem> itemList;
        WeakReference<Context> mContext;

        int BeginChild;

        LoginAdapter(Context context, List<UserProfile> list, List<UserProfile> childlist){
            mContext = new WeakReference<>(context);

            // Capacity is both lists plus the two header rows.
            itemList = new ArrayList<>(list.size() + childlist.size() + 2);

            itemList.add(new HeaderItem(ProfileType.Adult));
            itemList.addAll(list);

            itemList.add(new HeaderItem(ProfileType.Child));
            itemList.addAll(childlist);
            BeginChild = list.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;

            // viewType is the ItemType ordinal from getItemViewType; header rows use the
            // platform's single-line list item, whose root is a TextView.
            if(viewType == ItemType.Header.ordinal()){
                //create a new view
                TextView v = (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                viewHolder = new ViewHolderHeading(v);
            } else {
                // create a new view
                RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.login_item, parent, false);
                viewHolder = new ViewHolderLoginItem(v);
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // Every non-header item is a UserProfile, which onBindViewHolder relies on when it
            // casts.
            return itemList.get(position).getItemType().ordinal();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            if(getItemViewType(position) == ItemType.Header.ordinal()){
                ViewHolderHeading viewHolderHeading = (ViewHolderHeading)holder;
                viewHolderHeading.textView.setText(itemList.get(position).getText());
                viewHolderHeading.textView.setTextColor(Color.WHITE);
            } else {
                ViewHolderLoginItem viewHolderLoginItem = (ViewHolderLoginItem)holder;
                UserProfile itemContent = (UserProfile)itemList.get(position);
                viewHolderLoginItem.textView.setText(itemContent.getText());
                viewHolderLoginItem.textView.setTextColor(Color.BLACK);
                // The listener is set on every bind, replacing the earlier one, so a recycled
                // holder always acts on the profile now at this position.
                viewHolderLoginItem.buttonLogin.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        String userInput = viewHolderLoginItem.passwordField.getText().toString();
                        boolean login = false;
                        // Computed before verification but used only when the password check fails
                        // for an adult profile.
                        boolean forgot_pwd = userInput.equals(String.valueOf(Utility.calcPwdResetFormulaCode()));

                        // A stored bcrypt hash is preferred; without one the input's MD5 string is
                        // compared to the stored password.
                        if (itemContent.getPasswordBc() != null){
                             boolean result = false;

                            BCrypt.Result b_result =  BCrypt.verifyer().verify(userInput.toCharArray(), itemContent.getPasswordBc());
                             result = b_result.verified;

                            if(result){
                                login = true;
                            }

                        } else {
                            String currentPwd =  Utility.md5(userInput);
                            String profilePassword = itemContent.getPassword();
                            login = profilePassword.equals(currentPwd);

                        }
                        if (login) {
                            // An adult login with a pending request opens the rule dialog for the
                            // forwarded profile instead of logging in; a child login, or no
                            // request, logs in normally.
                            if(!(forwardedProfileId==-1) && !(forwardedUrlWish==null) && itemContent.getType()==ProfileType.Adult){
                                String profileName = ProfilesDBHelper
                                        .getInstance(getApplicationContext())
                                        .getData(forwardedProfileId).getName();
                                FilterRulesActivity.RuleDialog rd = new FilterRulesActivity.RuleDialog(LoginOverviewActivity.this, forwardedUrlWish, profileName);
                                rd.show(getSupportFragmentManager(), "addRule");
                            }
                            else {
                                LogInOutUtil.login(LoginOverviewActivity.this, itemContent);
                            }
                        } else {
                            // Only adults can use the reset code; it goes through the one-argument
                            // login and opens CreateProfileActivity flagged with support_pwd_used,
                            // while a child entering it gets the wrong-password message.
                            if (itemContent.getType().equals(ProfileType.Adult) && forgot_pwd){
                                // support code used: let the user set a new password
                                LogInOutUtil.login(itemContent);

                                Intent changepassword = new Intent(getApplicationContext(), CreateProfileActivity.class);
                                changepassword.putExtra("type", itemContent.getType());
                                changepassword.putExtra("dbID", itemContent.getId());
                                changepassword.putExtra("support_pwd_used", true);
                                startActivity(changepassword);
                            } else {
                                Snackbar.make(v, getString(R.string.pw_wrong), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        }
                    }

                });

                // Visibility is set in both branches because holders are recycled between adult
                // and child rows.
                if(itemContent.getType().equals(ProfileType.Adult)){
                    viewHolderLoginItem.buttonForgotPwd.setVisibility(View.VISIBLE);
                    viewHolderLoginItem.buttonForgotPwd.setOnClickListener(view -> {

                        Intent passwodreset = new Intent(getApplicationContext(), PasswordResetActivity.class);
                        passwodreset.putExtra("profileId", itemContent.getId());
                        startActivity(passwodreset);
                    });
                } else {
                    viewHolderLoginItem.buttonForgotPwd.setVisibility(View.GONE);
                }

            }

        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        class ViewHolderHeading extends RecyclerView.ViewHolder {

            TextView textView;

            ViewHolderHeading(TextView v){
                super(v);
                textView = v;
            }
        }

        /**
         * Looks up the row's views once per holder; the eye toggle is wired here because it needs
         * no profile data.
         */
        class ViewHolderLoginItem extends RecyclerView.ViewHolder {
            TextView textView;
            Button buttonLogin;
            EditText passwordField;
            ImageButton buttonEye;
            LinkButton buttonForgotPwd;

            ViewHolderLoginItem(View v) {
                super(v);
                textView = v.findViewById(R.id.txtName);
                buttonLogin = v.findViewById(R.id.btnLogin);
                passwordField = v.findViewById(R.id.password);
                buttonEye =  v.findViewById(R.id.imageButtonEye);
                buttonForgotPwd = v.findViewById(R.id.linkButtonForgotPwd);

                buttonEye.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {

                        EditText et = v.findViewById(R.id.password);
                        // Only this exact combination counts as hidden; any other input type is
                        // switched to hidden on tap.
                        if(et.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {

                            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            ((ImageButton)view).setImageResource(R.drawable.ic_visibility_black_24dp);

                        } else {
                            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            ((ImageButton)view).setImageResource(R.drawable.ic_visibility_off_black_24dp);
                        }
                    }
                });
            }
        }

        /**
         * Leaves a gap above every row but the first and paints the divider into the gap below
         * non-content rows.
         */
        public class ItemDecorator extends RecyclerView.ItemDecoration {

            private Drawable mDivider;

            public ItemDecorator(Drawable divider) {
                mDivider = divider;
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int pos = parent.getChildAdapterPosition(view);
                if(pos == 0){
                    return ;
                }
                // Every row except position 0 gets a top gap of the divider's height; the divider
                // itself is painted in onDraw.
                outRect.top = mDivider.getIntrinsicHeight();
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int childCount = parent.getChildCount();
                // Stops one short of the child count, so the last visible row gets no divider
                // below it.
                for (int i = 0; i < childCount-1; i++) {
                    View child = parent.getChildAt(i);
                    final int childPosition = parent.getChildAdapterPosition(child);

                    int viewType = parent.getAdapter().getItemViewType(childPosition);

                    // Only rows whose type is not Content, such as headers, get a divider, drawn
                    // into the top gap of the following row.
                    if (viewType != ItemType.Content.ordinal()){
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                        int top = child.getBottom() + params.bottomMargin;
                        int bottom = top + mDivider.getIntrinsicHeight();

                        mDivider.setBounds(left, top, right, bottom);
                        mDivider.draw(c);
                    }
                }
            }
        }


    }
}
