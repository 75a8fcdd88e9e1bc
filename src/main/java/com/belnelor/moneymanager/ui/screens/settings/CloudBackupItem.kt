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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.sync.CloudSubscriptionPlan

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
