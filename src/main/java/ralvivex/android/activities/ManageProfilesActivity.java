/*
 * Profile management screen for the logged-in session profile, with logout, info, cache-clearing
 * and pairing links. A floating button expands into adult and child buttons that start
 * CreateProfileActivity for a result; onActivityResult hands the returned profile to the
 * ProfileAdapter to add, update or delete it. onResume rebuilds the list from the database each
 * time and hides the floating button and pairing link while paired. A parent notice screen opens
 * from onCreate and after results, steered by intent extras and UserSession's static
 * parentNoticeShown flag.
 */
package ralvivex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import ralvivex.android.JusprogApplication;
import ralvivex.android.LinkButton;
import ralvivex.android.ProfileAdapter;
import ralvivex.android.R;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.fragments.EasyreadBottomsheetFragment;
import ralvivex.android.utils.LogInOutUtil;
import ralvivex.android.utils.UiUtil;

public class ManageProfilesActivity extends BaseActivity {

    public static final String EXTRA_PASSEDITEM = "passed_item";
    public static final String EXTRA_CREATE_CHILD_PROFILE = "create_child_profile";
    public static final String EXTRA_SHOW_PARENT_NOTICE = "show_parent_notice";
    public static final String EXTRA_DELETE = "delete";

    /**
     * Request codes for CreateProfileActivity results; the update code is public so code outside
     * this class can start edits that come back here.
     */
    public static final int PROFILE_UPDATE = 200;
    private static final int PROFILE_ADD = 100;

    private FloatingActionButton fab;
    private FloatingActionButton fabAdult;
    private FloatingActionButton fabChild;
    private LinearLayout fabLayoutAdult;
    private LinearLayout fabLayoutChild;
    /**
     * True while the adult and child buttons are shown; set by the fab click and cleared by
     * closeFAB.
     */
    private boolean FAB_EXPANDED = false;

    private Animation fab_open, fab_close, fab_clock, fab_anticlock;

    /**
     * Static, so it outlives this instance; overwritten from the launch intent in onCreate and
     * from each OK result.
     */
    private static boolean SHOW_PARENT_NOTICE = false;

    // jpm
    LinkButton jpmConnectButton;

    /**
     * Set true here when the notice opens from onCreate, and by ParentNoticeActivity whenever it
     * is destroyed.
     */
    public static boolean parentNoticeShownOnResume = false;

