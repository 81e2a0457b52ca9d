/*
 * Wizard page that asks the user to exempt the app from battery optimization. A PowerManager is
 * fetched in onAttach, and checkIgnoreBatteryOptimize uses it to choose between a pre state
 * (instructions and one locale-dependent screenshot) and a post success state. Continue advances
 * with NextPage once the exemption holds; otherwise it opens the system battery optimization list
 * for a result. When that screen returns, the check runs again and the page may switch to the post
 * state. A skip button, made visible here, advances without the exemption.
 */
package ralvivex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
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

public class BatteryOptimizationFragment extends WizardFragment {

    /**
     * Request code for the battery optimization settings screen, matched in onActivityResult.
     */
    private static final int BATTERY_OPT = 400;
    /**
     * Set in onAttach. Every exemption check goes through it, so no check may run before the
     * fragment is attached.
     */
    private PowerManager pm;
    /**
     * Easy-read string resource. It is switched between the battery and battery-ok texts by the
     * two state methods.
     */
    private Integer easytextid;

    private ImageView imageView1;
    private ImageView imageView2;

    private TextView textView1;
    private TextView textView2;
    private TextView textView3;

    public static BatteryOptimizationFragment newInstance() {
        BatteryOptimizationFragment fragment = new BatteryOptimizationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.wizard_fragment, container, false);
        Toolbar toolbar = view.findViewById(R.id.permission_wizard_toolbar);
        toolbar.setTitle(R.string.title_wizard_battery_optimization);

        ImageView easyRead = view.findViewById(R.id.btn_easyread);
        easyRead.setOnClickListener(x -> {
            EasyreadBottomsheetFragment.newInstance(easytextid)
                    .show(getActivity().getSupportFragmentManager(), "EasyReadBottomDialog");
        });

        Button button = view.findViewById(R.id.btn_continue);
        // The shared wizard layout's skip button; below it is made visible and wired to skip.
        Button button2 = view.findViewById(R.id.btn_skip);
        button.setOnClickListener(this::openBatterySettings);

        textView1 = view.findViewById(R.id.message1);
        textView2 = view.findViewById(R.id.message2);
        textView3 = view.findViewById(R.id.message3);
        imageView1 = view.findViewById(R.id.imageView1);
        imageView2 = view.findViewById(R.id.imageView2);

        // Runs after onAttach has set pm and after the view fields are assigned, since the state
        // methods write into those fields.
        if(checkIgnoreBatteryOptimize()) {
            setPostViews();
        } else {
            setPreViews();
        }


        button2.setVisibility(View.VISIBLE);
        button2.setOnClickListener(this::skip);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Taken from the activity's system services at attach time, so it is ready when
        // onCreateView calls checkIgnoreBatteryOptimize.
        pm = (PowerManager)this.getActivity().getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void openBatterySettings(View view) {
        // If the exemption is already granted, continue skips the settings screen and advances
        // directly.
        if(checkIgnoreBatteryOptimize()) {
            NextPage();
        } else {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivityForResult(intent, BATTERY_OPT);
        }
    }

    private void skip(View view) {
        NextPage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == BATTERY_OPT) {
            // The check result and the raw resultCode are both logged, but only the check decides
            // whether the page switches to the success state.
            boolean pmi = checkIgnoreBatteryOptimize();
            Log.d("BATTERY_OPT", "Is optimize ignored " + pmi);
            Log.d("BATTERY_OPT", "This is the Result " + resultCode);
            if (pmi) {
                setPostViews();
            }
        }
    }

    private boolean checkIgnoreBatteryOptimize() {
        // Asks the system whether this app's own package is exempt from battery optimization. True
        // means the exemption is already granted.
        return pm.isIgnoringBatteryOptimizations(this.getContext().getPackageName());
    }

    private void setPreViews() {
        String currenLocale = Utility.getLocale();
        easytextid= R.string.et_battery;
        textView1.setText(R.string.wizard_battery_1);
        textView1.setVisibility(View.VISIBLE);
        textView2.setText(R.string.wizard_battery_2);
        textView2.setVisibility(View.VISIBLE);
        // Unlike the accessibility page, this pre state uses two messages and one screenshot; the
        // third text and second image stay hidden.
        textView3.setVisibility(View.GONE);
        // Only the exact locale string "de" picks the German screenshot; every other locale gets
        // the _en image.
        if(currenLocale.equals("de"))
        {imageView1.setImageResource(R.drawable.img_wizard_battery_1);}
        else 
        {imageView1.setImageResource(R.drawable.img_wizard_battery_1_en);}
        
        imageView2.setVisibility(View.GONE);
    }

    /**
     * Success state: only the second message and a check mark on a white background stay visible.
     */
    private void setPostViews() {
        easytextid= R.string.et_battery_ok;
        textView1.setVisibility(View.GONE);
        textView2.setText(R.string.wizard_battery_success);
        textView2.setVisibility(View.VISIBLE);
        textView3.setVisibility(View.GONE);
        imageView1.setImageResource(R.drawable.img_wizard_checked);
        imageView1.setBackgroundColor(Color.WHITE);
        imageView1.setVisibility(View.VISIBLE);
        imageView2.setVisibility(View.GONE);
    }
}
