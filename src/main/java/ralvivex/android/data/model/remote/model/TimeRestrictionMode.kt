/*
 * Enumerates time restriction modes, with NONE the only value declared.
 */
package ralvivex.android.data.model.remote.model

enum class TimeRestrictionMode {
    NONE,
}
