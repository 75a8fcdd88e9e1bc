/*
 * Draws the credit card section header as a lazy-list item: a bold orange title on the left and a
 * gold link on the right. The link appears only when a navigation callback was given. A 6 dp gap
 * follows the header.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnelor.moneymanager.ui.theme.warningOrange
import com.belnelor.moneymanager.ui.theme.zestGoldPrimary

// Header row with optional "Open CC Dashboard →" link above credit card section
internal class CreditCardHeaderItem(private val onNavigateToCreditCardDashboard: (() -> Unit)?) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Credit Cards", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = warningOrange)
            // A null callback leaves out the link entirely, so the title stands alone in the row.
            if (onNavigateToCreditCardDashboard != null) {
                // SpaceBetween pushes this text to the row's end, and tapping it calls the
                // captured callback.
                Text("Open CC Dashboard →", fontSize = 12.sp, color = zestGoldPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { onNavigateToCreditCardDashboard() })
            }
        }
        // This gap separates the header from the section items below it.
        Spacer(Modifier.height(6.dp))
    }
}
