/*
 * The sign-in screen: e-mail and password go to Firebase Auth. On success the signed-in user is
 * handed to AuthManager (which decides the plan, the super-admin included), listed in the admin's
 * managed users and in the cloud under its uid, and offered the onboarding wizard, and the screen
 * goes back; on failure it says why.
 */
package com.belnelor.moneymanager.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.network.AuthResponse
import com.belnelor.moneymanager.onboarding.OnboardingSetupManager
import com.belnelor.moneymanager.sync.FirestoreSyncManager
import com.belnelor.moneymanager.ui.components.BackNavigationIcon
import com.google.firebase.auth.FirebaseAuth

/**
 * Holds no state beyond the typed fields and the error text; everything after a successful sign-in
 * is handed to the managers, then the screen navigates back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    // Kept as typed; it is trimmed only when passed to sign-in and used as the fallback email.
    var email by remember { mutableStateOf("") }
    // Unlike the email, the password is passed to sign-in untrimmed.
    var password by remember { mutableStateOf("") }
    // Set only in the catch branch below. Nothing on this screen clears it, so an earlier message
    // stays while the user retries.
    var errorText by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sign in") },
                navigationIcon = { BackNavigationIcon(onNavigateBack = onNavigateBack) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Single-line with the email keyboard; the value is trimmed only at sign-in.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            )
            // PasswordVisualTransformation masks the characters on screen; `password` still holds
            // the plain text that is sent.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            )
            // Rendered only while errorText is non-null, between the fields and the button.
            errorText?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    val user = try {
                        // Any exception from this call is caught below, so a failed sign-in shows
                        // a message and never reaches the success steps.
                        FirebaseAuth.getInstance().signInWithEmailAndPassword(email.trim(), password)
                    } catch (e: Exception) {
                        // e.message may be null, in which case the text ends in "null".
                        errorText = "Sign-in failed: ${e.message}"
                        // A null user skips every step under `if`, so the screen stays open.
                        null
                    }
                    if (user != null) {
                        // Prefers the account's email and falls back to the trimmed typed email
                        // when that is null. This value feeds every later step.
                        val userEmail = user.email ?: email.trim()
                        // The token is built from the uid with an "fb_session_" prefix, and the
                        // role is always "user".
                        AuthManager.onAuthSuccess(
                            AuthResponse(access_token = "fb_session_${user.uid}", user_id = user.uid, email = userEmail, role = "user")
                        )
                        // Only the email carries data; the other two arguments are passed empty.
                        AdminConfigManager.registerOrUpdateUser(userEmail, "", "")
                        // The user's own document, under the uid that AuthManager listens on, so the admin's plan changes reach them.
                        AdminConfigManager.configState.value.users.find { it.email.equals(userEmail, ignoreCase = true) }
                            ?.let { FirestoreSyncManager.registerUserInCloud(user.uid, it.email, it.name, it.registeredDate) }
                        // The third argument is true only when the signed-in email equals the
                        // owner address written in this call, compared ignoring case.
                        OnboardingSetupManager.onUserLoggedIn(context, user.uid, userEmail.equals("admin@owner.example", ignoreCase = true))
                        // Reached only on the success path, after all registration calls have been
                        // made.
                        onNavigateBack()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                // Tapping runs the whole sign-in path on the click.
                Text("Sign in")
            }
        }
    }
}
