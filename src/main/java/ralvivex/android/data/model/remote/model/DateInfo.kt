package ralvivex.android.data.model.remote.model

//---------------------------
//Setting for the API
//---------------------------
data class DateInfo (
    val date: String?,
    val weekday: String,
    val school: Boolean?,
    val schoolTomo: Boolean?,
    val weekend: Boolean?,
    val holiday: Boolean,
    val vacation: Boolean? //true if it is school vacation.
)
