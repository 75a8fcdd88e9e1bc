/*
 * Renders the cloud backup settings entry as a full-width rounded card inside a lazy list. The
 * section body itself comes from CloudBackupSection; this wrapper adds a sign-in gate around its
 * checkout requests. A plan chosen by a signed-in user is written into the shared checkoutPlan
 * state, which the caller observes. A signed-out user instead gets a toast and is sent to the auth
 * screen when a navigation callback exists.
 */
package com.belnelor.moneymanager.ui.screens.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.sync.CloudSubscriptionPlan
import com.belnelor.moneymanager.ui.theme.SuccessGreen
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary

@Composable
fun LazyItemScope.CloudBackupItem(
    authState: State<UserAuthState>,
    cloudPlans: State<List<CloudSubscriptionPlan>>,
    context: Context,
    onNavigateToAuth: (() -> Unit)?,
    checkoutPlan: MutableState<CloudSubscriptionPlan?>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            CloudBackupSection(
                authState = authState.value,
                cloudPlans = cloudPlans.value,
                context = context,
                onCheckoutRequest = { plan ->
                    if (authState.value.isLoggedIn) {
                        checkoutPlan.value = plan
                    } else {
                        Toast.makeText(context, "Please Sign In first to upgrade your plan!", Toast.LENGTH_LONG).show()
                        // With a null callback the safe call does nothing, so only the toast
                        // appears.
                        onNavigateToAuth?.invoke()
                    }
                },
                onNavigateToAuth = onNavigateToAuth
            )
        }
    }
    // The spacer sits outside the card, giving 14 dp between this item and the next one in the
    // list.
    Spacer(modifier = Modifier.height(14.dp))
}

/**
 * The plans whose features include cloud backup, one row each: name, price and validity, then the
 * active badge (the same match as SettingsPlanCardContent's) or an upgrade button that hands the
 * plan to onCheckoutRequest.
 */
@Composable
private fun CloudBackupSection(
    authState: UserAuthState,
    cloudPlans: List<CloudSubscriptionPlan>,
    context: Context,
    onCheckoutRequest: (CloudSubscriptionPlan) -> Unit,
    onNavigateToAuth: (() -> Unit)?
) {
    Text("Plans with Cloud Auto-Backup", color = ZestGoldPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    cloudPlans.filter { plan -> plan.features.any { it.contains("backup", ignoreCase = true) } }.forEach { plan ->
        Spacer(modifier = Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(plan.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text("₹${plan.price} / ${plan.durationDays} days", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            if (authState.isPremium && authState.planName.contains(plan.name, ignoreCase = true)) {
                Text("Active", color = SuccessGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            } else {
                Button(
                    onClick = { onCheckoutRequest(plan) },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ZestGoldPrimary)
                ) {
                    Text("Upgrade", color = Color.Black, fontSize = 12.sp)
                }
            }
        }
    }
}
