/*
 * Draws the body of the free starter plan card: a title row with name, tagline and price, a line
 * of features, and a "Current Plan" badge. The class holds a Compose State of the auth state, and
 * reading its value inside Content makes the badge follow that state, so a change in premium
 * status recomposes the card and shows or hides the badge.
 */
package com.belnelor.moneymanager.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import com.belnelor.moneymanager.sync.CloudSubscriptionPlan
import com.belnelor.moneymanager.ui.theme.SuccessGreen
import kotlin.collections.joinToString

internal class PlanCardContent(private val authState: State<UserAuthState>) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp)) {
            // SpaceBetween keeps the title block at the start and the price at the end, both
            // centred vertically.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("Free Starter Plan", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    Text("Basic offline money tracking", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
                Text("₹0", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Standard Cash & Bank tracking • Transaction Ledger • Monthly Summary",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
            // Badge shown only while the user is on the free plan
            if (!authState.value.isPremium) {
                // The spacer sits inside the condition, so the 10dp gap appears only with the
                // badge and the card ends right after the feature line otherwise.
                Spacer(Modifier.height(10.dp))
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = ZestGoldPrimary.copy(alpha = 0.2f),
                    content = {
                        Text(
                            "Current Plan",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            fontWeight = FontWeight.Bold,
                            fontSize = 10.sp
                        )
                    }
                )
            }
        }
    }
}

/*
 * Renders the body of one subscription plan card: name, description and price along the top, a
 * single line of features, then either an active badge or an activation button. Every input
 * arrives through the constructor, so the card keeps no state of its own. The button reads the
 * shared sign-in state at the moment it is clicked, then either prompts for sign-in and calls the
 * navigation callback, or stores this plan in the shared checkout holder for its owner to act on.
 */
/**
 * authState is passed as a State rather than a plain value, so the click handler sees the current
 * sign-in status instead of the status at construction time.
 */
internal class PaidPlanCardContent(
    private val plan: CloudSubscriptionPlan,
    private val isCurrentPlan: Boolean,
    private val authState: State<UserAuthState>,
    private val context: Context,
    private val onNavigateToAuth: () -> Unit,
    private val checkoutPlan: MutableState<CloudSubscriptionPlan?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives this column all the width the price leaves over, so a long name
                // or description wraps and the price stays at the right edge.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.WorkspacePremium, null, modifier = Modifier.size(16.dp), tint = ZestGoldPrimary)
                        Spacer(Modifier.width(6.dp))
                        Text(plan.name, color = ZestGoldPrimary, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    }
                    Text(plan.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
                // The price is shown after the rupee sign with no formatting, so a price of 199
                // reads "₹199".
                Text("₹${plan.price}", color = ZestGoldPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
            Spacer(Modifier.height(8.dp))
            // With features ["Sync", "Backup"] this shows "Sync • Backup". An empty list gives
            // empty text, and both spacers still take their height.
            Text(plan.features.joinToString(" • "), color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp)
            Spacer(Modifier.height(10.dp))
            // The current plan shows a badge in place of the button, so it cannot be activated
            // again from this card.
            if (isCurrentPlan) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(16.dp), tint = SuccessGreen)
                    Spacer(Modifier.width(4.dp))
                    Text("Plan Active ✅", color = SuccessGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                Button(
                    onClick = {
                        // Signed-out users are sent to sign in; otherwise the plan opens checkout
                        if (!authState.value.isLoggedIn) {
                            Toast.makeText(context, "Please Sign In first to activate a Pro Plan!", Toast.LENGTH_LONG).show()
                            onNavigateToAuth()
                        } else {
                            // This is the only effect for a signed-in user. Nothing is opened
                            // here; the owner of checkoutPlan reacts to the new value.
                            checkoutPlan.value = plan
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ZestGoldPrimary)
                ) {
                    // The label includes the plan name, so a plan named "Pro" reads "Activate
                    // Pro".
                    Text(
                        "Activate ${plan.name}",
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
