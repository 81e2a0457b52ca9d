/*
 * Row contract for a rule list: kind, title, description and activation text.
 */
package ralvivex.android;

public interface RuleRecyclerViewItem {
  RuleItemType getType();
  String getTitle();
  String getDescription();
  String getActivation();
}