    private RecyclerView.Adapter madapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_profiles);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_manage_profiles);
        // Needs a profile in the session before this activity starts.
        toolbar.setSubtitle(getString(R.string.logged_in_as, UserSession.getInstance().getUserProfile().getName()));

        MaterialButton logout = findViewById(R.id.btnLogout);
        logout.setOnClickListener(view -> LogInOutUtil.logOut(this, true));

        LinkButton infoButton = findViewById(R.id.linkButton);
        infoButton.setOnClickListener(this::openInfoActivity);

        LinkButton clearCacheButton = findViewById(R.id.clearCacheButton);
        // The method reference receives the clicked view.
        clearCacheButton.setOnClickListener(UiUtil::clearCacheConfirmationDialog);

        // jpm
        jpmConnectButton = findViewById(R.id.jpmLinkButton);
        jpmConnectButton.setOnClickListener(this::jpmConnect);

        fab = findViewById(R.id.fab);
        fabAdult = findViewById(R.id.fabAdult);
        fabChild = findViewById(R.id.fabChild);
        fabAdult.setOnClickListener(createProfile(ProfileType.Adult));

        fabChild.setOnClickListener(createProfile(ProfileType.Child));


        fabLayoutAdult = findViewById(R.id.fabLayoutAdult);
        fabLayoutChild = findViewById(R.id.fabLayoutChild);

        fab_close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        fab_open = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fab_clock = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_clock);
        fab_anticlock = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_anticlock);

        // Expanding shows the two button rows and makes them clickable; a second tap collapses
        // them through closeFAB.
        fab.setOnClickListener(v -> {
            if (!FAB_EXPANDED) {
                FAB_EXPANDED = true;
                fabLayoutAdult.setVisibility(View.VISIBLE);
                fabLayoutChild.setVisibility(View.VISIBLE);
                fab.startAnimation(fab_clock);
                fabLayoutAdult.startAnimation(fab_open);
                fabLayoutChild.startAnimation(fab_open);

                //set clickable
                fabAdult.setClickable(true);
                fabChild.setClickable(true);

            } else {
                closeFAB();
            }
        });

        boolean createAdditionChildProfile = false;

        SHOW_PARENT_NOTICE = getIntent().getBooleanExtra(EXTRA_SHOW_PARENT_NOTICE, false);

        if(getIntent() != null && getIntent().getBooleanExtra(EXTRA_CREATE_CHILD_PROFILE, false)) {
            createAdditionChildProfile = true;
            // Runs the child listener directly: it collapses the buttons and starts
            // CreateProfileActivity for PROFILE_ADD, and the parent notice is skipped for this
            // launch.
            fabChild.callOnClick();
        }

        // With SHOW_PARENT_NOTICE set and the notice not yet shown, the global flags are set
        // first; otherwise the notice still opens unless override-parent-notice is true, so with
        // the notice already shown and no override extra it opens again.
        if(!createAdditionChildProfile) {
            if(SHOW_PARENT_NOTICE && !UserSession.parentNoticeShown) {
                UserSession.parentNoticeShown = true;
                parentNoticeShownOnResume = true;
                startActivity(new Intent(this, ParentNoticeActivity.class));
            } else if(!getIntent().getBooleanExtra("override-parent-notice", false)) {
                startActivity(new Intent(this, ParentNoticeActivity.class));
            }
            }
        //Easyread
        ImageView easyRead = findViewById(R.id.btn_easyread);
        easyRead.setOnClickListener(view ->{
            EasyreadBottomsheetFragment.newInstance(R.string.et_profiles).show(getSupportFragmentManager(),"EasyReadBottomDialog");
        });
        }


    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume so the list matches the database after edits on other screens.
        final RecyclerView mRecyclerView = findViewById(R.id.rcProfilesView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        Drawable mDivider = ContextCompat.getDrawable(this, R.drawable.list_divider_black);
        // Adds the divider only once, since decorations would stack on repeated resumes.
        if (mRecyclerView.getItemDecorationCount() == 0)
            mRecyclerView.addItemDecoration(new ProfileAdapter.ItemDecorator(mDivider));
        ProfilesDBHelper pdb = ProfilesDBHelper.getInstance(this);
        List<UserProfile> adultProfileList = pdb.getAllProfiles(ProfileType.Adult.name());
        List<UserProfile> childProfileList = pdb.getAllProfiles(ProfileType.Child.name());

        // When returning with a result, onActivityResult runs before onResume, so it updates the
        // previous adapter, which this fresh one then replaces.
        madapter = new ProfileAdapter(this, adultProfileList, childProfileList);
        mRecyclerView.setAdapter(madapter);

        JusprogApplication app = JusprogApplication.getInstance();
        // While paired, the creation button and the pairing link are hidden.
        if(app.jpManager.isJPMManagerPaired()) {
            fab.setVisibility(View.GONE);
            jpmConnectButton.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
            jpmConnectButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then the whole task is moved to the background.
        super.onBackPressed();
        moveTaskToBack(true);
    }

    // jpm
    private void jpmConnect(View v) {
        Intent jpmConnect = new Intent(this, JpmPairActivity.class);
        startActivity(jpmConnect);
    }

    private void closeFAB(){
        FAB_EXPANDED = false;
        fab.startAnimation(fab_anticlock);
        fabLayoutAdult.startAnimation(fab_close);
        fabLayoutChild.startAnimation(fab_close);

        fabLayoutAdult.setVisibility(View.GONE);
        fabLayoutChild.setVisibility(View.GONE);

        fabAdult.setClickable(false);
        fabChild.setClickable(false);
    }

    /**
     * Each listener captures its profile type, passed as a Serializable enum under the key type.
     */
    private View.OnClickListener createProfile(final ProfileType type) {
        return v -> {
            closeFAB();
            Intent addProfile = new Intent(this, CreateProfileActivity.class);
            addProfile.putExtra("type", type);
            startActivityForResult(addProfile, PROFILE_ADD);
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results carrying data are handled; cancelled results change nothing.
        if(resultCode == Activity.RESULT_OK && data != null)
        {
            UserProfile itemPassed = data.getParcelableExtra(EXTRA_PASSEDITEM);
            Log.d("itemPassed", itemPassed.getName());
            // PROFILE_ADD adds the profile; PROFILE_UPDATE deletes it when EXTRA_DELETE is true
            // and updates it otherwise; other codes skip the adapter but still reach the notice
            // check.
            switch (requestCode) {
                case PROFILE_ADD: {
                    ((ProfileAdapter) madapter).addProfile(itemPassed);

                }
                break;
                case PROFILE_UPDATE: {
                    if (data.getBooleanExtra(EXTRA_DELETE, false)) {
                        ((ProfileAdapter) madapter).delProfile(itemPassed);

                    } else {
                        ((ProfileAdapter) madapter).updateProfile(itemPassed);

                    }
                }
                break;
            }

            // The result's extra replaces the flag, and the notice opens at most once while
            // UserSession.parentNoticeShown stays true.
            SHOW_PARENT_NOTICE = data.getBooleanExtra(EXTRA_SHOW_PARENT_NOTICE, false);
            if(SHOW_PARENT_NOTICE && !UserSession.parentNoticeShown) {
                UserSession.parentNoticeShown = true;
                startActivity(new Intent(this, ParentNoticeActivity.class));
            }
        }
    }

    private void openInfoActivity(View v) {
        Intent it = new Intent(getApplicationContext(), InfoAndSettingsActivity.class);
        // The literal key matches LoginOverviewActivity.EXTRA_LOGOUT.
        it.putExtra("extra_logout", true);
        startActivity(it);
    }
}
