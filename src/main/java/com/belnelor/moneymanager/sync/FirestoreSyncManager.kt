/*
 * The app's cloud sync over Firestore. The admin's saves go to Firestore documents: user plans and
 * flags under money_manager_users/{id} (the fields AuthManager's listener reads), and under
 * app_config the broadcast (the fields BroadcastManager's listener reads), the gateway config, the
 * subscription plans and the feature entitlements (these three as JSON). init() listens to the
 * config documents, so what is written is read back into the flows that checkout, the plan screens
 * and the admin panel show. A Firestore that cannot start is logged and leaves the local state.
 */
package com.belnelor.moneymanager.sync

import android.util.Log
import com.belnelor.moneymanager.admin.AdminManagedUser
import com.belnelor.moneymanager.admin.PaymentGatewayConfig
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A process-wide singleton, so every screen reads the same three flows and the same listener
 * registrations. Each write goes through db(), and every call is chained with ?. so that a null
 * Firestore turns the write into a no-op.
 */
object FirestoreSyncManager {
    private const val TAG = "FirestoreSyncManager"
    private const val USERS = "money_manager_users"
    private const val CONFIG = "app_config"
    private const val DOC_BROADCAST = "mm_broadcast_notification"
    private const val DOC_GATEWAY = "mm_payment_gateway"
    private const val DOC_PLANS = "mm_subscription_plans"
    private const val DOC_ENTITLEMENTS = "mm_feature_entitlements"
    /**
     * 24 × 60 × 60 × 1000 ms. As a Long, days * DAY_MILLIS stays Long. For example, 30 days gives
     * 2,592,000,000, which is past Int's maximum of 2,147,483,647.
     */
    private const val DAY_MILLIS = 86_400_000L
    private val gson = Gson()

    /** Paid plans offered while the cloud holds none; the free plan is shown apart from these. */
    val defaultPlans = listOf(
        CloudSubscriptionPlan(
            "monthly", "Premium Pro Monthly", 99, 30, "Every premium feature for 30 days",
            listOf("Loan & Karj Tracker", "Credit Card Dashboard", "Cloud Auto Backup", "Excel Export & Import"),
            isPopular = true, order = 1
        ),
        CloudSubscriptionPlan(
            "yearly", "Premium Pro Yearly", 999, 365, "Every premium feature for a full year",
            listOf("Loan & Karj Tracker", "Credit Card Dashboard", "Cloud Auto Backup", "Excel Export & Import"),
            order = 2
        )
    )

    /**
     * Starts as defaultPlans and is replaced only by a non-empty list parsed from the cloud. A
     * missing, empty or unparsable plans document keeps whatever was shown before.
     */
    private val _cloudPlans = MutableStateFlow(defaultPlans)
    val cloudPlans: StateFlow<List<CloudSubscriptionPlan>> = _cloudPlans.asStateFlow()
    /**
     * Holds PaymentGatewayConfig() defaults until the gateway listener's first snapshot parses, so
     * a checkout that reads .value before then sees those defaults.
     */
    private val _gatewayConfig = MutableStateFlow(PaymentGatewayConfig())
    val gatewayConfig: StateFlow<PaymentGatewayConfig> = _gatewayConfig.asStateFlow()
    /**
     * Null until a broadcast document exists. It goes back to null when that document is deleted
     * or the listener receives no snapshot.
     */
    private val _latestBroadcast = MutableStateFlow<CloudBroadcastInfo?>(null)
    val latestBroadcast: StateFlow<CloudBroadcastInfo?> = _latestBroadcast.asStateFlow()

    /**
     * Non-empty only after init() attached its listeners. init() checks this list as its guard
     * against a second run.
     */
    private var configListeners: List<ListenerRegistration> = emptyList()
    /**
     * One registration at a time. Each listenTo… call removes the previous one before attaching,
     * so an earlier caller's callback stops firing.
     */
    private var usersListener: ListenerRegistration? = null
    private var entitlementsListener: ListenerRegistration? = null

