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

@Suppress("unused")
private class PlanCardContent(private val authState: State<UserAuthState>) {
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
            if (!authState.value.isPremium()) {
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
