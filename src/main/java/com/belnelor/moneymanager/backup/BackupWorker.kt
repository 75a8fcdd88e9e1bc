/*
 * Runs as a background WorkManager job that writes an encrypted backup file of the app database
 * through BackupManager, records it as the latest auto-backup, then reports success or asks
 * WorkManager to run it again.
 */
package com.belnelor.moneymanager.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.belnelor.moneymanager.data.local.AppDatabase

class BackupWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val db = AppDatabase.getDatabase(applicationContext)
            // Every run of this worker uses the install's own random passphrase.
            val passphrase = GoogleDriveAutoBackupManager.autoBackupPassphrase(applicationContext)
            val file = BackupManager.createEncryptedBackupFile(applicationContext, db, passphrase)
            GoogleDriveAutoBackupManager.recordSuccessfulBackup(applicationContext, file.length(), file.name)
            Result.success()
        } catch (e: Exception) {
            // Any exception, from opening the database or writing the file, leads to a retry
            // rather than a failure.
            Result.retry()
        }
    }
}
