/*
 * Built with no arguments, this request sends JspCode "jpand", Details "full" and Filter false.
 */
package ralvivex.android.data.model.remote.model

data class DownloadRequest(
    val JspCode: String = ANDROID_JSP, // Android Code
    val Details: String = DNL_DETAILS_FULL,
    val Filter: Boolean = false
)
