/*
 * Button drawn like a hyperlink with underlined text. When inflated from XML it also gets a
 * borderless style, the link color and text that is not forced to capitals.
 */
package ralvivex.android;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

public class LinkButton extends AppCompatButton {

    public LinkButton(Context context) {
        super(context);

        //Underline the text
        this.setPaintFlags(this.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public LinkButton(Context context, AttributeSet attrs) {
        // Passing borderlessButtonStyle as the default style attribute removes the usual button
        // background; the one-argument constructor keeps the normal style and color.
        super(context, attrs, R.attr.borderlessButtonStyle); //Load borderless attribute

        //Underline the text
        this.setPaintFlags(this.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        this.setTextColor(ContextCompat.getColor(context, R.color.linkBlue)); //Color like a link

        this.setAllCaps(false);
    }
}
