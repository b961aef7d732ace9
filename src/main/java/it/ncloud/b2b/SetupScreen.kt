/*
 * Draws a sign-in form entirely from the SetupState passed in and keeps no state of its own. Every
 * edit goes back through the state's callbacks, so the fields show only what the state holds. The
 * form shows either an editable company code field or a summary of a remembered company with a
 * change button. It then collects a login ID and password, shows any authentication error and
 * offers a sign-in button. onSignIn is the only callback that is not carried inside the state.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun SetupScreen(state: SetupState, onSignIn: () -> Unit) {
    // verticalScroll is applied before padding, so the 20dp inset sits inside the scrolled content
    // and scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = L.setup.title,
            style = MaterialTheme.typography.headlineSmall,
        )
        // Without a remembered company the user types the code, and ImeAction.Next sends the
        // keyboard action toward the login field.
        if (!state.companyRemembered) {
            OutlinedTextField(
                value = state.companyCode,
                onValueChange = state.onCompanyCodeChange,
                label = { Text(L.setup.companyCodeLabel) },
                modifier = Modifier.fillMaxWidth().testTag("setup.companyCode"),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                ),
            )
        } else {
            // For a remembered company, the name block and the change button are pushed to
            // opposite ends of one row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(verticalArrangement = Arrangement.Top) {
                    // Falls back to the code when the name is blank. For example, name "" and code
                    // "X42" shows "X42" once, and the check below then skips the smaller second
                    // line so the code is not repeated.
                    Text(
                        text = state.companyName.ifBlank { state.companyCode },
                        modifier = Modifier.testTag("setup.companyName"),
                    )
                    if (state.companyName.isNotBlank()) {
                        Text(
                            text = state.companyCode,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Leaving the remembered company is handed to state.onChangeCompany. Whether the
                // code field comes back depends on what the state then reports for
                // companyRemembered.
                TextButton(
                    onClick = state.onChangeCompany,
                    modifier = Modifier.testTag("setup.changeCompany"),
                ) {
                    // contentDescription is null because the Text next to the icon already labels
                    // the button.
                    Icon(
                        Icons.AutoMirrored.Outlined.ExitToApp,
                        contentDescription = null,
                    )
                    Text(L.action.change, modifier = Modifier.padding(start = 4.dp))
                }
            }
        }
        // KeyboardType.Email only changes the on-screen keyboard layout and does not validate the
        // entered ID.
        OutlinedTextField(
            value = state.loginID,
            onValueChange = state.onLoginIDChange,
            label = { Text(L.setup.loginIDLabel) },
            modifier = Modifier.fillMaxWidth().testTag("setup.loginId"),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
            ),
        )
        // PasswordVisualTransformation masks only what is displayed, so state.password still holds
        // the plain text.
        OutlinedTextField(
            value = state.password,
            onValueChange = state.onPasswordChange,
            label = { Text(L.setup.passwordLabel) },
            modifier = Modifier.fillMaxWidth().testTag("setup.password"),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
        )
        // The error line is present only while authError is non-null.
        state.authError?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("setup.error"),
            )
        }
        // Enabled only when no sign-in is running and canSubmit is true. For example,
        // isSigningIn=false and canSubmit=true enables it, while isSigningIn=true disables it, so
        // repeated taps cannot start a second sign-in.
        Button(
            onClick = onSignIn,
            enabled = !state.isSigningIn && state.canSubmit,
            modifier = Modifier.fillMaxWidth().testTag("setup.signIn"),
        ) {
            // The spinner is added beside the label rather than replacing it, so the button keeps
            // its text while it waits.
            if (state.isSigningIn) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
            Text(L.action.signIn)
        }
    }
}
