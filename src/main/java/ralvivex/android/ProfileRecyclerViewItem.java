/*
 * Row contract for the profile list: the row kind and its display text.
 */
package ralvivex.android;

public interface ProfileRecyclerViewItem {
    ItemType getItemType();
    String getText();
}
