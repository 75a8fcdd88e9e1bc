/*
 * Keeps one process-wide display density mode, saves it in private shared preferences and turns it
 * into concrete padding, text and icon sizes. init loads the saved mode into a state flow.
 * setDensityMode writes both the preferences and the flow. getValues maps the current mode to a
 * UiDensityValues set during composition. Call init before setDensityMode, or changes are not
 * saved and are lost on restart.
 */
package com.belnelor.moneymanager.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UiDensityManager {
    private const val PREFS_NAME = "zm_density_prefs"
    private const val KEY_MODE = "display_density_mode"

    /**
     * Null until init runs; every access uses safe calls, so before init nothing is read or saved.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Starts at AUTO, so getValues has a mode even if init never runs.
     */
    private val _densityMode = MutableStateFlow(DisplayDensityMode.AUTO)
    val densityMode: StateFlow<DisplayDensityMode> = _densityMode.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs?.getString(KEY_MODE, DisplayDensityMode.AUTO.name) ?: DisplayDensityMode.AUTO.name
        // A stored name that matches no constant makes valueOf throw, which falls back to AUTO
        // instead of failing at startup.
        _densityMode.value = try {
            DisplayDensityMode.valueOf(saved)
        } catch (_: Exception) {
            DisplayDensityMode.AUTO
        }
    }

    /**
     * Saves asynchronously through apply and updates the flow at once; before init, only the
     * in-memory mode changes.
     */
    fun setDensityMode(mode: DisplayDensityMode) {
        prefs?.edit()?.putString(KEY_MODE, mode.name)?.apply()
        _densityMode.value = mode
    }

    @Composable
    fun getValues(): UiDensityValues {
        // Reads the mode once per call rather than collecting the flow.
        val mode = _densityMode.value
        val config = LocalConfiguration.current
        val widthDp = config.screenWidthDp

        // The fixed modes ignore screen width; only AUTO uses it.
        return when (mode) {
            DisplayDensityMode.COMPACT -> UiDensityValues(
                screenPadding = 10.dp,
                cardPadding = 10.dp,
                itemSpacing = 8.dp,
                statNumberSize = 13.sp,
                cardTitleSize = 13.sp,
                badgeTextSize = 10.sp,
                bodySize = 11.sp,
                iconSize = 18.dp,
                actionButtonHeight = 38.dp
            )
            DisplayDensityMode.COMFORTABLE -> UiDensityValues(
                screenPadding = 16.dp,
                cardPadding = 16.dp,
                itemSpacing = 14.dp,
                statNumberSize = 16.sp,
                cardTitleSize = 15.sp,
                badgeTextSize = 12.sp,
                bodySize = 13.sp,
                iconSize = 24.dp,
                actionButtonHeight = 48.dp
            )
            // Pick sizes from the current screen width
            DisplayDensityMode.AUTO -> when {
                // Tiers are checked in order: a width of 320 dp lands here, 380 dp lands in the
                // next tier, and 400 dp or wider lands in the last one.
                widthDp < 360 -> UiDensityValues(
                    screenPadding = 10.dp,
                    cardPadding = 10.dp,
                    itemSpacing = 8.dp,
                    statNumberSize = 13.sp,
                    cardTitleSize = 13.sp,
                    badgeTextSize = 10.sp,
                    bodySize = 11.sp,
                    iconSize = 18.dp,
                    actionButtonHeight = 40.dp
                )
                widthDp < 400 -> UiDensityValues(
                    screenPadding = 12.dp,
                    cardPadding = 12.dp,
                    itemSpacing = 10.dp,
                    statNumberSize = 14.sp,
                    cardTitleSize = 14.sp,
                    badgeTextSize = 11.sp,
                    bodySize = 12.sp,
                    iconSize = 20.dp,
                    actionButtonHeight = 44.dp
                )
                else -> UiDensityValues(
                    screenPadding = 14.dp,
                    cardPadding = 14.dp,
                    itemSpacing = 12.dp,
                    statNumberSize = 15.sp,
                    cardTitleSize = 15.sp,
                    badgeTextSize = 11.sp,
                    bodySize = 12.sp,
                    iconSize = 22.dp,
                    actionButtonHeight = 46.dp
                )
            }
        }
    }
}
