/*
 * Renders the reports screen for a navigation destination with the shared MainViewModel and
 * nothing else. Any navigation out of it is not wired through this class.
 */
package com.belnelor.moneymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.belnelor.moneymanager.ui.screens.reports.ReportsScreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

class ReportsDestination(
    private val viewModel: MainViewModel,
) {
    @Composable
    public operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        ReportsScreen(viewModel)
    }
}
