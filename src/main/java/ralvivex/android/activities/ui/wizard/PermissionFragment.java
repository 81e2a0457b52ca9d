/*
 * Walks the user through granting two system permissions on one wizard page, in a fixed order: VPN
 * (id 1), then device admin (id 2). The permissions list is the shared state. getNextPermission
 * picks the first unset entry, prepareNextPermission shows its explanation, and the continue
 * button's requestNextPermission opens the matching system screen with the permission id as
 * request code. onActivityResult maps that code back to the entry, marks it set on RESULT_OK and
 * refreshes the views, so a declined request shows the same step again. Once every entry is set,
 * setPostViews shows the success state and rewires the button to advance the wizard.
 */
package ralvivex.android.activities.ui.wizard;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import ralvivex.android.DeviceAdminReceiverJusprog;
import ralvivex.android.R;
import ralvivex.android.WizardProgress;
import ralvivex.android.data.model.Permission;
import ralvivex.android.fragments.EasyreadBottomsheetFragment;
import ralvivex.android.fragments.WizardFragment;
import ralvivex.android.utils.Utility;

public class PermissionFragment extends WizardFragment {
    public static final String TAG = "PermissionFragment";

    /**
     * Bound to requestNextPermission at first, then rebound by setPostViews to move to the next
     * wizard page.
     */
    private Button continueBtw;

    /*Views*/
    private ImageView imageView1;
    private ImageView imageView2;

    private TextView textView1;
    private TextView textView2;
    private TextView textView3;

    /**
     * String resource id handed to the easy-read sheet; each view-setup method swaps it for the
     * step currently on screen.
     */
    private Integer easytextid;

    /**
     * Steps in request order; a Permission's id doubles as the request code passed to
     * startActivityForResult.
     */
    ArrayList<Permission> permissions = new ArrayList<>();
    private ViewGroup rootView;

    public PermissionFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle is empty but non-null, so the getArguments() check in onCreateView passes and the
     * continue listener gets attached.
     */
    public static PermissionFragment newInstance() {
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup)inflater.inflate(R.layout.wizard_fragment, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.permission_wizard_toolbar);
        toolbar.setTitle(R.string.title_wizard_permissions);

        ImageView easyreadBtn = rootView.findViewById(R.id.btn_easyread);
        // easytextid is read at click time, so the sheet shows the text for whichever step is on
        // screen when tapped.
        easyreadBtn.setOnClickListener(
                v -> EasyreadBottomsheetFragment.newInstance(easytextid)
                        .show(getActivity().getSupportFragmentManager(), "EasyReadBottomDialog")
        );

        continueBtw = rootView.findViewById(R.id.btn_continue);
        // The continue listener is attached only when arguments exist.
        if (getArguments() != null) {

            // Reads the serialized "param1" argument as a WizardProgress and registers it as the
            // next-page callback.
            setNextPageCallback((WizardProgress) getArguments().getSerializable("param1"));

            continueBtw.setOnClickListener(view -> requestNextPermission());

        }

        textView1 = rootView.findViewById(R.id.message1);
        textView2 = rootView.findViewById(R.id.message2);
        textView3 = rootView.findViewById(R.id.message3);

        imageView1 = rootView.findViewById(R.id.imageView1);
        imageView2 = rootView.findViewById(R.id.imageView2);

        return  rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Filled only once, so a recreated view keeps entries this instance already marked set
        // instead of asking again.
        if(permissions.isEmpty()) {
            permissions.add(new Permission(1, false));
            permissions.add(new Permission(2, false));
        }
        // Runs after onCreateView, because the setup methods write into the views it looked up.
        prepareNextPermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 1 and 2 match Permission ids; any other code finds no entry and only
        // refreshes the views.
        Permission processedPermision = getPermissionById(requestCode);
        Log.d(TAG, "processedPermision: " + processedPermision);
        // A cancelled request leaves the entry unset, so the next press of continue asks for the
        // same permission again.
        if(processedPermision != null && resultCode==Activity.RESULT_OK) {
            Log.d(TAG, "user set permission with id: " + processedPermision.getId());
            processedPermision.setSet(true);

        }

