/*
 * Renders the auto-backup block of the setup wizard from state the caller owns: autoBackupState
 * drives the header and the status line, and the e-mail, frequency and in-progress flag are
 * written back into the MutableState holders passed in. When isBackupAllowed is false, a Pro Plan
 * notice takes the place of the e-mail field, frequency chips and button, while the header and
 * status line always show. Pressing the button checks the e-mail, sets isTestingBackup and hands
 * the trimmed address, the frequency holder and the flag to GoogleBackupTestTask in the caller's
 * scope.
 */
package com.belnelor.moneymanager.ui.screens.onboarding

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnelor.moneymanager.backup.AutoBackupState
import com.belnelor.moneymanager.ui.screens.settings.GoogleBackupTestTask
import com.belnelor.moneymanager.ui.theme.InfoBlue
import com.belnelor.moneymanager.ui.theme.SuccessGreen
import com.belnelor.moneymanager.ui.theme.WarningOrange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card content of the setup wizard that configures cloud auto-backup
 * (backup e-mail, frequency and activation).
 */
@Composable
internal fun ColumnScope.AutoBackupSection(
    isBackupAllowed: Boolean,
    backupEmail: MutableState<String>,
    context: Context,
    scope: CoroutineScope,
    autoBackupState: State<AutoBackupState>,
    selectedFreq: MutableState<String>,
    isTestingBackup: MutableState<Boolean>,
) {
    Column(
        modifier =
            Modifier
                .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.CloudDone, contentDescription = null, tint = InfoBlue)
            Spacer(Modifier.width(8.dp))
            // The title and its colour both depend on the same isEnabled read. An enabled state
            // shows the green ACTIVE text, and any other state shows the setup title in the
            // theme's onSurface colour.
            Text(
                text = if (autoBackupState.value.isEnabled) "Auto-Backup is ACTIVE \u2705" else "Auto-Backup Setup",
                color = if (autoBackupState.value.isEnabled) {
                    SuccessGreen
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(10.dp))
        if (!isBackupAllowed) {
            Text(
                text = "Cloud Auto-Backup requires a Pro Plan. You can select a Pro Plan on the next step or use manual local backups anytime from Settings.",
                color = WarningOrange,
                fontSize = 12.sp,
            )
        } else {
            // Each keystroke is stored untrimmed in backupEmail, and trimming happens only when
            // the button is pressed, so the caller's holder may carry leading or trailing spaces.
            OutlinedTextField(
                value = backupEmail.value,
                onValueChange = { backupEmail.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Google Email ID") },
                placeholder = { Text("Google Email ID") },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Backup Frequency:",
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips act as a single choice between the strings DAILY and WEEKLY. If
                // selectedFreq holds any other value, neither chip shows as selected until one is
                // tapped.
                FilterChip(
                    selected = selectedFreq.value == "DAILY",
                    onClick = { selectedFreq.value = "DAILY" },
                    label = { Text("Daily") },
                )
                FilterChip(
                    selected = selectedFreq.value == "WEEKLY",
                    onClick = { selectedFreq.value = "WEEKLY" },
                    label = { Text("Weekly") },
                )
            }
            Spacer(Modifier.height(12.dp))
            // The check only needs a non-blank trimmed value that contains an @. For example, "
            // a@b " passes and is sent as "a@b", while "name" falls through to the toast.
            Button(
                onClick = {
                    val clean = backupEmail.value.trim()
                    if (clean.isNotBlank() && clean.contains("@")) {
                        // The flag is set before the launch so that the next recomposition
                        // disables the button and swaps its label for the spinner, which blocks a
                        // second press while setup runs.
                        isTestingBackup.value = true
                        // Runs the backup setup off the UI; it resets isTestingBackup when done.
                        scope.launch {
                            GoogleBackupTestTask(context, clean, selectedFreq, mutableStateOf(false), isTestingBackup)
                        }
                    } else {
                        // Invalid input only shows a toast: isTestingBackup stays false and no
                        // coroutine is launched.
                        Toast.makeText(context, "Please enter a valid Google email ID", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isTestingBackup.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = InfoBlue),
            ) {
                if (isTestingBackup.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Enable Auto-Backup")
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The status line sits outside the Pro check, so users without a Pro Plan still see
        // lastBackupSummary.
        Text(
            text = "Last status: " + autoBackupState.value.lastBackupSummary,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}
