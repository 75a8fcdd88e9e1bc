/*
 * The app's only activity and its launcher entry: it shows MainAppContent over the shared
 * MainViewModel inside MoneyManagerTheme, following ThemeManager's mode, and builds the content
 * afresh when LanguageManager's language changes, keeping the screen the user is on.
 */
package com.belnelor.moneymanager

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.navigation.compose.rememberNavController
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.onboarding.OnboardingSetupManager
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.theme.AppThemeMode
import com.belnelor.moneymanager.ui.theme.MoneyManagerTheme
import com.belnelor.moneymanager.ui.theme.ThemeManager
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The detectors' and the connectivity monitor's notifications start this activity in a
        // new task (NEW_TASK | CLEAR_TASK) with these extras, so the content below opens on the
        // dashboard, the start destination, where the pending transactions are listed to classify.
        if (intent?.getStringExtra(EXTRA_NAVIGATE_TO) == NAVIGATE_PENDING_CLASSIFICATION) {
            Log.i("MainActivity", "Opened for pending transaction ${intent.getStringExtra(EXTRA_TRANSACTION_ID)}")
        }
        // A first start with nobody signed in shows the setup wizard once, for the guest.
        if (!AuthManager.authState.value.isLoggedIn) OnboardingSetupManager.onUserLoggedIn(this, null)
        setContent {
            val themeMode by ThemeManager.themeMode.collectAsState()
            val language by LanguageManager.currentLanguage.collectAsState()
            val darkTheme = when (themeMode) {
                AppThemeMode.DARK -> true
                AppThemeMode.LIGHT -> false
                AppThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            // LanguageManager.str reads the language when called, so the whole content is built
            // again for a new language; the navigation controller, held out here, keeps the back
            // stack across that.
            val navController = rememberNavController()
            MoneyManagerTheme(darkTheme) {
                key(language) {
                    MainAppContent(viewModel, navController)
                }
            }
        }
    }

    companion object {
        const val EXTRA_NAVIGATE_TO = "EXTRA_NAVIGATE_TO"
        const val EXTRA_TRANSACTION_ID = "EXTRA_TRANSACTION_ID"
        const val NAVIGATE_PENDING_CLASSIFICATION = "pending_classification"
    }
}