    /**
     * Runs on every call, so an exception here only nulls out this one call. Callers do not cache
     * the failure.
     */
    private fun db(): FirebaseFirestore? = try {
        FirebaseFirestore.getInstance()
    } catch (e: Exception) {
        Log.e(TAG, "Firestore unavailable: ${e.message}")
        null
    }

    private fun config(doc: String) = db()?.collection(CONFIG)?.document(doc)

    // Later calls keep the listeners of the first one.
    fun init() {
        // Returns early so a second call does not attach duplicate listeners.
        if (configListeners.isNotEmpty()) return
        // When Firestore is unavailable, init returns before configListeners is set, so a later
        // init() tries again.
        val gateway = config(DOC_GATEWAY) ?: return
        // listOfNotNull drops any document reference that came back null. The guard above then
        // still sees a non-empty list whenever the gateway listener was attached.
        configListeners = listOfNotNull(
            gateway.addSnapshotListener { snap, _ ->
                snap?.getString("json")?.let { json ->
                    runCatching { gson.fromJson(json, PaymentGatewayConfig::class.java) }.getOrNull()?.let { _gatewayConfig.value = it }
                }
            },
            config(DOC_PLANS)?.addSnapshotListener { snap, _ ->
                snap?.getString("json")?.let { json ->
                    val plans: List<CloudSubscriptionPlan>? = runCatching {
                        // The anonymous TypeToken subclass keeps the generic
                        // List<CloudSubscriptionPlan> type at runtime. Gson then builds plan
                        // objects instead of untyped maps.
                        gson.fromJson<List<CloudSubscriptionPlan>>(json, object : TypeToken<List<CloudSubscriptionPlan>>() {}.type)
                    }.getOrNull()
                    // isNullOrEmpty makes a failed parse (null) and an empty "[]" both leave the
                    // current plans in place.
                    if (!plans.isNullOrEmpty()) _cloudPlans.value = plans
                }
            },
            config(DOC_BROADCAST)?.addSnapshotListener { snap, _ ->
                _latestBroadcast.value = if (snap == null || !snap.exists()) null else CloudBroadcastInfo(
                    id = snap.getString("id") ?: "",
                    title = snap.getString("title") ?: "",
                    message = snap.getString("message") ?: "",
                    updateUrl = snap.getString("updateUrl") ?: "",
                    targetVersion = snap.getString("targetVersion") ?: "1.1",
                    isUpdate = snap.getBoolean("isUpdate") ?: false,
                    isForceUpdate = snap.getBoolean("isForceUpdate") ?: false,
                    active = snap.getBoolean("active") ?: true
                )
            }
        )
    }

    // Only user documents that carry an email are listed; plan-only documents are skipped.
    fun listenToUsers(onUsers: (List<AdminManagedUser>) -> Unit) {
        // Removing first means only one users listener exists, whoever called last.
        usersListener?.remove()
        usersListener = db()?.collection(USERS)?.addSnapshotListener { snap, _ ->
            snap ?: return@addSnapshotListener
            // Fields absent in a document fall back to defaults: planType becomes "Free Starter"
            // and subscriptionActive and isBlocked become false. A document written only by
            // updateUserPlanInCloud never appears here.
            onUsers(snap.documents.filter { it.getString("email") != null }.map { doc ->
                AdminManagedUser(
                    id = doc.id,
                    email = doc.getString("email") ?: "",
                    name = doc.getString("name") ?: "",
                    mobile = doc.getString("mobile") ?: "",
                    plan = doc.getString("planType") ?: "Free Starter",
                    isPro = doc.getBoolean("subscriptionActive") ?: false,
                    isBlocked = doc.getBoolean("isBlocked") ?: false,
                    registeredDate = doc.getString("registeredDate") ?: ""
                )
            })
        }
    }

