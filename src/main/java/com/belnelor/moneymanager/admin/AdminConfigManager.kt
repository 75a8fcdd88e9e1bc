/*
 * Keeps the admin-side configuration in one StateFlow and saves each part to SharedPreferences as
 * strings or JSON: admin contact details, a managed user list, payment gateway settings and a
 * feature entitlement matrix. init must run first. It loads the saved values, falls back to
 * built-in defaults when a key is missing, blank or unparseable, publishes the combined state, and
 * then registers Firestore listeners that replace users and entitlements as cloud data arrives.
 * Each mutator builds a new list or object from the current state, writes it to preferences and
 * replaces the state value. Most of them also push the change through FirestoreSyncManager.
 */
package com.belnelor.moneymanager.admin

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belnelor.moneymanager.sync.FirestoreSyncManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.lang.reflect.Type

object AdminConfigManager {
    private const val PREFS_NAME = "zm_admin_config"
    private const val KEY_USERS_JSON = "users_json"
    private const val KEY_PAYMENT_JSON = "payment_json"
    private const val KEY_ENTITLEMENTS_JSON = "entitlements_json"
    private const val KEY_ADMIN_EMAIL = "admin_email"
    private const val KEY_ADMIN_PHONE = "admin_phone"
    private const val KEY_ADMIN_BIZ = "admin_biz"

    /**
     * This stays null until init runs. Every write goes through safe calls, so calls made before
     * init change only the in-memory state.
     */
    private var prefs: SharedPreferences? = null
    private val gson = Gson()

    /**
     * Callers observe the read-only configState. Every update replaces the whole AdminConfigState
     * through copy, so collectors always receive a new value.
     */
    private val _configState = MutableStateFlow(AdminConfigState())
    val configState: StateFlow<AdminConfigState> = _configState.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // getString is typed nullable on the Kotlin side, so the elvis repeats the same default.
        val email = prefs?.getString(KEY_ADMIN_EMAIL, "admin@mail.example") ?: "admin@mail.example"
        val phone = prefs?.getString(KEY_ADMIN_PHONE, "+91 9000000000") ?: "+91 9000000000"
        val biz = prefs?.getString(KEY_ADMIN_BIZ, "business.example") ?: "business.example"

        // Load Payment Config
        val paymentJson = prefs?.getString(KEY_PAYMENT_JSON, null)
        // A missing or blank string, a null result from Gson or a parse exception all yield a
        // default PaymentGatewayConfig, so a corrupt entry never stops init.
        val paymentConfig = if (paymentJson.isNullOrBlank()) {
            PaymentGatewayConfig()
        } else {
            try {
                gson.fromJson(paymentJson, PaymentGatewayConfig::class.java) ?: PaymentGatewayConfig()
            } catch (e: Exception) {
                PaymentGatewayConfig()
            }
        }

        // Load Entitlements matrix
        val entJson = prefs?.getString(KEY_ENTITLEMENTS_JSON, null)
        val entitlements: List<FeatureEntitlement> = if (entJson.isNullOrBlank()) {
            getDefaultEntitlements()
        } else {
            try {
                // The TypeToken keeps the generic element type, so Gson builds FeatureEntitlement
                // objects instead of untyped maps.
                val type = object : TypeToken<List<FeatureEntitlement>>() {}.type
                gson.fromJson(entJson, type) ?: getDefaultEntitlements()
            } catch (e: Exception) {
                getDefaultEntitlements()
            }
        }

