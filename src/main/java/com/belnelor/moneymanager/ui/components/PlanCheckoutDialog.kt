/*
 * Shows a checkout dialog for one subscription plan. The user can pay by launching a UPI app
 * through an intent, or through a gateway checkout started by CashfreePaymentHelper; the dialog
 * then swaps to a receipt dialog or a retry dialog. All three dialogs read and write the same
 * remembered state flags, and only one is visible at a time, because the main dialog hides while
 * the success or failure flag is set. The UPI path takes two presses. The first confirm press
 * launches the intent and enters a waiting state, and the second asks the gateway to verify the
 * stored order id. The caller learns the outcome only through the onDismiss and onPaymentSuccess
 * callbacks.
 */
package com.belnelor.moneymanager.ui.components

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.admin.PaymentGatewayConfig
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.data.local.UserProfile
import com.belnelor.moneymanager.payment.CashfreePaymentHelper
import com.belnelor.moneymanager.sync.CloudSubscriptionPlan
import com.belnelor.moneymanager.sync.FirestoreSyncManager
import com.belnelor.moneymanager.ui.theme.successGreen
import com.belnelor.moneymanager.ui.theme.zestGoldPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Composable for one plan's checkout. Every exit path calls onDismiss. Only the receipt dialog
 * calls onPaymentSuccess, and it always calls it just before onDismiss, so a caller can refresh
 * subscription state before the dialog is removed.
 */
