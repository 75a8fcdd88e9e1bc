/*
 * The admin panel: tabs over the admin's jobs, each a LazyColumn, since the fields and rows in the
 * files beside this one are LazyItemScope items. Broadcast composes a notice and shows the live one with its
 * stop button; Payment Gateway edits the Cashfree config seeded from AdminConfigManager; Users,
 * Features and Plans work the managed users, the feature matrix, the cloud plans and the admin's
 * contact through AdminConfigManager, whose configState redraws the screen.
 */
package com.belnelor.moneymanager.ui.screens.admin

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.sync.FirestoreSyncManager
import com.belnelor.moneymanager.ui.components.BackNavigationIcon

/**
 * Tab titles in display order; each index is one branch of the `when` below, with index 4 (Plans)
 * reached through `else`. Adding a tab here needs a matching branch or it falls into the Plans
 * content.
 */
private val adminTabs = listOf("Broadcast", "Payment Gateway", "Users", "Features", "Plans")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminPanelScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    // Delegated, so any new value from configState recomposes the screen. The users, features and
    // admin-contact seeds below all read this snapshot.
    val config by AdminConfigManager.configState.collectAsState()
    // Kept as the State object, not unwrapped with `by`, because BroadcastTabCardContent receives
    // the State itself as well as a value read from it.
    val latestBroadcast = FirestoreSyncManager.latestBroadcast.collectAsState()
    val cloudPlans by FirestoreSyncManager.cloudPlans.collectAsState()
    // Index into adminTabs. Both the tab row and the `when` over the LazyColumn content read it.
    var selectedTab by remember { mutableIntStateOf(0) }

    // Broadcast form
    val title = remember { mutableStateOf("") }
    // The form states are remembered here, outside the LazyColumn items. Switching tabs disposes
    // the items but keeps whatever was typed.
    val message = remember { mutableStateOf("") }
    val version = remember { mutableStateOf("") }
    val actionUrl = remember { mutableStateOf("") }
    val isUpdate = remember { mutableStateOf(false) }
    val isForceUpdate = remember { mutableStateOf(false) }

    // Gateway form, seeded once from the saved config
    val payment = remember { AdminConfigManager.configState.value.payment }
    // remember has no key, so these fields take the saved payment config once. A later change to
    // configState does not overwrite what is on screen.
    val appId = remember { mutableStateOf(payment.appId) }
    val secretKey = remember { mutableStateOf(payment.secretKey) }
    val upiVpa = remember { mutableStateOf(payment.upiVpa) }
    val isProd = remember { mutableStateOf(payment.isProduction) }
    val autoActivate = remember { mutableStateOf(payment.autoActivate) }
    val paymentFormUrl = remember { mutableStateOf(payment.paymentFormUrl) }
    val webhookUrl = remember { mutableStateOf(payment.webhookUrl) }

    // Plans form: name, price and duration of each cloud plan as typed
    val planRows = remember(cloudPlans) {
        // Keyed on cloudPlans, so a fresh plan list from the cloud rebuilds every row and drops
        // unsaved edits. Price and duration stay as text so partial input can be typed; they are
        // parsed only on save.
        cloudPlans.map { Triple(mutableStateOf(it.name), mutableStateOf(it.price.toString()), mutableStateOf(it.durationDays.toString())) }
    }
    // Seeded once from the config snapshot, like the gateway fields. Later config changes do not
    // reset them.
    val adminEmail = remember { mutableStateOf(config.email) }
    val adminPhone = remember { mutableStateOf(config.phone) }
    val adminBiz = remember { mutableStateOf(config.biz) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Admin Panel") },
                navigationIcon = { BackNavigationIcon(onNavigateBack = onNavigateBack) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Tapping a tab only changes selectedTab; the LazyColumn then recomposes with that
            // tab's items.
            ScrollableTabRow(selectedTabIndex = selectedTab) {
                adminTabs.forEachIndexed { index, tabTitle ->
                    Tab(selected = selectedTab == index, onClick = { selectedTab = index }, text = { Text(tabTitle) })
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each branch emits a different set of lazy items into the same LazyColumn.
                when (selectedTab) {
                    0 -> {
                        item {
                            Card(modifier = Modifier.fillMaxWidth()) {
                                // The active flag is true only when a latest broadcast exists and
                                // is active; a null broadcast counts as inactive. The returned
                                // content is invoked with the Card's column scope as its receiver.
                                BroadcastTabCardContent(latestBroadcast.value?.active == true, context, latestBroadcast)(this)
                            }
                        }
                        item { AdminTextField(title, "Title") }
                        item { AdminTextField(message, "Message") }
                        item { AdminTextField(version, "Version") }
                        item { BroadcastUrlField(actionUrl) }
                        item { BroadcastUpdateRow(isUpdate) }
                        item { AdminPanelForceUpdateItem(isForceUpdate) }
                        // Receives every broadcast form state, so it can read the fields and reset
                        // them.
                        item { AdminPanelSendButton(context, title, message, version, actionUrl, isUpdate, isForceUpdate) }
                    }
                    1 -> {
                        item { AppIdField(appId) }
                        item { SecretKeyField(secretKey) }
                        item { UpiVpaField(upiVpa) }
                        // The switch writes straight into isProd. Nothing is saved until the save
                        // button below is pressed.
                        item { AdminSwitchRow("Production Mode", isProd.value) { isProd.value = it } }
                        // AutoActivateItem wraps the autoActivate state, and its Content() is
                        // called with that wrapper as receiver.
                        item { with(AutoActivateItem(autoActivate)) { Content() } }
                        item { PaymentFormUrlField(paymentFormUrl) }
                        item { WebhookUrlField(webhookUrl) }
                        item {
                            // Receives all seven gateway states plus the context, so a save reads
                            // the fields as they are at click time.
                            with(PaymentConfigSaveButton(context, appId, secretKey, upiVpa, isProd, autoActivate, paymentFormUrl, webhookUrl)) { Content() }
                        }
                    }
                    // Keyed by user id, so each row's planMenuOpen stays with its user when the
                    // list reorders or a user is deleted.
                    2 -> items(config.users, key = { it.id }) { user ->
                        var planMenuOpen by remember { mutableStateOf(false) }
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(user.name, fontWeight = FontWeight.Bold)
                                Text(user.email, fontSize = 12.sp)
                                // Shows the plan name, followed by " • Blocked" when the user is
                                // blocked.
                                Text("${user.plan}${if (user.isBlocked) " • Blocked" else ""}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Row {
                                    TextButton(onClick = { planMenuOpen = true }) { Text("Change Plan") }
                                    // The menu lists "Free Starter" followed by each cloud plan's
                                    // name. A pick passes that name and the user id to
                                    // updateUserPlan, then closes the menu.
                                    DropdownMenu(expanded = planMenuOpen, onDismissRequest = { planMenuOpen = false }) {
                                        (listOf("Free Starter") + cloudPlans.map { it.name }).forEach { plan ->
                                            DropdownMenuItem(text = { Text(plan) }, onClick = {
                                                AdminConfigManager.updateUserPlan(user.id, plan)
                                                planMenuOpen = false
                                            })
                                        }
                                    }
                                    // Acts by user id at once. The label flips after configState
                                    // publishes the change and the screen recomposes.
                                    TextButton(onClick = { AdminConfigManager.toggleUserBlock(user.id) }) { Text(if (user.isBlocked) "Unblock" else "Block") }
                                    // deleteUser is called directly on tap. The row leaves the
                                    // list once configState no longer holds that id.
                                    TextButton(onClick = { AdminConfigManager.deleteUser(user.id) }) { Text("Delete") }
                                }
                            }
                        }
                    }
                    // Keyed by the entitlement key, which is also the id passed to
                    // toggleFeatureEntitlement.
                    3 -> items(config.entitlements, key = { it.key }) { feature ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(feature.name, fontWeight = FontWeight.Bold)
                                Text(feature.description, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                // The switch's new value is discarded. The call only names the
                                // feature and the column: true for Free here, false for Premium
                                // below.
                                AdminSwitchRow("Free", feature.freeAllowed) { AdminConfigManager.toggleFeatureEntitlement(feature.key, true) }
                                AdminSwitchRow("Premium", feature.premiumAllowed) { AdminConfigManager.toggleFeatureEntitlement(feature.key, false) }
                            }
                        }
                    }
                    else -> {
                        // Each row destructures its Triple of name, price and days states; the
                        // fields write straight into those states.
                        itemsIndexed(planRows) { index, (name, price, days) ->
                            Card(modifier = Modifier.fillMaxWidth()) {
                                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // The index is zero-based, so the first card reads "Plan 1".
                                    Text("Plan ${index + 1}", fontWeight = FontWeight.SemiBold)
                                    AdminTextField(name, "Plan Name")
                                    AdminTextField(price, "Price (₹)")
                                    AdminTextField(days, "Duration (days)")
                                }
                            }
                        }
                        item {
                            // Pairs cloudPlans with planRows by index; both have the same size
                            // because planRows is built from cloudPlans. Blank or unparseable
                            // input keeps the old value. For example, " 199 " becomes 199, while
                            // "12.5" or "" keeps the current price.
                            Button(onClick = {
                                val plans = cloudPlans.mapIndexed { i, plan ->
                                    val (name, price, days) = planRows[i]
                                    plan.copy(
                                        name = name.value.trim().ifBlank { plan.name },
                                        price = price.value.trim().toIntOrNull() ?: plan.price,
                                        durationDays = days.value.trim().toIntOrNull() ?: plan.durationDays
                                    )
                                }
                                AdminConfigManager.updateSubscriptionPlans(plans) {
                                    // Shown only from updateSubscriptionPlans' callback, not when
                                    // the button is pressed.
                                    Toast.makeText(context, "Plans saved", Toast.LENGTH_SHORT).show()
                                }
                            }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Save Plans") }
                        }
                        // The contact fields are seeded from config once, above, and saved only
                        // through the button below.
                        item { Text("Admin Contact", fontWeight = FontWeight.Bold) }
                        item { AdminTextField(adminEmail, "Email") }
                        item { AdminTextField(adminPhone, "Phone") }
                        item { AdminTextField(adminBiz, "Business") }
                        item {
                            // The toast is shown right after updateAdminProfile is called; it does
                            // not wait for any result.
                            Button(onClick = {
                                AdminConfigManager.updateAdminProfile(adminEmail.value, adminPhone.value, adminBiz.value)
                                Toast.makeText(context, "Admin contact saved", Toast.LENGTH_SHORT).show()
                            }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Save Contact") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Two-way binding: the field shows state.value and writes each edit back into the same
 * MutableState, so the caller's state is the only copy of the text.
 */
@Composable
private fun AdminTextField(state: MutableState<String>, label: String) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    )
}

/**
 * `checked` is the value shown; onCheckedChange receives the flipped value from the row's
 * toggleable.
 */
@Composable
private fun AdminSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label and its switch are one control.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is plain text; clicks on it reach the row's toggleable.
        Text(label, fontWeight = FontWeight.SemiBold)
        // A null handler makes the switch display-only, so a tap is handled once, by the row, and
        // not twice.
        Switch(checked = checked, onCheckedChange = null)
    }
}