        // Load Registered Users
        val usersJson = prefs?.getString(KEY_USERS_JSON, null)
        // With no saved users, the list starts with one admin entry. The same entry is used when
        // parsing returns null or throws.
        val users: List<AdminManagedUser> = if (usersJson.isNullOrBlank()) {
            listOf(
                AdminManagedUser(
                    id = "admin_1",
                    email = "admin@mail.example",
                    name = "App Admin",
                    mobile = "+91 9000000000",
                    plan = "Premium Pro Lifetime",
                    isPro = true,
                    isBlocked = false,
                    registeredDate = "28 Oct 2026"
                )
            )
        } else {
            try {
                val type = object : TypeToken<List<AdminManagedUser>>() {}.type
                gson.fromJson(usersJson, type) ?: listOf(
                    AdminManagedUser("admin_1", "admin@mail.example", "App Admin", "+91 9000000000", "Premium Pro Lifetime", true, false, "28 Oct 2026")
                )
            } catch (e: Exception) {
                listOf(
                    AdminManagedUser("admin_1", "admin@mail.example", "App Admin", "+91 9000000000", "Premium Pro Lifetime", true, false, "28 Oct 2026")
                )
            }
        }

        // State is published once with every loaded part, before any cloud listener is attached.
        _configState.value = AdminConfigState(
            email = email,
            phone = phone,
            biz = biz,
            users = users,
            payment = paymentConfig,
            entitlements = entitlements
        )

        // Start listening to cloud database users
        FirestoreSyncManager.init()
        // An empty cloud snapshot is ignored, which keeps the local list instead of wiping it. A
        // non-empty snapshot replaces the local list entirely. If no user matches the admin email
        // (ignoring case), the admin entry is inserted at index 0.
        FirestoreSyncManager.listenToUsers { cloudUsers ->
            if (cloudUsers.isNotEmpty()) {
                val mergedUsers = cloudUsers.toMutableList()
                // Make sure Admin is always listed if missing
                if (mergedUsers.none { it.email.equals("admin@mail.example", ignoreCase = true) }) {
                    val admin = AdminManagedUser("admin_1", "admin@mail.example", "App Admin", "+91 9000000000", "Premium Pro Lifetime", true, false, "28 Oct 2026")
                    mergedUsers.add(0, admin)
                }
                saveUsersList(mergedUsers)
            }
        }

