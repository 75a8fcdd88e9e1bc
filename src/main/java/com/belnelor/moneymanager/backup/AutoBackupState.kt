/*
 * What the auto-backup settings show: whether the periodic backup is on, how often it runs, the
 * time and summary of the latest backup, and the linked account. The screens read the first and
 * the summary as isEnabled and lastBackupSummary.
 */
package com.belnelor.moneymanager.backup

data class AutoBackupState(
    val enabled: Boolean = false,
    val frequency: String = "DAILY",
    val lastTime: Long = 0L,
    val lastSummary: String = "No auto-backup performed yet",
    val linkedGoogleAccount: String? = null
) {
    val isEnabled get() = enabled
    val lastBackupSummary get() = lastSummary
}