    /**
     * Only hands over the raw JSON string; parsing is left to onJson. A snapshot without a json
     * field produces no call at all.
     */
    fun listenToFeatureEntitlements(onJson: (String) -> Unit) {
        entitlementsListener?.remove()
        // Replaces any earlier registration, like listenToUsers.
        entitlementsListener = config(DOC_ENTITLEMENTS)?.addSnapshotListener { snap, _ ->
            snap?.getString("json")?.let(onJson)
        }
    }

    /**
     * SetOptions.merge writes only the given keys and keeps the document's other fields, creating
     * the document if it is absent. Returns the write Task, or null when there is no Firestore,
     * which is why callers chain ?.addOnSuccessListener.
     */
    private fun merge(doc: DocumentReference?, fields: Map<String, Any?>) = doc?.set(fields, SetOptions.merge())

    private fun user(userId: String) = db()?.collection(USERS)?.document(userId)

    // A user's listing fields only; the plan fields stay as the admin or checkout set them.
    fun registerUserInCloud(userId: String, email: String, name: String, registeredDate: String) {
        // Merged, so the call is safe to repeat; it also creates the user document on first use.
        merge(user(userId), mapOf("email" to email, "name" to name, "registeredDate" to registeredDate))
    }

    fun updateUserPlanInCloud(userId: String, plan: String, isPro: Boolean, days: Int) {
        // The expiry counts from now, not from any expiry already stored. For example, days = 30
        // sets now + 2,592,000,000 ms, even if the old plan had time left.
        merge(user(userId), mapOf(
            "planType" to plan,
            "subscriptionActive" to isPro,
            "subscriptionExpiry" to System.currentTimeMillis() + days * DAY_MILLIS
        ))
    }

    fun toggleUserBlockInCloud(userId: String, blocked: Boolean) {
        // Touches only isBlocked; the plan fields and listing fields are untouched.
        merge(user(userId), mapOf("isBlocked" to blocked))
    }

    fun deleteUserFromCloud(userId: String) {
        // Removes the whole document, plan fields included. The users listener then emits a list
        // without this user.
        user(userId)?.delete()
    }

    fun saveGatewayConfigToCloud(config: PaymentGatewayConfig) {
        // A plain set without merge, so the document is replaced by the single json field. init's
        // gateway listener reads it back into gatewayConfig.
        config(DOC_GATEWAY)?.set(mapOf("json" to gson.toJson(config)))
    }

    fun savePlansToCloud(plans: List<CloudSubscriptionPlan>, onSuccess: () -> Unit) {
        // onSuccess runs only after the server accepts the write; it never runs when Firestore is
        // unavailable.
        config(DOC_PLANS)?.set(mapOf("json" to gson.toJson(plans)))?.addOnSuccessListener { onSuccess() }
    }

    fun saveFeatureEntitlementsToCloud(json: String) {
        // The string is stored as given; nothing here checks that it parses.
        config(DOC_ENTITLEMENTS)?.set(mapOf("json" to json))
    }

    fun publishBroadcastToCloud(
        title: String,
        message: String,
        updateUrl: String?,
        version: String,
        isUpdate: Boolean,
        isForceUpdate: Boolean,
        onSuccess: () -> Unit
    ) {
        // A plain set replaces the whole document, and the time-based id makes each publish
        // distinguishable from the last. A null updateUrl is stored as null, and the init listener
        // reads it back as "".
        config(DOC_BROADCAST)?.set(mapOf(
            "id" to "bc_${System.currentTimeMillis()}",
            "title" to title,
            "message" to message,
            "updateUrl" to updateUrl,
            "targetVersion" to version,
            "isUpdate" to isUpdate,
            "isForceUpdate" to isForceUpdate,
            "active" to true
        ))?.addOnSuccessListener { onSuccess() }
    }

    fun stopBroadcast(onDone: () -> Unit) {
        // A merge, so the title, message and id stay put. The init listener then emits the same
        // broadcast with active = false instead of null.
        merge(config(DOC_BROADCAST), mapOf("active" to false))?.addOnSuccessListener { onDone() }
    }
}
