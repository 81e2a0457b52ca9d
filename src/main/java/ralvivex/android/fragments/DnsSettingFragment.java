/*
 * Runs the wizard page about the private DNS setting in two stages. At first the page shows three
 * instruction texts and two screenshots, with the screenshots chosen by the current locale. The
 * continue button then opens the system wireless settings and marks the page as visited. When the
 * settings activity returns with DNS_PERM, the page switches to a single success message with a
 * check image, and the next tap on the same button moves the wizard on through NextPage. The
 * visited flag lives on the fragment instance, so a rebuilt view shows the matching stage.
 */
package ralvivex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import ralvivex.android.R;
import ralvivex.android.utils.Utility;

/**
 * This Fragment is a page of the Wizard
 * <br>
 * The user gets introduced to the Dns settings that need to be activated. The Settings can be opened from here.
 */
public class DnsSettingFragment extends WizardFragment{

    /**
     * Request code that ties the settings launch to the result handled in onActivityResult.
     */
    private static final int DNS_PERM = 401;

    private ImageView imageView1;
    private ImageView imageView2;
    private TextView textView1;
    private TextView textView2;
    private TextView textView3;

    /**
     * Resource id of the easy-read text. Only setPreViews sets it, and the easy-read button reads
     * it each time it is tapped, not when the listener is attached.
     */
    private Integer easytextid;
    /**
     * False until the settings have been launched once; after that, the continue button advances
     * the wizard instead of opening settings again.
     */
    private boolean hasOpenedSettings = false;


    public static DnsSettingFragment newInstance() {

        Bundle args = new Bundle();

        DnsSettingFragment fragment = new DnsSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_fragment, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.permission_wizard_toolbar);
        toolbar.setTitle(R.string.title_wizard_accessability_permission);

        // The lambda reads easytextid on every tap, so the value that setPreViews assigns further
        // down is the one used.
        rootView.findViewById(R.id.btn_easyread).setOnClickListener(view -> EasyreadBottomsheetFragment
                .newInstance(easytextid)
                .show(getActivity().getSupportFragmentManager(), EasyreadBottomsheetFragment.TAG));

        Button btn_continue = rootView.findViewById(R.id.btn_continue);
        btn_continue.setOnClickListener(UserActionListener);

        textView1 = rootView.findViewById(R.id.message1);
        textView2 = rootView.findViewById(R.id.message2);
        textView3 = rootView.findViewById(R.id.message3);
        imageView1 = rootView.findViewById(R.id.imageView1);
        imageView2 = rootView.findViewById(R.id.imageView2);
        imageView1.setContentDescription(getString(R.string.private_dns_settings_cd));
        imageView2.setContentDescription(getString(R.string.private_dns_select_mode_cd));
        if(!hasOpenedSettings) {
            setPreViews();
        } else {
            setPostViews();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    private View.OnClickListener UserActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openDnsSettings(view);
        }
    };

    private void openDnsSettings(View view) {
        if(hasOpenedSettings){
            NextPage();
            return;
        }

        // Set before the launch, so the next tap takes the NextPage branch above.
        hasOpenedSettings = true;
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivityForResult(intent, DNS_PERM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not examined; returning from settings with this request code is
        // enough to show the post views.
        if(requestCode == DNS_PERM){
            setPostViews();
        }
    }


    private void setPreViews(){
        easytextid = R.string.et_dns_settings;

        String lang = Utility.getLocale();

        textView1.setText(getString(R.string.wizard_dns_1));
        textView1.setVisibility(View.VISIBLE);

        textView2.setText(getString(R.string.wizard_dns_2));
        textView2.setVisibility(View.VISIBLE);

        textView3.setText(getString(R.string.wizard_dns_3));
        textView3.setVisibility(View.VISIBLE);
        // Only the exact code "de" picks the German screenshots; every other locale gets the _en
        // images.
        if (lang.equals("de")) {
            imageView1.setImageResource(R.drawable.img_wizard_dns_1);
        } else {
            imageView1.setImageResource(R.drawable.img_wizard_dns_1_en);
        }
        imageView1.setVisibility(View.VISIBLE);

        if (lang.equals("de")) {
            imageView2.setImageResource(R.drawable.img_wizard_dns_2);
        } else {
            imageView2.setImageResource(R.drawable.img_wizard_dns_2_en);
        }
        imageView2.setVisibility(View.VISIBLE);
    }

    /**
     * Reuses the same views. It hides the first and third texts and the second image, turns
     * textView2 into the success message and replaces imageView1 with a check image on a white
     * background.
     */
    private void setPostViews(){
        textView1.setVisibility(View.GONE);

        textView2.setText(getString(R.string.wizard_dns_success));
        textView2.setVisibility(View.VISIBLE);

        textView3.setVisibility(View.GONE);

        imageView1.setImageResource(R.drawable.img_wizard_checked);
        imageView1.setBackgroundColor(Color.WHITE);
        imageView1.setVisibility(View.VISIBLE);

        imageView2.setVisibility(View.GONE);
    }
}
