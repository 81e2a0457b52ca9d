/*
 * Kinds of rows in a rule list: a BigPortal entry or a filter rule.
 */
package ralvivex.android;

public enum RuleItemType {
    BigPortal,
    FilterRule
}
