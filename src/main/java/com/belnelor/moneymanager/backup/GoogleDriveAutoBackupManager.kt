/*
 * Holds the auto-backup settings in SharedPreferences and mirrors them in a StateFlow that
 * observers read. Call init first: every setter writes through the nullable prefs, so before init
 * they update only the in-memory state. Turning the feature on enqueues a unique periodic
 * BackupWorker job, and turning it off cancels that job. recordSuccessfulBackup
 * stores the time and summary of the latest backup, and init restores them on the next start.
 */
package com.belnelor.moneymanager.backup

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.belnelor.moneymanager.auth.AuthManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GoogleDriveAutoBackupManager {
    private const val PREFS_NAME = "zm_auto_backup_prefs"
    private const val KEY_ENABLED = "auto_backup_enabled"
    private const val KEY_FREQ = "auto_backup_freq"
    private const val KEY_LAST_TIME = "auto_backup_last_time"
    private const val KEY_LAST_SUMMARY = "auto_backup_last_summary"
    private const val KEY_GOOGLE_ACCOUNT = "auto_backup_google_account"
    private const val KEY_PASSPHRASE = "auto_backup_passphrase"
    private const val WORK_NAME = "zm_periodic_google_drive_backup"

    /**
     * Stays null until init runs.
     */
    private var prefs: SharedPreferences? = null

    private val _state = MutableStateFlow(AutoBackupState())
    val state: StateFlow<AutoBackupState> = _state.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val enabled = prefs?.getBoolean(KEY_ENABLED, false) ?: false
        val freq = prefs?.getString(KEY_FREQ, "DAILY") ?: "DAILY"
        val lastTime = prefs?.getLong(KEY_LAST_TIME, 0L) ?: 0L
        val lastSummary = prefs?.getString(KEY_LAST_SUMMARY, "No auto-backup performed yet") ?: "No auto-backup performed yet"
        val account = prefs?.getString(KEY_GOOGLE_ACCOUNT, null)
        
        // Read account from active auth state, falling back to the Firebase user
        val authEmail = AuthManager.authState.value.email ?: try {
            FirebaseAuth.getInstance().currentUser?.email
        } catch (e: Exception) {
            null
        }
        // A signed-in email takes precedence over the stored account. The stored value is used
        // only when neither source gives one.
        val activeAccount = authEmail ?: account
        
        // The email is written only when it is non-null and differs from the stored one, so a
        // start without a signed-in user keeps the account that was linked before.
        if (activeAccount != null && activeAccount != account) {
            prefs?.edit()?.putString(KEY_GOOGLE_ACCOUNT, activeAccount)?.apply()
        }

        _state.value = AutoBackupState(
            enabled = enabled,
            frequency = freq,
            lastTime = lastTime,
            lastSummary = lastSummary,
            linkedGoogleAccount = activeAccount
        )

        // The job is enqueued again on every start. The UPDATE policy keeps a single job under
        // WORK_NAME.
        if (enabled) {
            scheduleWork(context, freq)
        }
    }

    fun setLinkedGoogleAccount(context: Context, accountEmail: String?) {
        // Passing null clears the stored account.
        prefs?.edit()?.putString(KEY_GOOGLE_ACCOUNT, accountEmail)?.apply()
        _state.value = _state.value.copy(linkedGoogleAccount = accountEmail)
    }

    fun setAutoBackupEnabled(context: Context, enabled: Boolean, frequency: String = "DAILY") {
        prefs?.edit()?.putBoolean(KEY_ENABLED, enabled)?.putString(KEY_FREQ, frequency)?.apply()
        _state.value = _state.value.copy(enabled = enabled, frequency = frequency)

        if (enabled) {
            scheduleWork(context, frequency)
        } else {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }

    private fun scheduleWork(context: Context, frequency: String) {
        // Any value other than "WEEKLY" gives a daily interval. For example, "MONTHLY" gives 24
        // hours.
        val intervalHours = if (frequency == "WEEKLY") 168L else 24L
        
        // The job runs only while a network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val periodicRequest = PeriodicWorkRequestBuilder<BackupWorker>(
            intervalHours, TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicRequest
        )
    }

    /**
     * The passphrase of the backups the app makes by itself: random, made on first use and kept
     * in these private preferences, so a backup file alone cannot be decrypted.
     */
    @Synchronized
    fun autoBackupPassphrase(context: Context): String {
        val store = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return store.getString(KEY_PASSPHRASE, null)
            ?: java.util.UUID.randomUUID().toString().also { store.edit().putString(KEY_PASSPHRASE, it).apply() }
    }

    fun recordSuccessfulBackup(context: Context, sizeBytes: Long, filename: String) {
        val time = System.currentTimeMillis()
        // Integer division truncates the size, so 1,536 bytes gives 1 KB and anything under 1,024
        // bytes gives 0 KB.
        val sizeKb = sizeBytes / 1024
        // The linked account appears in parentheses only when one is set.
        val summary = "Backup successful ($sizeKb KB)${if (_state.value.linkedGoogleAccount == null) " • Google Drive" else " • Google Drive (${_state.value.linkedGoogleAccount})"}"
        
        prefs?.edit()?.putLong(KEY_LAST_TIME, time)?.putString(KEY_LAST_SUMMARY, summary)?.apply()
        _state.value = _state.value.copy(lastTime = time, lastSummary = summary)
    }
}
