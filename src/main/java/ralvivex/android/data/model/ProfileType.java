/*
 * Profile kinds; UserProfile keeps the constant name as its type string.
 */
package ralvivex.android.data.model;

public enum  ProfileType {
    Adult, Child
}
