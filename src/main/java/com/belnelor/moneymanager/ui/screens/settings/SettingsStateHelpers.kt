/*
 * Gives the settings UI plain functions to read and assign the value of state holders that the
 * caller creates and owns, plus a handler for a picked file and a translation lookup. No function
 * here stores anything: each takes the holder as a parameter, so every read or write goes to the
 * exact instance passed in. Under Compose, reading a holder's value during composition subscribes
 * that composable to it, and assigning a new value schedules recomposition of those readers. The
 * file-pick handler is the only asynchronous path: it hands the import to a coroutine in a
 * caller-supplied scope.
 */
package com.belnelor.moneymanager.ui.screens.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnelor.moneymanager.data.local.entity.CategoryEntity
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.model.CategoryType
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.screens.reports.importCsvAndShowResult
import com.belnelor.moneymanager.ui.theme.AppThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small read and write helpers for the screen's state holders, a CSV pick handler and
// a string lookup.

internal fun t(key: String): String = LanguageManager.str(key)

/**
 * Takes a read-only State rather than a MutableState, so the theme can be read here but not
 * changed, and it has no matching setter.
 */
internal fun readCurrentTheme(currentTheme: State<AppThemeMode>): AppThemeMode = currentTheme.value
/**
 * Each read/write pair below only forwards to the holder's value. The caller must pass the same
 * instance that the composition reads, or a write will not reach the screen.
 */
internal fun readShowGoogleAccountDialog(showGoogleAccountDialog: MutableState<Boolean>): Boolean = showGoogleAccountDialog.value
internal fun setShowGoogleAccountDialog(showGoogleAccountDialog: MutableState<Boolean>, value: Boolean) { showGoogleAccountDialog.value = value }
internal fun readGoogleAccountInput(googleAccountInput: MutableState<String>): String = googleAccountInput.value
internal fun setGoogleAccountInput(googleAccountInput: MutableState<String>, value: String) { googleAccountInput.value = value }
internal fun readProfileName(profileName: MutableState<String>): String = profileName.value
internal fun setProfileName(profileName: MutableState<String>, value: String) { profileName.value = value }
internal fun readProfileMobile(profileMobile: MutableState<String>): String = profileMobile.value
internal fun setProfileMobile(profileMobile: MutableState<String>, value: String) { profileMobile.value = value }
internal fun readProfileBiz(profileBiz: MutableState<String>): String = profileBiz.value
internal fun setProfileBiz(profileBiz: MutableState<String>, value: String) { profileBiz.value = value }
/**
 * The name and type for a new category live in separate holders, so they can be set in any order
 * and are only read together when the caller uses them.
 */
internal fun readNewCatName(newCatName: MutableState<String>): String = newCatName.value
internal fun setNewCatName(newCatName: MutableState<String>, value: String) { newCatName.value = value }
internal fun readNewCatType(newCatType: MutableState<CategoryType>): CategoryType = newCatType.value
internal fun setNewCatType(newCatType: MutableState<CategoryType>, value: CategoryType) { newCatType.value = value }
/**
 * For the nullable holders from here on, null means nothing is selected. Passing null to the
 * setter clears the selection.
 */
