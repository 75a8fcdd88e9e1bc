/*
 * Shows a credit-card picker as one lazy-list item: an exposed dropdown whose expanded flag and
 * selected account id are caller-owned MutableState shared with the menu content, followed by 16dp
 * of spacing.
 */
package com.belnelor.moneymanager.ui.screens.credit_cards

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belnelor.moneymanager.domain.Account

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LazyItemScope.CreditCardDropdownItem(
    cardDropdownExpanded: MutableState<Boolean>,
    currentCard: Account?,
    creditCards: List<Account>,
    selectedCcAccountId: MutableState<String?>,
) {
    ExposedDropdownMenuBox(
        expanded = cardDropdownExpanded.value,
        onExpandedChange = { cardDropdownExpanded.value = it },
        content = {
            CreditCardDropdownMenuContent(
                currentCard = currentCard,
                cardDropdownExpanded = cardDropdownExpanded,
                creditCards = creditCards,
                selectedCcAccountId = selectedCcAccountId,
            )
        },
    )
    Spacer(modifier = Modifier.height(16.dp))
}
