/*
 * Renders the settings screen's profile section as a padded column: a header row with a title and
 * an edit button, then either the saved profile details or a prompt that uses the signed-in email.
 * Reading the two State values inside the body makes the section recompose when the profile or
 * auth state changes. Its only output is setting showProfileDialog, a flag the caller owns and
 * reacts to.
 */
package com.belnelor.moneymanager.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.data.local.UserProfile
import com.belnelor.moneymanager.ui.screens.dashboard.translate
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary

/**
 * Internal and declared on ColumnScope, so it can only be called from inside a Column's content,
 * here the settings screen's profile card.
 */
@Composable
internal fun ColumnScope.SettingsProfileColumn(
    showProfileDialog: MutableState<Boolean>,
    userProfile: State<UserProfile>,
    authState: State<UserAuthState>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween pushes the icon-and-title group to the start and the edit button to the end
        // of the full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Person, null, tint = ZestGoldPrimary)
                Spacer(Modifier.width(8.dp))
                Text(translate("user_profile"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // Only sets the flag to true, so clearing it is up to whoever holds the state.
            IconButton(
                onClick = { showProfileDialog.value = true }
            ) {
                Icon(Icons.Default.Edit, "Edit")
            }
        }
        Spacer(Modifier.height(6.dp))
        // The name alone picks the branch: a blank or whitespace-only name counts as no profile,
        // so the mobile and business lines are skipped even when they hold values.
        if (userProfile.value.name.isNotBlank()) {
            Text(userProfile.value.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge, color = ZestGoldPrimary)
            // Each optional line appears only when it is non-blank, so a profile with just a name
            // shows a single line.
            if (userProfile.value.mobileNumber.isNotBlank()) {
                Text("📱 ${userProfile.value.mobileNumber}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (userProfile.value.businessName.isNotBlank()) {
                Text("🏢 ${userProfile.value.businessName}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            Text(
                "Logged in as ${authState.value.email}. Tap edit to add your name & contact details.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
