/*
 * Shows the auth screen as a navigation destination. Its only input is a callback that pops the
 * back stack, returning to whichever screen opened it.
 */
package com.belnelor.moneymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belnelor.moneymanager.ui.screens.auth.AuthScreen

class AuthDestination(
    private val navController: NavHostController,
) {
    @Composable
    public operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        AuthScreen({ navController.popBackStack() })
    }
}