        // Listen to cloud feature entitlements updates
        FirestoreSyncManager.listenToFeatureEntitlements { cloudEntitlementsJson ->
            try {
                val type: Type = object : TypeToken<List<FeatureEntitlement>>() {}.type
                val cloudParsed: List<FeatureEntitlement>? = gson.fromJson(cloudEntitlementsJson, type)
                // Only a non-empty parsed list is accepted. The raw cloud string is stored
                // unchanged, so the next init parses the same data. An empty list or a parse error
                // leaves local entitlements as they were.
                if (!cloudParsed.isNullOrEmpty()) {
                    prefs?.edit()?.putString(KEY_ENTITLEMENTS_JSON, cloudEntitlementsJson)?.apply()
                    _configState.value = _configState.value.copy(entitlements = cloudParsed)
                }
            } catch (e: Exception) {
                // Malformed cloud data is ignored
            }
        }
    }

    /**
     * Fallback matrix used whenever stored entitlements are missing or unreadable. It has eight
     * keys, and each entry passes true for both trailing flags.
     */
    private fun getDefaultEntitlements(): List<FeatureEntitlement> {
        return listOf(
            FeatureEntitlement("loan_tracker", "Loan & Karj / Udhaar Tracker", "Diya Hai (Lena Hai) aur Liya Hai (Karj) tracking", true, true),
            FeatureEntitlement("credit_cards", "Credit Card Dashboard & Bill Reminder", "Credit Card balances, limits and bill settlement", true, true),
            FeatureEntitlement("cloud_backup", "Google Drive Cloud Auto Backup", "Automated daily cloud archive to Google Drive", true, true),
            FeatureEntitlement("invoice_gen", "Customer Invoice & PDF Generator", "Create, print and share invoices on WhatsApp", true, true),
            FeatureEntitlement("auto_detection", "Auto Notification Transaction Detection", "Detect incoming SMS & UPI bank payment alerts", true, true),
            FeatureEntitlement("category_graphs", "Category Percentage Graphs & Analytics", "Visual Donut and bar breakdown in Reports", true, true),
            FeatureEntitlement("excel_export", "Excel CSV Report Import & Export", "Full ledger export and import via CSV/Excel", true, true),
            FeatureEntitlement("unlimited_accounts", "Unlimited Accounts & Custom Categories", "Add unlimited bank accounts, cards and categories", true, true)
        )
    }

    // Admin Contact Modification
    fun updateAdminProfile(email: String, phone: String, bizName: String) {
        // The trimmed values are both persisted and published, so the state matches what the next
        // init will read.
        val cleanEmail = email.trim()
        val cleanPhone = phone.trim()
        val cleanBiz = bizName.trim()

        prefs?.edit()
            ?.putString(KEY_ADMIN_EMAIL, cleanEmail)
            ?.putString(KEY_ADMIN_PHONE, cleanPhone)
            ?.putString(KEY_ADMIN_BIZ, cleanBiz)
            ?.apply()

        _configState.value = _configState.value.copy(
            email = cleanEmail,
            phone = cleanPhone,
            biz = cleanBiz
        )
    }

    // CRUD Operations for Managed Users
    fun registerOrUpdateUser(email: String, name: String, mobile: String) {
        val cleanEmail = email.trim()
        val usersList = _configState.value.users.toMutableList()
        // Users are matched by email, ignoring case. A matched user keeps id, plan and flags, and
        // a blank name or mobile keeps the old value. For example, re-registering with name ""
        // leaves the name unchanged.
        val existing = usersList.find { it.email.equals(cleanEmail, ignoreCase = true) }
        if (existing != null) {
            val index = usersList.indexOf(existing)
            usersList[index] = existing.copy(
                name = name.ifBlank { existing.name },
                mobile = mobile.ifBlank { existing.mobile }
            )
        } else {
            // The id comes from the current millisecond time. The name defaults to the text before
            // '@', so "name@host" gives "name". Only the admin email starts on the Pro plan.
            val newUser = AdminManagedUser(
                id = "usr_${System.currentTimeMillis()}",
                email = cleanEmail,
                name = name.ifBlank { cleanEmail.substringBefore('@') },
                mobile = mobile,
                plan = if (cleanEmail.equals("admin@mail.example", ignoreCase = true)) "Premium Pro Lifetime" else "Free Starter",
                isPro = cleanEmail.equals("admin@mail.example", ignoreCase = true),
                isBlocked = false,
                registeredDate = "Just Now"
            )
            usersList.add(newUser)
        }
        saveUsersList(usersList)
    }

    fun updateUserPlan(userId: String, newPlan: String) {
        // The plan text decides the flags. Containing "Pro" or "Premium" in any case sets isPro,
        // and containing "Year" gives 365 days, otherwise 30. For example, "Premium Yearly" gives
        // true and 365, and "Free Starter" gives false and 30. days is only sent to the cloud.
        val isPro = newPlan.contains("Pro", ignoreCase = true) || newPlan.contains("Premium", ignoreCase = true)
        val days = if (newPlan.contains("Year", ignoreCase = true)) 365 else 30
        
        // An unknown userId leaves the list unchanged, but it is still saved and the cloud update
        // is still sent.
        val usersList = _configState.value.users.map {
            if (it.id == userId) {
                it.copy(plan = newPlan, isPro = isPro)
            } else it
        }
        saveUsersList(usersList)
        FirestoreSyncManager.updateUserPlanInCloud(userId, newPlan, isPro, days)
    }

    fun toggleUserBlock(userId: String) {
        val targetUser = _configState.value.users.find { it.id == userId }
        // When the user is not found, the status sent to the cloud defaults to true (blocked),
        // while the local list stays unchanged.
        val newBlockStatus = targetUser?.let { !it.isBlocked } ?: true
        
        val usersList = _configState.value.users.map {
            if (it.id == userId) {
                it.copy(isBlocked = newBlockStatus)
            } else it
        }
        saveUsersList(usersList)
        FirestoreSyncManager.toggleUserBlockInCloud(userId, newBlockStatus)
    }

    fun deleteUser(userId: String) {
        // The local list is saved and published before the cloud delete is requested.
        val usersList = _configState.value.users.filter { it.id != userId }
        saveUsersList(usersList)
        FirestoreSyncManager.deleteUserFromCloud(userId)
    }

    /**
     * Single write path for users. It serializes the whole list and overwrites the stored JSON and
     * state, so callers must pass the complete list.
     */
    private fun saveUsersList(list: List<AdminManagedUser>) {
        val json = gson.toJson(list)
        prefs?.edit()?.putString(KEY_USERS_JSON, json)?.apply()
        _configState.value = _configState.value.copy(users = list)
    }

    // Payment Gateway Configuration
    fun updatePaymentConfig(appId: String, secretKey: String, upiVpa: String, isProduction: Boolean, autoActivate: Boolean, paymentFormUrl: String = "", webhookUrl: String = "") {
        // Every string field is trimmed before it is stored. The two URL fields default to empty
        // when omitted.
        val config = PaymentGatewayConfig(
            appId = appId.trim(),
            secretKey = secretKey.trim(),
            upiVpa = upiVpa.trim(),
            isProduction = isProduction,
            autoActivate = autoActivate,
            paymentFormUrl = paymentFormUrl.trim(),
            webhookUrl = webhookUrl.trim()
        )
        val json = gson.toJson(config)
        prefs?.edit()?.putString(KEY_PAYMENT_JSON, json)?.apply()
        _configState.value = _configState.value.copy(payment = config)

        // Sync gateway config to cloud
        com.belnelor.moneymanager.sync.FirestoreSyncManager.saveGatewayConfigToCloud(config)
    }

    // Subscription Plans Synchronization to Cloud
    fun updateSubscriptionPlans(plans: List<com.belnelor.moneymanager.sync.CloudSubscriptionPlan>, onSuccess: () -> Unit = {}) {
        // Delegates straight to the cloud without touching local state or preferences.
        com.belnelor.moneymanager.sync.FirestoreSyncManager.savePlansToCloud(plans, onSuccess)
    }

    // Feature Toggling
    fun toggleFeatureEntitlement(key: String, forFree: Boolean) {
        // forFree selects which flag is inverted. A key that is not present changes nothing, but
        // the list is still saved and pushed.
        val updatedList = _configState.value.entitlements.map {
            if (it.key == key) {
                if (forFree) {
                    it.copy(freeAllowed = !it.freeAllowed)
                } else {
                    it.copy(premiumAllowed = !it.premiumAllowed)
                }
            } else it
        }
        // The same JSON string goes both to preferences and to the cloud, so both hold an
        // identical matrix.
        val entJson = gson.toJson(updatedList)
        prefs?.edit()?.putString(KEY_ENTITLEMENTS_JSON, entJson)?.apply()
        _configState.value = _configState.value.copy(entitlements = updatedList)
        
        // Push updates to cloud
        FirestoreSyncManager.saveFeatureEntitlementsToCloud(entJson)
    }

    fun isFeatureAllowed(key: String, isPremium: Boolean): Boolean {
        // A key that is missing from the matrix returns true, so unlisted features are permitted
        // for every user.
        val feature = _configState.value.entitlements.find { it.key == key } ?: return true
        return if (isPremium) feature.premiumAllowed else feature.freeAllowed
    }

    // Broadcast Messaging
    fun sendBroadcastNotification(title: String, message: String, version: String?, actionUrl: String?, isUpdate: Boolean = false, isForceUpdate: Boolean = false, onSuccess: () -> Unit = {}) {
        // Delegates directly to BroadcastManager without changing local state or preferences, and
        // hands onSuccess through.
        com.belnelor.moneymanager.broadcast.BroadcastManager.publishBroadcast(title, message, actionUrl, version, isUpdate, isForceUpdate, onSuccess)
    }
}
