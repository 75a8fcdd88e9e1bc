/*
 * The texts of PlanCheckoutDialog: its title, the summary card of the plan being bought, the
 * confirm button's label (which names what the next press does), and the titles and button labels
 * of the receipt and retry dialogs.
 */
package com.belnelor.moneymanager.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.sync.CloudSubscriptionPlan
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary

@Composable
internal fun PlanCheckoutDialogTitle() {
    Text("Subscription Checkout", fontWeight = FontWeight.Bold)
}

@Composable
internal fun PlanCheckoutDialogConfiguredCard(plan: CloudSubscriptionPlan) {
    Column(Modifier.padding(12.dp)) {
        Text(plan.name, color = ZestGoldPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("₹${plan.price} · ${plan.durationDays} Days", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(plan.description, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The steps of PlanCheckoutDialogContent name the waiting labels: 'Verify & Activate Plan', 'Submit UTR for Verification'. */
@Composable
internal fun PlanCheckoutButtonContent(plan: CloudSubscriptionPlan, isWaitingPayment: Boolean, selectedPaymentMethod: String) {
    Text(
        text = when {
            isWaitingPayment && selectedPaymentMethod == "CARD" -> "Verify & Activate Plan"
            isWaitingPayment -> "Submit UTR for Verification"
            selectedPaymentMethod == "UPI_INTENT" -> "Pay ₹${plan.price} via UPI App"
            else -> "Pay ₹${plan.price} via Cashfree"
        },
        color = Color.Black,
        fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun PlanCheckoutDialogDismissLabel() {
    Text(LanguageManager.str("cancel"))
}

@Composable
internal fun PlanCheckoutDialogSuccessTitle() {
    Text("Payment Successful", fontWeight = FontWeight.Bold)
}

@Composable
internal fun PlanCheckoutDialogSuccessDoneLabel() {
    Text("Done", color = Color.Black)
}

@Composable
internal fun PlanCheckoutDialogFailureTitle() {
    Text("Payment Not Verified", fontWeight = FontWeight.Bold)
}

@Composable
internal fun PlanCheckoutDialogTryAgainLabel() {
    Text("Try Again", color = Color.Black)
}

@Composable
internal fun PlanCheckoutDialogPayByUpiLabel() {
    Text("Pay by UPI")
}
