/*
 * Bundles the sign-in form's values, error and progress flags with callbacks that report each
 * field edit.
 */
package it.ncloud.b2b

data class SetupState(
    val companyCode: String,
    val loginID: String,
    val password: String,
    val companyName: String,
    val companyRemembered: Boolean,
    val authError: String?,
    val isSigningIn: Boolean,
    val onCompanyCodeChange: (String) -> Unit,
    val onLoginIDChange: (String) -> Unit,
    val onPasswordChange: (String) -> Unit,
    val onChangeCompany: () -> Unit,
) {
    /**
     * True only when all three credentials are non-blank, so a password of spaces keeps it false.
     */
    val canSubmit: Boolean
        get() = companyCode.isNotBlank() && loginID.isNotBlank() && password.isNotBlank()
}
