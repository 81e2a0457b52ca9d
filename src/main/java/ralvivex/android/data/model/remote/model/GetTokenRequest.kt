/*
 * Token request from device uuid, secret and type; JspCode defaults to ANDROID_JSP.
 */
package ralvivex.android.data.model.remote.model

data class GetTokenRequest(var DeviceUuid: String, var Secret: String, var Type: String, var JspCode: String = ANDROID_JSP)
