/*
 * Shows the admin panel as a navigation destination. Its callback pops the back stack, so leaving
 * returns to the screen that navigated here, such as settings.
 */
package com.belnelor.moneymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belnelor.moneymanager.ui.screens.admin.AdminPanelScreen

class AdminPanelDestination(
    private val navController: NavHostController,
) {
    @Composable
    public operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        AdminPanelScreen({ navController.popBackStack() })
    }
}
