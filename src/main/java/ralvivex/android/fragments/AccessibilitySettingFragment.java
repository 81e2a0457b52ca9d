/*
 * Wizard page that asks the user to switch on the app's accessibility service. The page starts in
 * a pre state, with three instruction texts and two locale-dependent screenshots, or in a post
 * success state if the service flag is already set. Continue moves on with NextPage when the flag
 * is set; otherwise it opens the system accessibility settings for a result. When those settings
 * return, the flag is checked again and the page may switch to the post state. easytextid follows
 * the state, so the easy-read sheet shows the text that matches what is on screen.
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
import ralvivex.android.vpn.JusProgAccessibilityService;

public class AccessibilitySettingFragment extends WizardFragment {
    /**
     * Request code that onActivityResult uses to recognise the return from the accessibility
     * settings screen.
     */
    private static final int ACCESSABILITY_PERM = 400;

    /**
     * String resource for the easy-read sheet. It is set by setPreViews or setPostViews, and
     * onCreateView calls one of these before the icon can be tapped.
     */
    private Integer easytextid;

    private ImageView imageView1;
    private ImageView imageView2;

    private TextView textView1;
    private TextView textView2;
    private TextView textView3;

    public static AccessibilitySettingFragment newInstance() {
        AccessibilitySettingFragment fragment = new AccessibilitySettingFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.wizard_fragment, container, false);
        Toolbar toolbar = view.findViewById(R.id.permission_wizard_toolbar);
        toolbar.setTitle(R.string.title_wizard_accessability_permission);

        ImageView easyRead = view.findViewById(R.id.btn_easyread);
        easyRead.setOnClickListener(x -> {
            EasyreadBottomsheetFragment.newInstance(easytextid)
                    .show(getActivity().getSupportFragmentManager(), "EasyReadBottomDialog");
        });

        Button button = view.findViewById(R.id.btn_continue);
        button.setOnClickListener(this::openAccessibilitySettings);

        textView1 = view.findViewById(R.id.message1);
        textView2 = view.findViewById(R.id.message2);
        textView3 = view.findViewById(R.id.message3);
        imageView1 = view.findViewById(R.id.imageView1);
        imageView2 = view.findViewById(R.id.imageView2);
        imageView1.setContentDescription(this.getString(R.string.jusprog_services_cd));
        imageView2.setContentDescription(this.getString(R.string.jusprog_service_activation_cd));

        // The text and image fields above must be assigned before either state method runs,
        // because both methods write into them.
        if(!isAccessibilitySet())
        {   setPreViews();
        }
        else
        {   setPostViews();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Continue handler. Once the service is on, a tap advances the wizard instead of opening the
     * settings again.
     */
    private void openAccessibilitySettings(View view) {
        if(isAccessibilitySet())
        { NextPage();
        }
        else {
            // Opens the system accessibility settings list; the user has to enable the service
            // there by hand.
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivityForResult(intent, ACCESSABILITY_PERM);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not used; only the request code and the current service flag decide the
        // outcome. If the service is still off, the pre state stays as it is.
        if(requestCode == ACCESSABILITY_PERM && isAccessibilitySet()) {
            setPostViews();
        }
    }

    /**
     * Reads a static flag on the accessibility service class instead of asking the system. The
     * answer is only as current as that flag.
     */
    private boolean isAccessibilitySet() {
        return JusProgAccessibilityService.isAccessibilityServiceOn;
    }

    private void setPreViews() {
        // Only the exact locale string "de" selects the German screenshots. Any other value, such
        // as "en" or "fr", gets the _en images.
        String currenLocale = Utility.getLocale();
        // The pre state pairs with the bypass easy-read text; setPostViews swaps it for the
        // success variant.
        easytextid= R.string.et_bypass;
        textView1.setText(R.string.wizard_accessibility_1);
        textView1.setVisibility(View.VISIBLE);
        textView2.setText(R.string.wizard_accessibility_2);
        textView2.setVisibility(View.VISIBLE);
        textView3.setText(R.string.wizard_accessibility_3);
        textView3.setVisibility(View.VISIBLE);
        if(currenLocale.equals("de"))
        { imageView1.setImageResource(R.drawable.img_wizard_accessibility_1);}
        else 
        { imageView1.setImageResource(R.drawable.img_wizard_accessibility_1_en);}
        imageView1.setVisibility(View.VISIBLE);
        if(currenLocale.equals("de"))
        { imageView2.setImageResource(R.drawable.img_wizard_accessibility_2);}
        else 
        { imageView2.setImageResource(R.drawable.img_wizard_accessibility_2_en);}
        imageView2.setVisibility(View.VISIBLE);
    }

    /**
     * Success state: hides the first and third messages and the second screenshot. It puts a check
     * mark on a white background in the first image and shows the success text in the second
     * message.
     */
    private void setPostViews() {
        easytextid= R.string.et_bypass_ok;
        textView1.setVisibility(View.GONE);
        textView2.setText(R.string.wizard_accessibility_success_new);
        textView2.setVisibility(View.VISIBLE);
        textView3.setVisibility(View.GONE);
        imageView1.setImageResource(R.drawable.img_wizard_checked);
        imageView1.setBackgroundColor(Color.WHITE);
        imageView1.setVisibility(View.VISIBLE);
        imageView2.setVisibility(View.GONE);
    }


}