@Composable
fun PlanCheckoutDialog(
    plan: CloudSubscriptionPlan,
    authState: UserAuthState,
    userProfile: UserProfile,
    liveGatewayConfig: PaymentGatewayConfig,
    onDismiss: () -> Unit,
    onPaymentSuccess: () -> Unit = {}
) {
    // Used for the toasts, for launching the UPI intent, and, cast to an Activity when possible,
    // for the gateway checkout.
    val context = LocalContext.current
    // Scope tied to this composable's lifetime. The gateway start and verify calls run here, so
    // leaving composition cancels any call still in flight.
    val scope = rememberCoroutineScope()

    // ── Payment State ──
    val selectedPaymentMethodState = remember { mutableStateOf("CARD") }
    var selectedPaymentMethod by selectedPaymentMethodState
    // While a gateway call is running, this flag disables the confirm button and hides the dismiss
    // button. The onDismissRequest guard also ignores outside taps and back presses.
    // selectedPaymentMethod holds either "CARD" (the default) or "UPI_INTENT", and every branch
    // below compares against those exact strings.
    var isProcessingPayment by remember { mutableStateOf(false) }
    // Set only after a UPI intent launched or the gateway checkout started. It turns the confirm
    // button from launch into verify and replaces the method radios with the waiting card. Try
    // Again and the dismiss button are the only places that clear it.
    var isWaitingPayment by remember { mutableStateOf(false) }
    // Once set, the main dialog stops composing and the receipt dialog is shown instead.
    var showSuccessDialog by remember { mutableStateOf(false) }

    // ── Failure UI States ──
    var pendingOrderId by remember(plan) { mutableStateOf("zm_order_${System.currentTimeMillis()}") }
    // Edited through the waiting card. It is not passed to verifyPaymentWithGateway here, so
    // verification depends on pendingOrderId alone.
    val upiRefInputState = remember { mutableStateOf("") }
    var upiRefInput by upiRefInputState
    // Once set, the main dialog hides and the retry dialog is shown. Only the verify branch sets
    // it.
    var showFailureDialog by remember { mutableStateOf(false) }
    // Default text for the retry dialog. Only a failed verification overwrites it, with a more
    // specific message.
    var failureMessage by remember { mutableStateOf("Payment incomplete or cancelled.") }

    // Hiding the main dialog while an overlay is up keeps exactly one AlertDialog on screen,
    // because the flags are never both true on any path in this function.
    if (!showSuccessDialog && !showFailureDialog) {
        AlertDialog(
            onDismissRequest = { if (!isProcessingPayment) onDismiss() },
            title = {
                PlanCheckoutDialogTitle()
            },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Waiting layout. It receives the chosen method and the reference input so the
                    // card can show what the user is confirming, and it writes reference edits
                    // back into upiRefInput.
                    if (isWaitingPayment) {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = zestGoldPrimary.copy(alpha = 0.15f)),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            PlanCheckoutDialogContent(
                                plan = plan,
                                selectedPaymentMethod = selectedPaymentMethodState,
                                upiRefInput = upiRefInputState
                            )
                        }
                    } else {
                        // Regular Initial Selection Screen
                        Text(
                            text = "Configured Gateway: Cashfree & Direct UPI",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Selection layout, shown whenever no UPI launch is pending. This includes
                        // after Try Again resets isWaitingPayment.
                        Spacer(Modifier.height(10.dp))
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = zestGoldPrimary.copy(alpha = 0.15f)),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            // Summary card for the plan being bought, drawn by a helper that only
                            // receives the plan.
                            PlanCheckoutDialogConfiguredCard(plan)
                        }
                        Spacer(Modifier.height(14.dp))

                        // Two tappable rows follow. Tapping either the whole row or its radio sets
                        // the same state, so both targets stay in sync.
                        Text("Select Payment Gateway Mode:", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))

                        // Direct UPI Radio Selection
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedPaymentMethod = "UPI_INTENT" }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Selected only when the method string is exactly "UPI_INTENT".
                            RadioButton(
                                selected = selectedPaymentMethod == "UPI_INTENT",
                                onClick = { selectedPaymentMethod = "UPI_INTENT" },
                                colors = RadioButtonDefaults.colors(selectedColor = zestGoldPrimary)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Column {
                                Text("⚡ Direct UPI Intent (PhonePe, GPay, Paytm)", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                // Shows the merchant VPA from the live config. A blank value is
                                // displayed as a fixed placeholder instead of an empty line.
                                val targetVpa = liveGatewayConfig.merchantUpiVpa
                                Text(
                                    text = "VPA: ${if (targetVpa.isBlank()) "example@ybl" else targetVpa}",
                                    fontSize = 11.sp,
                                    color = zestGoldPrimary
                                )
                            }
                        }

                        // Web Gateway Radio Selection
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedPaymentMethod = "CARD" }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Selected only when the method string is exactly "CARD", which is
                            // also the initial value.
                            RadioButton(
                                selected = selectedPaymentMethod == "CARD",
                                onClick = { selectedPaymentMethod = "CARD" },
                                colors = RadioButtonDefaults.colors(selectedColor = zestGoldPrimary)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Column {
                                // Both labels switch on whether paymentFormUrl is blank. The same
                                // URL is passed to startPayment, so the text matches the checkout
                                // mode that will open.
                                Text(
                                    text = if (liveGatewayConfig.paymentFormUrl.isBlank()) "💳 Cashfree Gateway (Cards, NetBanking, UPI)" else "💳 Cashfree Payment Form (Web Link)",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                // Subtitle follows the same blank-URL rule as the title above it.
                                Text(
                                    text = if (liveGatewayConfig.paymentFormUrl.isBlank()) "Direct Cashfree Production Gateway" else "Direct Cashfree Hosted Payment Form",
                                    fontSize = 11.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }

                    // Processing indicator
                    if (isProcessingPayment) {
                        // Shown under either layout, because it depends only on
                        // isProcessingPayment. That covers both the checkout start and the
                        // verification call.
                        Spacer(Modifier.height(16.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = zestGoldPrimary
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                text = "Connecting to Payment Gateway...",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (!isWaitingPayment) {
                            // Generate a fresh order ID for this attempt
                            val orderId = "zm_order_${System.currentTimeMillis()}"
                            // A new id is made on every launch press, for example
                            // "zm_order_12345". Storing it in state lets the later verify press
                            // and the UPI retry button reuse it. The remember(plan) key also
                            // resets it when a different plan is passed in.
                            pendingOrderId = orderId

                            // The UPI path is synchronous. launchUpiIntent returns whether an app
                            // took the intent, and no coroutine is involved.
                            if (selectedPaymentMethod == "UPI_INTENT") {
                                // Launch instant UPI app chooser drawer
                                val launched = CashfreePaymentHelper.launchUpiIntent(
                                    context,
                                    liveGatewayConfig.merchantUpiVpa,
                                    plan.price.toDouble(),
                                    orderId,
                                    authState.email ?: "User"
                                )
                                // Only a successful launch enters the waiting state. The user must
                                // come back and press confirm again to trigger verification.
                                if (launched) {
                                    // Move to semi-auto verification UI layout
                                    isWaitingPayment = true
                                } else {
                                    // On a failed launch the selection screen stays as it is, so
                                    // the user can switch to the other radio and retry.
                                    Toast.makeText(context, "No UPI app found. Please select Cashfree Gateway option.", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                // Start the Cashfree gateway checkout
                                isProcessingPayment = true
                                // The gateway start suspends, so it runs in the composable's
                                // scope, and the flag set just above keeps the button disabled
                                // meanwhile.
                                scope.launch {
                                    val success = CashfreePaymentHelper.startPayment(
                                        context = context,
                                        activity = generateSequence(context) { (it as? android.content.ContextWrapper)?.baseContext }.filterIsInstance<android.app.Activity>().first(),
                                        orderId = orderId,
                                        amount = plan.price,
                                        customerEmail = authState.email ?: userProfile.email ?: "",
                                        customerPhone = authState.phoneNumber ?: userProfile.mobileNumber ?: "9876543210",
                                        orderName = "Subscription - ${plan.name}",
                                        paymentFormUrl = liveGatewayConfig.paymentFormUrl,
                                        keepDbPending = true
                                    )
                                    // Either result clears the processing flag. A started checkout
                                    // enters the waiting state, so the next press verifies the order.
                                    isProcessingPayment = false
                                    if (success) isWaitingPayment = true
                                    if (!success) {
                                        // The toast runs after the suspend call returns, still
                                        // inside the launched coroutine, so it appears once the
                                        // gateway start has failed.
                                        Toast.makeText(context, "Failed to initiate Cashfree checkout", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        } else {
                            // Verify the pending payment
                            isProcessingPayment = true
                            scope.launch {
                                // Checks the id stored by the launch press, not a new one. If the
                                // launch press stored zm_order_12345, this call verifies
                                // zm_order_12345.
                                val verifySuccess = CashfreePaymentHelper.verifyPaymentWithGateway(pendingOrderId, liveGatewayConfig)
                                // On success the processing flag is left as it is, because the
                                // main dialog stops composing once the receipt flag is set.
                                if (verifySuccess) {
                                    // Process successful approval: the plan is activated before
                                    // the receipt reads its expiry.
                                    AuthManager.setSubscriptionPlan(plan.name, true, System.currentTimeMillis() + plan.durationDays * 86_400_000L)
                                    authState.userId?.let { FirestoreSyncManager.updateUserPlanInCloud(it, plan.name, true, plan.durationDays) }
                                    showSuccessDialog = true
                                } else {
                                    // Clearing processing before showing the retry dialog means
                                    // the confirm button is enabled again if the user returns to
                                    // the main dialog.
                                    isProcessingPayment = false
                                    showFailureDialog = true
                                    // isWaitingPayment is left true here, so dismissing the retry
                                    // dialog through Pay by UPI brings back the waiting layout.
                                    failureMessage = "We could not auto-verify payment at this moment. Payment status is pending or was not completed successfully."
                                }
                            }
                        }
                    },
                    enabled = !isProcessingPayment,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = zestGoldPrimary)
                ) {
                    // Button text is derived from the waiting flag and the chosen method, so it
                    // always names the action the next press will take.
                    PlanCheckoutButtonContent(
                        plan = plan,
                        isWaitingPayment = isWaitingPayment,
                        selectedPaymentMethod = selectedPaymentMethod
                    )
                }
            },
            dismissButton = {
                if (!isProcessingPayment) {
                    // Clears the waiting state before notifying the caller, so a still-composed
                    // dialog would reopen on the selection screen. The button is absent while a
                    // call is in flight.
                    TextButton(onClick = { 
                        isWaitingPayment = false
                        onDismiss() 
                    }) {
                        // Label helper for the dismiss button.
                        PlanCheckoutDialogDismissLabel()
                    }
                }
            }
        )
    }

    // Success receipt overlay
    if (showSuccessDialog) {
        // Read fresh state of expiry date directly from AuthManager
        val freshAuthState = AuthManager.authState.value
        // Expiry is read from AuthManager when the receipt composes rather than from the authState
        // parameter, which may predate the payment. The pattern gives day, short month, year and
        // 12-hour time, and a null expiry shows "Active".
        val expiryText = freshAuthState.expiryDate?.let {
            SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(it))
        } ?: "Active"

        // Tapping outside and pressing Done run the same three steps in the same order: hide the
        // receipt, report success, then dismiss.
        AlertDialog(
            onDismissRequest = {
                showSuccessDialog = false
                onPaymentSuccess()
                onDismiss()
            },
            title = {
                PlanCheckoutDialogSuccessTitle()
            },
            text = {
                Column {
                    // Shows the plan's own price and name, not an amount returned by the gateway.
                    Text(
                        "₹${plan.price} paid successfully via Cashfree Gateway.",
                        color = successGreen,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(10.dp))
                    // Plan name as supplied by the caller.
                    Text("• Plan: ${plan.name}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // durationDays is shown as a raw count followed by "Days".
                    Text("• Validity: ${plan.durationDays} Days", fontSize = 12.sp)
                    // Shows the text computed above, either the formatted expiry or "Active".
                    Text("• Valid Until: $expiryText", fontSize = 12.sp, color = zestGoldPrimary, fontWeight = FontWeight.SemiBold)
                    // The order id shown is the one set by the last launch press, which is the
                    // same id that was verified.
                    Text("• Order Reference: $pendingOrderId", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Spacing before the feature summary line.
                    Spacer(Modifier.height(12.dp))
                    // Static text that is shown for every plan.
                    Text(
                        "All Pro features, Loan tracker, Credit cards, and Google Drive auto-sync are now fully activated!",
                        fontSize = 12.sp
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showSuccessDialog = false
                        onPaymentSuccess()
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = zestGoldPrimary)
                ) {
                    // Label helper for the receipt's confirm button.
                    PlanCheckoutDialogSuccessDoneLabel()
                }
            }
        )
    }

    // Failing/Retry dialog overlay
    if (showFailureDialog) {
        // Dismissing this dialog closes the whole checkout through onDismiss only.
        // onPaymentSuccess is never called from here.
        AlertDialog(
            onDismissRequest = { 
                showFailureDialog = false 
                onDismiss()
            },
            title = {
                PlanCheckoutDialogFailureTitle()
            },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Shows failureMessage, which is the default text unless a failed verification
                    // replaced it.
                    Text(failureMessage, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    // Spacing before the retry hint.
                    Spacer(Modifier.height(10.dp))
                    // Fixed hint text shown under the failure message.
                    Text(
                        "Aap 'Try Again' button dabakar dubara UPI apps (PhonePe, GPay, Paytm) se pay kar sakte hain ya seedhe UPI App select kar sakte hain.",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Spacing before the support line.
                    Spacer(Modifier.height(8.dp))
                    // Fixed support line, styled in the accent color.
                    Text("Helpline Support: +91 0000000000 (support.example)", fontSize = 11.sp, color = zestGoldPrimary, fontWeight = FontWeight.SemiBold)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showFailureDialog = false
                        // Return to the payment selection screen
                        isWaitingPayment = false
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = zestGoldPrimary)
                ) {
                    // Try Again clears the waiting flag, so the main dialog returns to method
                    // selection. The next confirm press then makes a fresh order id.
                    PlanCheckoutDialogTryAgainLabel()
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        showFailureDialog = false
                        // Launch fast UPI picker for retry
                        CashfreePaymentHelper.launchUpiIntent(
                            context,
                            liveGatewayConfig.merchantUpiVpa,
                            plan.price.toDouble(),
                            pendingOrderId,
                            authState.email ?: "User"
                        )
                    },
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // This button relaunches the UPI intent with the existing pendingOrderId and
                    // ignores the result. isWaitingPayment stays true, so the main dialog returns
                    // in its waiting state, and the next confirm press verifies that same id.
                    PlanCheckoutDialogPayByUpiLabel()
                }
            }
        )
    }
}