        prepareNextPermission();
    }

    /**
     * Shows the explanation for the first unset permission. For example, with VPN set and admin
     * unset, id 2 selects setPreViewsAdmin; with nothing left it shows the success state.
     */
    private void prepareNextPermission()
    {
        Permission nextPermission = getNextPermission();
        if(nextPermission != null) {
            int permissionID = nextPermission.getId();
            switch (permissionID) {
                case 1:
                    setPreViewsVpn();
                    break;
                case 2:
                    setPreViewsAdmin();
                    break;
                default:
                    setPostViews();
                    break;
            }
        }
        else
        {
            setPostViews();
        }
    }

    /**
     * Ids other than 1 and 2 fall to the default branch and end at the success state without
     * opening any system screen.
     */
    private void requestNextPermission()
    {
        Permission nextPermission = getNextPermission();
        if(nextPermission != null)
        {
            int permissionID = nextPermission.getId();
            Log.d(TAG, "requesting permission with id: " + permissionID);
            switch (permissionID)
            {
                case 1:
                    requestVPNPermission();
                    break;
                case 2:
                    requestAdminPermission();
                    break;
                default:
                    setPostViews();
                    break;
            }
        }
        else
        {
            setPostViews();
        }
    }

    /**
     * Scans in list order; returns null once every entry is set, which both callers treat as
     * finished.
     */
    private Permission getNextPermission()
    {
        for(Permission p: permissions)
        {
            if(!p.isSet())
            {
                return p;
            }
        }
        return null;
    }

    private Permission getPermissionById(int id)
    {
        for(Permission p: permissions)
        {
            if(p.getId() == id)
            {
                return p;
            }
        }
        return null;
    }

    private void requestVPNPermission()
    {
        // VpnService.prepare returns null when VPN consent is already held, so the result is
        // passed straight into onActivityResult as if granted.
        Intent intent = VpnService.prepare(getActivity().getApplicationContext());
        if (intent == null) {
            onActivityResult(1, Activity.RESULT_OK, null);
        } else {
            startActivityForResult(intent, 1);
        }
    }

    private void requestAdminPermission()
    {
        // Points the system admin-activation screen at the app's admin receiver; its answer comes
        // back with request code 2.
        ComponentName deviceAdmin = new ComponentName(getActivity(), DeviceAdminReceiverJusprog.class);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        startActivityForResult(intent, 2);
    }

    private void setPreViewsVpn()
    {
        String lang = Utility.getLocale();

        easytextid = R.string.et_vpn_permission;

        textView1.setText(R.string.wizard_vpn_1);
        textView1.setVisibility(View.VISIBLE);
        // The pre-step layout uses only the first text and image; the others are hidden in case an
        // earlier state showed them.
        textView2.setVisibility(View.GONE);
        textView3.setVisibility(View.GONE);
        // A German locale gets the plain image, every other locale the _en variant.
        if(lang.equals("de")) {
            imageView1.setImageResource(R.drawable.img_wizard_vpn_1);
        }
        else {
            imageView1.setImageResource(R.drawable.img_wizard_vpn_1_en);
        }
        imageView1.setVisibility(View.VISIBLE);
        imageView2.setVisibility(View.GONE);
    }

    /**
     * Same layout as the VPN step, with the admin text, image and easy-read text.
     */
    private void setPreViewsAdmin()
    {
        String lang = Utility.getLocale();

        easytextid = R.string.et_admin_permission;

        textView1.setText(R.string.wizard_admin_1);
        textView1.setVisibility(View.VISIBLE);
        textView2.setVisibility(View.GONE);
        textView3.setVisibility(View.GONE);
        if(lang.equals("de")) {
            imageView1.setImageResource(R.drawable.img_wizard_admin_1);
        }
        else
        {
            imageView1.setImageResource(R.drawable.img_wizard_admin_1_en);
        }
        imageView1.setVisibility(View.VISIBLE);
        imageView2.setVisibility(View.GONE);
    }

    private void setPostViews()
    {
        easytextid = R.string.et_admin_ok;

        textView1.setVisibility(View.GONE);
        textView2.setText(R.string.wizard_permissions_success);
        textView2.setVisibility(View.VISIBLE);
        textView3.setVisibility(View.GONE);
        // The success state reuses the first image slot for the check mark and shows its text in
        // the second text view.
        imageView1.setImageResource(R.drawable.img_wizard_checked);
        imageView1.setBackgroundColor(Color.WHITE);
        imageView1.setVisibility(View.VISIBLE);
        imageView2.setVisibility(View.GONE);
        // Replaces the request listener, so after this the button only advances the wizard.
        continueBtw.setOnClickListener(view -> NextPage());
    }
}
