/*
 * Defines string constants for the download request defaults and for acknowledgement results.
 */
package ralvivex.android.data.model.remote.model

//---------------------------
//Setting for the API
//---------------------------
val DNL_DETAILS_FULL = "full"

val ANDROID_JSP = "jpand"

val ACK_OK = "ok"
val ACK_FAIL = "fail"
