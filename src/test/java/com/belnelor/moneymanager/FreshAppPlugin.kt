package com.belnelor.moneymanager

import com.belnelor.moneymanager.data.local.AppDatabase
import java.lang.reflect.Modifier
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.RuntimeEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Waits until the database's first-start seeding, which runs on an IO scope of its own, has written
 * its last group (the ten income sources), so a test acts on the seeded accounts and lists.
 */
fun awaitSeed() = runBlocking {
    val sources = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).incomeSourceDao()
    withTimeout(10_000) { while (sources.getAllIncomeSources().size < 10) delay(10) }
}

/**
 * Shared test support, registered in META-INF/services: Robolectric calls it before it creates each
 * test's Application. Robolectric gives every test fresh preferences and files, but the app's
 * singletons live as long as the sandbox, so this drops WorkManager's instance, the database
 * singleton, the view-model factory, FileProvider's roots and the Firebase stand-ins' stores, and puts every manager
 * object's state (its StateFlows, vars and collections) back to what it held before the first test
 * ran. Each test then starts as a fresh install would; the Application's onCreate loads the managers
 * again. A manager whose package is not in the build yet is skipped.
 */
class FreshAppPlugin : TestEnvironmentLifecyclePlugin {

    override fun onSetupApplicationState() {
        clear("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance")
        // The last test's database stays open: its seeding, on an IO scope of its own, may still be
        // writing, and would fail on a closed pool while this test runs.
        clear("com.belnelor.moneymanager.data.local.AppDatabase", "INSTANCE")
        clear("com.google.firebase.firestore.FirebaseFirestore", "default")
        clear("com.google.firebase.auth.FirebaseAuth", "default")
        // The view-model factory singleton keeps the first test's Application, so its view models
        // would open that test's database.
        clear("androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory", "_instance")
        // FileProvider keeps each authority's roots, which lie in the first test's directories.
        (Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        for (name in MANAGERS) {
            val type = runCatching { Class.forName(name) }.getOrNull() ?: continue
            val initial = initialStates.getOrPut(name) { snapshot(type) }
            for ((field, value) in initial) {
                val current = field.get(null)
                when {
                    current == value -> {}
                    current is MutableStateFlow<*> -> @Suppress("UNCHECKED_CAST") (current as MutableStateFlow<Any?>).value = value
                    current is MutableCollection<*> && value is Collection<*> -> @Suppress("UNCHECKED_CAST") (current as MutableCollection<Any?>).run { clear(); addAll(value) }
                    current is MutableMap<*, *> && value is Map<*, *> -> @Suppress("UNCHECKED_CAST") (current as MutableMap<Any?, Any?>).run { clear(); putAll(value) }
                    !Modifier.isFinal(field.modifiers) -> field.set(null, value)
                }
            }
        }
        // Setup counts as seen for the guest, so the first-start setup wizard covers no test's screen:
        // the first use of OnboardingSetupManager's prefs writes the guest's seen flag into them. A
        // test that wants the wizard reads the flag once, clears those prefs, then starts MainActivity.
        runCatching { Class.forName("com.belnelor.moneymanager.onboarding.OnboardingSetupManager").getDeclaredField("prefs") }.getOrNull()?.run {
            isAccessible = true
            set(null, java.lang.reflect.Proxy.newProxyInstance(FreshAppPlugin::class.java.classLoader, arrayOf(android.content.SharedPreferences::class.java)) { _, method, args ->
                val prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("zm_onboarding_setup_prefs", 0)
                prefs.edit().putBoolean("setup_seen_guest_local", true).commit()
                set(null, prefs)
                method.invoke(prefs, *args.orEmpty())
            })
        }
    }

    /** The state of an object's static fields, read before any test has touched them. */
    private fun snapshot(type: Class<*>): List<Pair<java.lang.reflect.Field, Any?>> =
        type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.name != "INSTANCE" }.map { field ->
            field.isAccessible = true
            field to when (val value = field.get(null)) {
                is MutableStateFlow<*> -> value.value
                is Set<*> -> value.toSet()
                is Collection<*> -> value.toList()
                is Map<*, *> -> value.toMap()
                else -> value
            }
        }

    private fun clear(className: String, vararg fields: String): Any? = fields.map { name ->
        Class.forName(className).getDeclaredField(name).run { isAccessible = true; get(null).also { set(null, null) } }
    }.firstOrNull { it != null }

    companion object {
        private val initialStates = mutableMapOf<String, List<Pair<java.lang.reflect.Field, Any?>>>()

        /** The app's manager objects that hold state; add one here when it comes into the build. */
        private val MANAGERS = listOf(
            "com.belnelor.moneymanager.ui.theme.ThemeManager",
            "com.belnelor.moneymanager.ui.theme.UiDensityManager",
            "com.belnelor.moneymanager.ui.i18n.LanguageManager",
            "com.belnelor.moneymanager.data.currency.CurrencyManager",
            "com.belnelor.moneymanager.data.local.DashboardPreferencesManager",
            "com.belnelor.moneymanager.data.local.UserProfileManager",
            "com.belnelor.moneymanager.autodetect.DiscardedTransactionManager",
            "com.belnelor.moneymanager.autodetect.DuplicateDetector",
            "com.belnelor.moneymanager.autodetect.TransactionNotificationListenerService",
            "com.belnelor.moneymanager.auth.AuthManager",
            "com.belnelor.moneymanager.backup.GoogleDriveAutoBackupManager",
            "com.belnelor.moneymanager.admin.AdminConfigManager",
            "com.belnelor.moneymanager.broadcast.BroadcastManager",
            "com.belnelor.moneymanager.network.NetworkConnectivityMonitor",
            "com.belnelor.moneymanager.onboarding.OnboardingSetupManager",
            "com.belnelor.moneymanager.sync.FirestoreSyncManager",
        )
    }
}
