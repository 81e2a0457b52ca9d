/*
 * Lists seven weekday constants, MON first and SUN last, ordinals zero to six.
 */
package ralvivex.android.data.model.remote.model

enum class TimeRestrictionWeekday {
    MON,
    TUE,
    WED,
    THE,
    FRI,
    SAT,
    SUN,
}
