/*
 * Shows the wizard's start page with a start button that calls NextPage, a language switch and an
 * accessibility info link. The switch is labelled with and targets the other language: "de"
 * switches to "en", and any other locale switches to "de".
 */
package ralvivex.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import ralvivex.android.R;
import ralvivex.android.utils.Utility;

/**
 * This fragment welcomes the user to the wizard and lets the user switch the language.
 */
public class SplashFragment extends WizardFragment{

    public static SplashFragment newInstance() {

        Bundle args = new Bundle();
        SplashFragment fragment = new SplashFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String lang = Utility.getLocale();

        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        Button btn_start = rootView.findViewById(R.id.StartButton);
        btn_start.setOnClickListener(view -> NextPage());

        Button btn_switch = rootView.findViewById(R.id.LangSwtich);
        String lang2switchTo = "de";
        if(lang.equals("de")){
            btn_switch.setText("\ud83c\uddec\ud83c\udde7 English");
            lang2switchTo = "en";
        } else if(lang.equals("en")){
            btn_switch.setText("\ud83c\udde9\ud83c\uddea Deutsch");
        } else {
            btn_switch.setText("\ud83c\udde9\ud83c\uddea Deutsch");
        }
        // Copied into a final local because the lambda can only capture effectively final
        // variables, and lang2switchTo is reassigned above.
        String finalLang2switchTo = lang2switchTo;
        btn_switch.setOnClickListener(view -> {
            Utility.switchLang(finalLang2switchTo);
            // Finishing and restarting the activity with its own intent rebuilds the whole wizard,
            // so every page is inflated in the new language.
            getActivity().finish();
            getActivity().startActivity(getActivity().getIntent());
        });

        ImageView accessibilityBtn = rootView.findViewById(R.id.accessibilityBtn);
        accessibilityBtn.setOnClickListener(e ->{
            // The info page address comes from a string resource and opens in whatever app handles
            // ACTION_VIEW.
            String url = requireContext().getString(R.string.accessibilityInfoUrl);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });

        return rootView;
    }
}
