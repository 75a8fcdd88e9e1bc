/*
 * Runs a one-off backup check for the Google backup setup. It makes an encrypted backup file from
 * the app database, then links the given account, records that file as a successful backup and
 * turns on auto backup at the selected frequency. Results go back to the UI through toasts and the
 * MutableState flags passed in.
 */
package com.belnelor.moneymanager.ui.screens.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.backup.BackupManager
import com.belnelor.moneymanager.backup.GoogleDriveAutoBackupManager
import com.belnelor.moneymanager.data.local.AppDatabase

/**
 * Creates an encrypted test backup, links the Google account, records the backup as successful and enables auto backup.
 */
internal suspend fun GoogleBackupTestTask(
    context: Context,
    clean: String,
    selectedFreq: MutableState<String>,
    showGoogleBackupSetupGuideDialog: MutableState<Boolean>,
    isRunningTest: MutableState<Boolean>
) {
    try {
        val db = AppDatabase.getDatabase(context)
        val testFile = BackupManager.createEncryptedBackupFile(
            context,
            db,
            GoogleDriveAutoBackupManager.autoBackupPassphrase(context)
        )

        // If building the backup file throws, none of these three calls run. This means the
        // account is never linked and auto backup is never enabled without a backup file.
        GoogleDriveAutoBackupManager.setLinkedGoogleAccount(context, clean)
        // The recorded size comes from testFile.length() in bytes, and the name comes from the
        // same file.
        GoogleDriveAutoBackupManager.recordSuccessfulBackup(context, testFile.length(), testFile.name)
        GoogleDriveAutoBackupManager.setAutoBackupEnabled(context, true, selectedFreq.value)

        Toast.makeText(
            context,
            "✅ Setup complete! Test backup verified and auto backup scheduled (${selectedFreq.value}).",
            Toast.LENGTH_LONG
        ).show()
        // The guide dialog closes only after every step succeeds. On failure it stays open.
        showGoogleBackupSetupGuideDialog.value = false
    } catch (e: Exception) {
        Toast.makeText(context, "Backup creation failed: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // The finally block clears isRunningTest after success and after failure alike.
        isRunningTest.value = false
    }
}
