/*
 * Draws the dashboard header as one lazy-list item: a logo with a title and subtitle on the left,
 * a theme toggle button on the right, then a fixed gap below. The class holds three State handles
 * from its caller and reads their values only during composition, so changes to login, profile or
 * theme redraw the header. The button never writes themeMode itself; it works out the next mode
 * from the current value and passes it to ThemeManager.setThemeMode.
 */
package com.belnelor.moneymanager.ui.screens.dashboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belnelor.moneymanager.R
import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.data.local.UserProfile
import com.belnelor.moneymanager.ui.theme.AppThemeMode
import com.belnelor.moneymanager.ui.theme.ThemeManager
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary

/**
 * All three fields are read-only State handles, so this class only reads them and never changes
 * them.
 */
class DashboardItemContent (
    private val themeMode: State<AppThemeMode>,
    private val authState: State<UserAuthState>,
    private val userProfile: State<UserProfile>
) {

    /**
     * Runs inside a LazyItemScope and emits two siblings into that item: the header row and the
     * spacer after it.
     */
    @Composable
    operator fun LazyItemScope.invoke(){
        // SpaceBetween keeps the logo and text at the start and the toggle button at the far end.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ){
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_belnelor_logo),
                    contentDescription = "Northwind Logo",
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Money Manager",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // A logged-in user sees the profile name if it is not blank, else the auth
                    // email, else "User". For example, a blank name and a null email give "User".
                    // A logged-out user always sees the guest text.
                    Text(
                        text = if (authState.value.isLoggedIn) {
                            val displayName = if (userProfile.value.name.isNotBlank()) {
                                userProfile.value.name
                            } else {
                                authState.value.email ?: "User"
                            }
                            "\uD83D\uDC64 $displayName"
                        } else {
                            "Guest User \u2022 northwind.example"
                        },
                        color = ZestGoldPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // remember(themeMode) keeps one lambda as long as the same State object is passed in.
            // The lambda reads themeMode.value when clicked, so it always acts on the current
            // mode.
            IconButton(
                onClick = remember(themeMode) {
                    {
                        // Toggle between light and dark; the system mode switches to light
                        val current = themeMode.value
                        // This when is an expression, so it must cover every AppThemeMode. A new
                        // entry will not compile until it gets a branch here.
                        val next = when (current) {
                            AppThemeMode.DARK -> AppThemeMode.LIGHT
                            AppThemeMode.LIGHT -> AppThemeMode.DARK
                            AppThemeMode.SYSTEM -> AppThemeMode.LIGHT
                        }
                        ThemeManager.setThemeMode(next)
                    }
                }
            ) {
                // Gets the State itself, not its value, so the icon reads the mode on its own.
                DashboardThemeToggleIcon(themeMode = themeMode)
            }
        }

        // Sits outside the Row, so the gap falls below the whole header.
        Spacer(modifier = Modifier.height(14.dp))
    }

}
