/*
 * Builds and shows a dialog from the simple_dialog layout, with a title and HTML body taken from
 * resource ids. An easy-read button that opens a bottom sheet and an image are shown only when
 * their ids are non-null; otherwise their views are hidden. Links in the body become clickable
 * only when useLinks is true. The dialog cannot be cancelled, so the OK button is the only way to
 * close it.
 */
package ralvivex.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;

import ralvivex.android.R;
import ralvivex.android.fragments.EasyreadBottomsheetFragment;

public abstract class TextDialog {

    public static void showTextDialog(Context context, int textId, int titleId, boolean useLinks, Integer textId_easyread, Integer imageId) {
        // create dialog
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.simple_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        // With cancel disabled, back presses and taps outside do not close the dialog, leaving
        // dismissal to the OK button.
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();

        // set text
        TextView text = layout.findViewById(R.id.mainTxtView);
        // HTML parsing keeps any anchor tags as spans, but they only respond to taps once the
        // movement method below is set.
        text.setText(HtmlCompat.fromHtml(context.getResources().getString(textId), HtmlCompat.FROM_HTML_MODE_LEGACY));

        TextView titleText = layout.findViewById(R.id.titleTxtView);
        titleText.setText(context.getResources().getString(titleId));

        // set onclick listener
        Button  ok_btn = layout.findViewById(R.id.btn_ok);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // set onclick for easyread button
        ImageView  easyread_btn = layout.findViewById(R.id.btn_easyread);

        if (textId_easyread != null) {
            // The context must be a FragmentActivity here, since it is cast to get the fragment
            // manager for the bottom sheet.
            easyread_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only reached when textId_easyread is non-null, so the fragment always
                    // receives a real string id.
                    EasyreadBottomsheetFragment bottomSheetDialogFragment = EasyreadBottomsheetFragment.newInstance(textId_easyread);
                    bottomSheetDialogFragment.show(((FragmentActivity)context).getSupportFragmentManager(),"EasyReadBottomDialog");
                }
            });
        } else {
            // GONE removes the button from the layout entirely, so no empty space is left.
            easyread_btn.setVisibility(View.GONE);
        }

        // set image
        ImageView iv_image = layout.findViewById(R.id.iv_image);

        if (imageId != null) {
            iv_image.setImageDrawable(context.getDrawable(imageId));
        } else {
            iv_image.setVisibility(View.GONE);
        }

        // set linksClickable
        if (useLinks) {
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The dialog object was created before its views were filled in, so the OK listener can
        // dismiss it.
        dialog.show();
    }
}
