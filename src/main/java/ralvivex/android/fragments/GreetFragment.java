/*
 * Builds the wizard's greeting page: a continue button that calls NextPage, an easy-read button,
 * an imprint dialog, and a sentence in which the terms phrase and the privacy phrase become
 * tappable links. Each link opens a TextDialog with its own text, title and easy-read resource.
 */
package ralvivex.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ralvivex.android.R;
import ralvivex.android.utils.TextDialog;

/**
 * This Fragment handles the greeting page of the wizard
 * <br>
 * It not only introduces the user to App but also contains the terms and condition part.
 */
public class GreetFragment extends WizardFragment {

    public static GreetFragment newInstance() {

        Bundle args = new Bundle();
        GreetFragment fragment = new GreetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_greet, container, false);

        Button btn_continue = rootView.findViewById(R.id.button);
        btn_continue.setOnClickListener(view -> NextPage());

        ImageView btn_easyRead = rootView.findViewById(R.id.btn_easyread);
        btn_easyRead.setOnClickListener(view -> EasyreadBottomsheetFragment
                .newInstance(R.string.et_welcome)
                .show(getActivity().getSupportFragmentManager(),EasyreadBottomsheetFragment.TAG));

        Context ctx = getContext();
        Button imprintbtn = rootView.findViewById(R.id.link_imprint);
        // The imprint dialog is the only one here given a logo drawable; the two link dialogs pass
        // null.
        imprintbtn.setOnClickListener(view -> TextDialog.showTextDialog(ctx, R.string.imprint_text, R.string.imprint, false, R.string.et_info, R.drawable.imprint_logo));

        String terms = getString(R.string.terms_conditions);
        String privacy = getString(R.string.terms_privacy_police);
        String cocatenation = getString(R.string.greeting_terms);

        SpannableString ss = new SpannableString(cocatenation);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                TextDialog.showTextDialog(ctx, R.string.terms_of_condition_text, R.string.terms_conditions, false,  R.string.et_terms, null);
            }
        };
        ss.setSpan(clickableSpan1, cocatenation.toLowerCase().indexOf(terms.toLowerCase()), cocatenation.toLowerCase().indexOf(terms.toLowerCase()) + terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                TextDialog.showTextDialog(ctx, R.string.privacy_police_text, R.string.terms_privacy_police, true, R.string.et_privacy, null);
            }
        };
        // Same lookup for the privacy phrase; the two ranges are found independently, so their
        // order in the sentence does not matter.
        ss.setSpan(clickableSpan2, cocatenation.toLowerCase().indexOf(privacy.toLowerCase()), cocatenation.toLowerCase().indexOf(privacy.toLowerCase()) + privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView hypertext = rootView.findViewById(R.id.textViewTerms);
        hypertext.setText(ss);
        // Without LinkMovementMethod the ClickableSpans would not receive taps; the transparent
        // highlight stops the tapped range from being tinted.
        hypertext.setMovementMethod(LinkMovementMethod.getInstance());
        hypertext.setHighlightColor(Color.TRANSPARENT);

        return rootView;
    }


}
