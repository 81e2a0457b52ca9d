/*
 * Pairing request with code, vendor details, display name; JspCode defaults to ANDROID_JSP.
 */
package ralvivex.android.data.model.remote.model

data class PairingRequest(var PairingCode: String, var VendorSerialNo: String, var VendorModelCode: String , var DisplayName: String, var JspCode: String = ANDROID_JSP)
