/*
 * Shows the credit-card totals as one lazy-list item: a rounded card tinted with the gold theme
 * colour, whose inner content gets the outstanding, available and total limit amounts together
 * with the shared flag for showing the edit-card dialog.
 */
package com.belnelor.moneymanager.ui.screens.credit_cards

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belnelor.moneymanager.ui.theme.ZestGoldDark

/**
 * Amounts are Long paise passed through unchanged; no arithmetic or formatting happens here, so
 * they must already agree when the caller passes them in.
 */
@Composable
private fun LazyItemScope.CreditCardSummaryItem(
    outstandingPaise: Long,
    availableLimitPaise: Long,
    totalLimitPaise: Long,
    showEditCardDialog: MutableState<Boolean>,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ZestGoldDark.copy(alpha = 0.25f)),
        content = {
            CreditCardSummaryCardContent(
                outstandingPaise = outstandingPaise,
                availableLimitPaise = availableLimitPaise,
                totalLimitPaise = totalLimitPaise,
                showEditCardDialog = showEditCardDialog,
            )
        },
    )
    // Puts a 14dp gap below the card.
    Spacer(modifier = Modifier.height(14.dp))
}
