/*
 * Renders the body of a plan checkout dialog as a padded column: a heading and numbered steps,
 * both chosen by the selected payment method, and a reference-number field shown only for UPI
 * intent. The caller owns both MutableState holders. This code reads the payment method and writes
 * the filtered reference text back into upiRefInput.
 */
package com.belnelor.moneymanager.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnelor.moneymanager.sync.CloudSubscriptionPlan
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary

/**
 * Declared as a ColumnScope extension, so it can only be called from inside a parent Column. That
 * parent's content is wrapped in a further inner Column.
 */
@Composable
internal fun ColumnScope.PlanCheckoutDialogContent(
    plan: CloudSubscriptionPlan,
    selectedPaymentMethod: MutableState<String>,
    upiRefInput: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the exact string "CARD" gets the Cashfree heading; any other value, including an
        // empty string, shows the UPI heading.
        Text(
            text = if (selectedPaymentMethod.value == "CARD") "Cashfree Payment in Progress" else "UPI Payment Launched",
            color = ZestGoldPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(6.dp))
        // The amount is plan.price placed after the rupee sign as it stands, so a price of 499
        // reads "₹499".
        Text(
            text = if (selectedPaymentMethod.value == "CARD") {
                "1. Complete ₹${plan.price} payment in the opened Cashfree checkout (UPI / Cards / NetBanking).\n" +
                "2. After completing payment, return here and tap 'Verify & Activate Plan'."
            } else {
                "1. Complete ₹${plan.price} payment in your UPI app.\n" +
                "2. Enter the 12-digit UPI UTR / Reference number below.\n" +
                "3. Tap 'Submit UTR for Verification'."
            },
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
        // The field needs an exact match, so a method that is neither "CARD" nor "UPI_INTENT" gets
        // the UPI steps without an input box.
        if (selectedPaymentMethod.value == "UPI_INTENT") {
            Spacer(modifier = Modifier.height(10.dp))
            // Each edit keeps only letters and digits, so pasting "1234 5678-9012" stores
            // "123456789012". The remember call keeps one lambda instance across recompositions.
            OutlinedTextField(
                value = upiRefInput.value,
                onValueChange = remember {
                    { it: String -> upiRefInput.value = it.filter { char -> char.isLetterOrDigit() } }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("UPI Reference / UTR (12 chars)") },
                placeholder = { Text("Enter UTR after paying", fontSize = 11.sp) },
                singleLine = true,
                shape = RoundedCornerShape(8.dp)
            )
        }
    }
}
