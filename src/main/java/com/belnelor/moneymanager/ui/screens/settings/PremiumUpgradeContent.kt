/*
 * Shows the premium upsell block for cloud auto-backup: a gold title, an explanatory line and an
 * upgrade button. Clicking the button picks a subscription plan and stores it in the shared
 * checkoutPlan state for the caller to act on, but only for a signed-in user. Otherwise it shows a
 * toast and invokes the optional auth navigation. The plan choice falls back from the loaded cloud
 * plans to FirestoreSyncManager.defaultPlans, so the button still yields a plan before any plans
 * have loaded.
 */
package com.belnelor.moneymanager.ui.screens.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.sync.CloudSubscriptionPlan
import com.belnelor.moneymanager.sync.FirestoreSyncManager
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary

@Composable
fun ColumnScope.PremiumUpgradeContent(
    authState: State<UserAuthState>,
    context: Context,
    onNavigateToAuth: (() -> Unit)?,
    cloudPlans: State<List<CloudSubscriptionPlan>>,
    checkoutPlan: MutableState<CloudSubscriptionPlan?>
) {
    Column(
        modifier = Modifier.padding(12.dp)
    ) {
        Text(
            text = "🔒 Cloud Auto-Backup is a Premium Feature",
            color = ZestGoldPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Automated daily cloud backups to your Google Drive account are reserved for Premium members (or when enabled by Admin).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The login check runs at click time against the current authState value, so a session
        // that ends after composition is caught here.
        Button(
            onClick = {
                if (authState.value.isLoggedIn) {
                    // Prefer the monthly plan, then any paid plan, then the first default plan
                    val targetPlan = cloudPlans.value.find { it.id == "monthly" }
                        ?: cloudPlans.value.find { it.price > 0 }
                        ?: FirestoreSyncManager.defaultPlans.first()
                    // Setting checkoutPlan recomposes whatever reads it. This is how the checkout
                    // flow is started from here.
                    checkoutPlan.value = targetPlan
                } else {
                    Toast.makeText(context, "Please Sign In first to upgrade your plan!", Toast.LENGTH_LONG).show()
                    // A null callback leaves only the toast.
                    onNavigateToAuth?.invoke()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ZestGoldPrimary)
        ) {
            // Black text keeps the label readable on the gold button container.
            Text(text = "⭐ Upgrade to Premium — Coming Soon", color = Color.Black)
        }
    }
}
