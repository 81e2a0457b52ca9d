/*
 * An Error subclass that passes errorMessage to Error and keeps errorCode as a property.
 */
package ralvivex.android.data.model.remote.model

class XError(
    errorMessage: String?,
    val errorCode: String?,
) : Error(errorMessage)
