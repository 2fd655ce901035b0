/*
 * A closed set of confirmation states; Ask and Done carry a name, Error a message.
 */
package store.monych.moonship.ui

sealed class ConfirmUi {
    object Loading : ConfirmUi()
    data class Ask(val name: String, val kind: String) : ConfirmUi()
    object Working : ConfirmUi()
    data class Done(val name: String) : ConfirmUi()
    data class Error(val message: String) : ConfirmUi()
}
