/*
 * Renders the body of one subscription plan card: a header with the plan's name, an optional
 * popular tag, a description and a price, then the plan's features on one line, then either an
 * active-plan badge or a subscribe button. The auth state is read during composition, so the card
 * redraws when sign-in or premium status changes. Tapping subscribe either prompts a signed-out
 * user to sign in or writes the plan into checkoutPlan, a state the caller passes in and owns.
 */
package com.belnelor.moneymanager.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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

/**
 * Declared on ColumnScope, so it can only be called from inside a Column, such as a card's
 * content; it then adds its own padded Column inside that.
 */
@Composable
fun ColumnScope.SettingsPlanCardContent(
    plan: CloudSubscriptionPlan,
    authState: State<UserAuthState>,
    context: Context,
    onNavigateToAuth: (() -> Unit)?,
    checkoutPlan: MutableState<CloudSubscriptionPlan?>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
    // 1. Plan details top-bar inside card
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the name and description take whatever width the price text leaves, so
        // a long description wraps instead of pushing the price out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = plan.name,
                    color = ZestGoldPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                if (plan.isPopular) {
                    // The spacer sits inside the isPopular check, so no gap is left after the name
                    // when there is no tag.
                    Spacer(modifier = Modifier.width(6.dp))
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = ZestGoldPrimary
                    ) {
                        Text(
                            text = "POPULAR",
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                            color = Color.Black,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            Text(
                text = plan.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }

        // The price is placed after the rupee sign with no formatting, so a price of 199 shows as
        // "₹199".
        Text(
            text = "₹${plan.price}",
            color = ZestGoldPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    Spacer(modifier = Modifier.height(8.dp))

    // Features bullet points
    val featuresString = plan.features.joinToString(" • ")
    // The features are joined with " • ", so ["Sync", "Backup"] becomes "Sync • Backup"; an empty
    // list gives an empty text line.
    Text(
        text = featuresString,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 11.sp
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Active-plan badge, or a button that opens checkout (sign-in required first)
    if (authState.value.isPremium && authState.value.planName.contains(plan.name, ignoreCase = true)) {
        // Reached only when the user is premium and planName contains this plan's name, ignoring
        // case. For example, planName "Pro Yearly" matches a plan named "pro", so any plan whose
        // name occurs inside planName is marked as active.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = SuccessGreen)
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Active Current Plan",
                color = SuccessGreen,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    } else {
        // Shown to signed-out users, to users who are not premium, and to premium users on a
        // different plan.
        Button(
            onClick = {
                if (!authState.value.isLoggedIn) {
                    // The toast always appears for a signed-out user. If onNavigateToAuth is null,
                    // nothing else happens.
                    Toast.makeText(context, "Please Sign In or Register first to link subscription to your account!", Toast.LENGTH_LONG).show()
                    onNavigateToAuth?.invoke()
                } else {
                    // Sets checkoutPlan to this plan, which recomposes anything that reads that
                    // state.
                    checkoutPlan.value = plan
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ZestGoldPrimary)
        ) {
            Text("Subscribe to ${plan.name}", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
    } // end inner padding Column
}
