package ralvivex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ralvivex.android.activities.CreateProfileActivity;
import ralvivex.android.activities.ManageProfilesActivity;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;

/**
 * Flat list laid out as [Adult header, adults..., Child header, children...]. For example, with 2
 * adults the adults sit at 1 and 2, the Child header at 3, and the children from 4.
 */
public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder>{
    private List<ProfileRecyclerViewItem> itemList;
    private Context context;
    private static final int headerItemsCount = 2;
    /**
     * Index just past the last adult, which is always the Child header's index. Every insert or
     * delete of an adult must move it.
     */
    private int LAST_INDEX_ADULTS;
    /**
     * -1 means no row selected. onProfileClick sets it, and updateProfile or delProfile consume it
     * and reset it.
     */
    private int itemClickedPos = -1;

    public ProfileAdapter(Context context, List<UserProfile> parentItemList, List<UserProfile> childItemList) {

        this.context = context;

        //Make a new List with enough space for all profiles and headers
        itemList = new ArrayList<>(parentItemList.size() + childItemList.size() + headerItemsCount);

        //Add the Header
        itemList.add(new HeaderItem(ProfileType.Adult));

        //Add the Adult profiles
        itemList.addAll(parentItemList);
        //Update the last index of Adults Profiles
        LAST_INDEX_ADULTS = itemList.size();

        //Add the Header
        itemList.add(new HeaderItem(ProfileType.Child));

        //Add the Child profiles
        itemList.addAll(childItemList);
        Log.d("ChildList","The num of elements" + itemList.size());
    }

    /**
     * An adult goes in at the Child header's index, so it lands last among the adults. The index
     * is bumped afterwards so it keeps pointing at the header, and notify uses the insertion slot.
     * A child is simply appended. Other types are ignored.
     */
    public void addProfile(UserProfile profile) {
        ProfileType profileToAdd = profile.getType();

        if (profileToAdd == ProfileType.Adult) {
            itemList.add(LAST_INDEX_ADULTS, profile);
            this.notifyItemInserted(LAST_INDEX_ADULTS);
            LAST_INDEX_ADULTS++;
        } else if (profileToAdd == ProfileType.Child) {
            itemList.add(profile);
            this.notifyItemInserted(itemList.size() - 1);
        }
    }

    public void updateProfile(UserProfile profile) {
        // Replaces the row the user clicked, not a row found by matching the profile.
        // itemClickedPos must have been set by onProfileClick.
        itemList.set(itemClickedPos, profile);
        this.notifyItemChanged(itemClickedPos);
        itemClickedPos = -1;
    }

    public void delProfile(UserProfile profile) {
        // Removes by the stored click position. The profile is used only to decide whether the
        // adult boundary moves down by one.
        itemList.remove(itemClickedPos);
        this.notifyItemRemoved(itemClickedPos);
        itemClickedPos = -1;

        if (profile.getType() == ProfileType.Adult) {
            LAST_INDEX_ADULTS--;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return itemList.get(position).getItemType().ordinal();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        //Inflate the layout
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        RelativeLayout rl = (RelativeLayout) layoutInflater.inflate(R.layout.profile_item, parent, false);

        //Create the ViewHolder
        final ViewHolder vh = new ViewHolder(rl);

        // Header rows get the accent background. Only headers receive it, so view types never
        // share holders.
        if (viewType == ItemType.Header.ordinal()) {
            rl.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        //If the viewHolder is header the click events and the pencil should be disabled
        vh.pencil.setVisibility(View.GONE);
        // Only content rows are clickable and show the pencil. The pencil is hidden first so
        // header holders never show it.
        if (viewType == ItemType.Content.ordinal()) {
            rl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Extract the adapter position
                    int pos = vh.getAdapterPosition();
                    Log.d("pos valls","apos:"+pos);
                    //If the pos is after the 'adults'
                    if (pos > LAST_INDEX_ADULTS || !JusprogApplication.getInstance().jpManager.isJPMManagerPaired()){
                        onProfileClick(pos);
                    }
                }
            });

            vh.pencil.setVisibility(View.VISIBLE);
        }

        return vh;
    }

    /**
     * Only called for content rows, so the cast to UserProfile holds. The position is remembered
     * for the result of request code PROFILE_UPDATE.
     */
    private void onProfileClick(int nItemClickedPos) {
        itemClickedPos = nItemClickedPos;
        //Get the item that was clicked
        UserProfile profileClicked = (UserProfile) itemList.get(nItemClickedPos);

        //Intent to open edit activity
        Intent intentMainPage = new Intent(context, CreateProfileActivity.class);
        intentMainPage.putExtra("type", profileClicked.getType());
        intentMainPage.putExtra("dbID", profileClicked.getId());
        ((Activity) context).startActivityForResult(intentMainPage, ManageProfilesActivity.PROFILE_UPDATE);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are recycled, so text color and pencil visibility are set in every branch.
        int viewType = this.getItemViewType(position);
        String text = itemList.get(position).getText();
        holder.textView.setText(text);
        if (viewType == ItemType.Header.ordinal()) {
            //If header item the color should be white and there is no pencil
            holder.textView.setTextColor(Color.WHITE);
            holder.pencil.setVisibility(View.GONE);
        } else {
            //If content then the text color should be black
            holder.textView.setTextColor(Color.BLACK);

            //The pencil should be visible for the child profiles or the adult profiles
            //But adult profiles should not be editable when there is a pairing
            if (position < LAST_INDEX_ADULTS && JusprogApplication.getInstance().jpManager.isJPMManagerPaired()){
                holder.pencil.setVisibility(View.GONE);
            } else {
                holder.pencil.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView textView;
        ImageButton pencil;

        ViewHolder(RelativeLayout v) {
            super(v);
            textView = v.findViewById(R.id.profileName);
            pencil = v.findViewById(R.id.pencil);
        }
    }

    /**
     * Item decoration for {@link RecyclerView} to add a separator/divider
     * between the items in the {@code RecyclerView}.
     */
    public static class ItemDecorator extends RecyclerView.ItemDecoration {

        private Drawable mDivider;

        public ItemDecorator(Drawable mDivider) {
            this.mDivider = mDivider;
        }

        /**
         * Get item offsets of the specific item in comparison with other items.
         * This method is called for each item on {@code RecyclerView}.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            super.getItemOffsets(outRect, view, parent, state);

            //Add no spacing to the first element of the List
            if (parent.getChildAdapterPosition(view) == 0) {
                return;
            }

            //Offset each item by the height of the separator/divider
            outRect.top = mDivider.getIntrinsicHeight();
        }

        /**
         * Draw method of the decorator.
         */
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();

            //Go through the items except for the last one
            for (int i = 0; i < childCount - 1; i++) {

                View child = parent.getChildAt(i);

                //Get the position of the one child
                int position = parent.getChildAdapterPosition(child);

                // A divider is drawn only below header rows, even though every row after the first
                // reserves the gap.
                if (position == RecyclerView.NO_POSITION || parent.getAdapter().getItemViewType(position) == ItemType.Content.ordinal()) {
                    //Skip the profile items and a row that is being removed
                    continue;
                }

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts just below the child and its bottom margin, and is the
                // divider's intrinsic height tall.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    /**
     * An inner class because it reads the adapter's context for the header string. A type other
     * than Adult or Child leaves the text null.
     */
    private class HeaderItem implements ProfileRecyclerViewItem {
        private String headerText;

        HeaderItem(ProfileType profiletype){
            switch (profiletype) {
                case Adult:
                    headerText = context.getResources().getString(R.string.profile_header_adult);
                    break;
                case Child:
                   headerText = context.getResources().getString(R.string.profile_header_child);
                   break;
            }
        }

        @Override
        public ItemType getItemType() {
            return ItemType.Header;
        }

        @Override
        public String getText() {
            return this.headerText;
        }
    }

}
