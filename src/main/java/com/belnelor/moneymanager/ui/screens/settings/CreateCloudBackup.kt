/*
 * Writes an encrypted backup of the app database to a file, records it as a successful backup,
 * then tells the user its name and size. It is a suspend function, so it must be called from a
 * coroutine, and its closing Toast needs a thread with a Looper.
 */
package com.belnelor.moneymanager.ui.screens.settings

import android.content.Context
import android.widget.Toast

import com.belnelor.moneymanager.backup.BackupManager
import com.belnelor.moneymanager.backup.GoogleDriveAutoBackupManager
import com.belnelor.moneymanager.data.local.AppDatabase

suspend fun createCloudBackup(context: Context) {
    val database = AppDatabase.getDatabase(context)
    val backupFile = BackupManager.createEncryptedBackupFile(
        context = context,
        database = database,
        passphrase = GoogleDriveAutoBackupManager.autoBackupPassphrase(context)
    )
    // Recording happens only after the file call returns. If that call throws, nothing is recorded
    // and no toast is shown.
    GoogleDriveAutoBackupManager.recordSuccessfulBackup(
        context = context,
        sizeBytes = backupFile.length(),
        filename = backupFile.name
    )
    Toast.makeText(
        context,
        "Cloud backup created: ${backupFile.name} (${backupFile.length() / 1024} KB)",
        Toast.LENGTH_LONG
    ).show()
}
