/*
 * The app's Application class, named in the manifest. onCreate loads every manager's saved state
 * in the order their reads need (AuthManager before GoogleDriveAutoBackupManager, which reads the
 * signed-in account) and restores the auto-detection choice. It gives WorkManager its
 * configuration itself, as there is no manifest merging to start WorkManager's own initializer.
 */
package com.belnelor.moneymanager

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.autodetect.AutoDetectionManager
import com.belnelor.moneymanager.autodetect.DiscardedTransactionManager
import com.belnelor.moneymanager.backup.GoogleDriveAutoBackupManager
import com.belnelor.moneymanager.broadcast.BroadcastManager
import com.belnelor.moneymanager.data.currency.CurrencyManager
import com.belnelor.moneymanager.data.local.DashboardPreferencesManager
import com.belnelor.moneymanager.data.local.UserProfileManager
import com.belnelor.moneymanager.network.NetworkConnectivityMonitor
import com.belnelor.moneymanager.onboarding.OnboardingSetupManager
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.theme.ThemeManager
import com.belnelor.moneymanager.ui.theme.UiDensityManager

class MoneyManagerApp : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        ThemeManager.init(this)
        UiDensityManager.init(this)
        LanguageManager.init(this)
        CurrencyManager.init(this)
        DashboardPreferencesManager.init(this)
        UserProfileManager.init(this)
        DiscardedTransactionManager.init(this)
        AuthManager.init(this)
        GoogleDriveAutoBackupManager.init(this)
        AdminConfigManager.init(this)
        BroadcastManager.init(this)
        NetworkConnectivityMonitor.init(this)
        OnboardingSetupManager.init(this)
        AutoDetectionManager.restoreDetectionState(this)
    }

    companion object {
        private lateinit var appContext: Context

        /** The application context, for code that runs where no Context is passed in. */
        fun getAppContext(): Context = appContext
    }
}
