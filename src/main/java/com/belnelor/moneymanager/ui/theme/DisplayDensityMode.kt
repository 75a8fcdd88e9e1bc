/*
 * Density choices with a label and a one-line explanation each. MoneyManagerTheme maps every value
 * to a scale factor applied to the whole UI.
 */
package com.belnelor.moneymanager.ui.theme

/**
 * Display Density / Zoom Mode
 */
enum class DisplayDensityMode(val title: String, val subtitle: String) {
    AUTO("Auto Responsive (स्क्रीन के अनुसार ऑटो)", "Mobile screen size ke mutabiq automatic adjust hoga"),
    COMPACT("Compact (छोटा - सभी फ़ीचर एक स्क्रीन पर)", "Kam padding aur compact size jisse sare features bina scroll ke proper dikhein"),
    COMFORTABLE("Comfortable / Large (बड़ा साइज़)", "Bade text aur comfortable spacing")
}
