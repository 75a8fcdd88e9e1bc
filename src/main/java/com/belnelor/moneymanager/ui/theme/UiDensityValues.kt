/*
 * Holds one full set of spacing, text and icon sizes that UiDensityManager.getValues returns for a
 * density mode.
 */
package com.belnelor.moneymanager.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

data class UiDensityValues(
    val screenPadding: Dp,
    val cardPadding: Dp,
    val itemSpacing: Dp,
    val statNumberSize: TextUnit,
    val cardTitleSize: TextUnit,
    val badgeTextSize: TextUnit,
    val bodySize: TextUnit,
    val iconSize: Dp,
    val actionButtonHeight: Dp
)
