/*
 * Kinds of profile list rows; their ordinal values serve as RecyclerView view types.
 */
package ralvivex.android;

public enum ItemType {
    Header,
    Content
}