internal fun readCategoryToDelete(categoryToDelete: MutableState<CategoryEntity?>): CategoryEntity? = categoryToDelete.value
internal fun setCategoryToDelete(categoryToDelete: MutableState<CategoryEntity?>, value: CategoryEntity?) { categoryToDelete.value = value }
internal fun readAccountToDelete(accountToDelete: MutableState<Account?>): Account? = accountToDelete.value
internal fun setAccountToDelete(accountToDelete: MutableState<Account?>, value: Account?) { accountToDelete.value = value }
internal fun readAccountToEdit(accountToEdit: MutableState<Account?>): Account? = accountToEdit.value
internal fun setAccountToEdit(accountToEdit: MutableState<Account?>, value: Account?) { accountToEdit.value = value }
internal fun readShowCreateAccountInSettings(showCreateAccountInSettings: MutableState<Boolean>): Boolean = showCreateAccountInSettings.value
internal fun setShowCreateAccountInSettings(showCreateAccountInSettings: MutableState<Boolean>, value: Boolean) { showCreateAccountInSettings.value = value }
internal fun readNewSourceName(newSourceName: MutableState<String>): String = newSourceName.value
internal fun setNewSourceName(newSourceName: MutableState<String>, value: String) { newSourceName.value = value }
internal fun readSourceToDelete(sourceToDelete: MutableState<IncomeSourceEntity?>): IncomeSourceEntity? = sourceToDelete.value
internal fun setSourceToDelete(sourceToDelete: MutableState<IncomeSourceEntity?>, value: IncomeSourceEntity?) { sourceToDelete.value = value }
internal fun readPickedCategory(pickedCategory: MutableState<CategoryEntity?>): CategoryEntity? = pickedCategory.value
internal fun setPickedCategory(pickedCategory: MutableState<CategoryEntity?>, value: CategoryEntity?) { pickedCategory.value = value }
internal fun readPickedIncomeSource(pickedIncomeSource: MutableState<IncomeSourceEntity?>): IncomeSourceEntity? = pickedIncomeSource.value
internal fun setPickedIncomeSource(pickedIncomeSource: MutableState<IncomeSourceEntity?>, value: IncomeSourceEntity?) { pickedIncomeSource.value = value }
/**
 * Both passphrase values are stored as plain Strings, and their setters accept any text, including
 * an empty string.
 */
internal fun readPassphrase(passphrase: MutableState<String>): String = passphrase.value
internal fun setPassphrase(passphrase: MutableState<String>, value: String) { passphrase.value = value }
internal fun readRestorePassphrase(restorePassphrase: MutableState<String>): String = restorePassphrase.value
internal fun setRestorePassphrase(restorePassphrase: MutableState<String>, value: String) { restorePassphrase.value = value }
/**
 * The flags from here to the battery flag only store what the caller assigns. None of these
 * helpers queries the system for the real state.
 */
internal fun readSmsGranted(smsGranted: MutableState<Boolean>): Boolean = smsGranted.value
internal fun setSmsGranted(smsGranted: MutableState<Boolean>, value: Boolean) { smsGranted.value = value }
internal fun readNotifListenerGranted(notifListenerGranted: MutableState<Boolean>): Boolean = notifListenerGranted.value
internal fun setNotifListenerGranted(notifListenerGranted: MutableState<Boolean>, value: Boolean) { notifListenerGranted.value = value }
internal fun readBattOptimized(battOptimized: MutableState<Boolean>): Boolean = battOptimized.value
internal fun setBattOptimized(battOptimized: MutableState<Boolean>, value: Boolean) { battOptimized.value = value }
internal fun readSelectedFreq(selectedFreq: MutableState<String>): String = selectedFreq.value
internal fun setSelectedFreq(selectedFreq: MutableState<String>, value: String) { selectedFreq.value = value }
/**
 * Nothing here resets this flag automatically. The caller must set it back to false when its work
 * ends.
 */
internal fun readIsRunningTest(isRunningTest: MutableState<Boolean>): Boolean = isRunningTest.value
internal fun setIsRunningTest(isRunningTest: MutableState<Boolean>, value: Boolean) { isRunningTest.value = value }

/** Called when the SAF file picker returns a URI. Runs the import in a coroutine. */
internal fun onCsvPicked(scope: CoroutineScope, context: Context, uri: Uri?) {
    // A null URI means no document was returned, so nothing is launched and the call does nothing.
    if (uri != null) {
        // launch returns at once, so this handler never blocks. The job belongs to the scope, and
        // cancelling the scope cancels the import at its next suspension point.
        scope.launch {
            // The context and URI are forwarded unchanged. No exception is caught here, so a
            // failure inside importCsvAndShowResult reaches the scope's own error handling.
            importCsvAndShowResult(context, uri)
        }
    }
}
