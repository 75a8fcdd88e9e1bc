/*
 * A titled card of the dashboard's list and one label/amount line inside it. A section with a
 * click action opens its screen when tapped.
 */
package com.belnelor.moneymanager.ui.screens.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.ui.theme.UiDensityValues

/**
 * The card gets vertical spacing from density.itemSpacing. With an onClick, the whole card is
 * tappable and the title gets a trailing arrow as the hint.
 */
@Composable
internal fun DashboardSection(
    title: String,
    density: UiDensityValues,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // A null onClick leaves a plain Modifier, so the card takes no clicks at all.
    val clickModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Card(Modifier.fillMaxWidth().padding(vertical = density.itemSpacing).then(clickModifier)) {
        Column(Modifier.padding(density.cardPadding)) {
            Text(title + if (onClick != null) " \u2192" else "", fontWeight = FontWeight.Bold, fontSize = density.cardTitleSize)
            content()
        }
    }
}

/**
 * The label takes weight 1f, so a long label wraps while the amount stays right-aligned. The
 * default Unspecified color falls back to the text's normal color.
 */
@Composable
internal fun DashboardAmountRow(label: String, paise: Long, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = MaterialTheme.typography.bodySmall.fontSize, modifier = Modifier.weight(1f))
        // The amount arrives in paise and is formatted as rupees here.
        Text(FinancialEngine.formatRupees(paise), fontWeight = FontWeight.SemiBold, color = color)
    }
}
