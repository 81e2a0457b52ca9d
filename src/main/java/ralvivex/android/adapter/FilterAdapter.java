/*
 * Base class for the filter-rule lists. It keeps the owning activity, whose profile subclasses
 * read their rows from, and makes each subclass supply the four adapter callbacks. RuleDecorator
 * leaves a gap above every row except the first and draws a divider inside each gap.
 */
package ralvivex.android.adapter;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ralvivex.android.activities.FilterRulesActivity;

public abstract class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Subclasses read the profile and open dialogs through this activity.
     */
    protected FilterRulesActivity activity;

    /**
     * Package-private, so only adapters in this package can extend the class.
     */
    FilterAdapter(FilterRulesActivity activity) { this.activity = activity; }

    @Override
    public abstract int getItemViewType(int position);

    @Override
    public abstract RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position);

    @Override
    public abstract int getItemCount();


    public static class RuleDecorator extends RecyclerView.ItemDecoration {
        //defines the offset between two rules
        static final int DIVIDEROFFSET = 50;
        //defines the hight of the dynamically created header space
        static final int HIGHTOFFSET = 100;
        private Drawable mDivider;



        public RuleDecorator(Drawable divider) {
            mDivider = divider;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The divider spans the list's width inside its horizontal padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();

            // do not draw the divider below the last visible child
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Example: a child with bottom 400, bottomMargin 0 and a divider 2 px high gets a
                // divider from 450 to 452, in the middle of the 100 px gap above the next row.
                int top = child.getBottom() + DIVIDEROFFSET + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // The first adapter position gets no extra space above it.
            if (parent.getChildAdapterPosition(view) == 0) {
                return;
            }
            // Every later row gets this space above it, and onDraw draws the divider inside it.
            outRect.top = HIGHTOFFSET;
        }
    }
}
