package com.belnelor.moneymanager.data.currency

/**
 * Represents a currency option.
 *
 * @param code            ISO 4217 currency code (e.g. "USD")
 * @param symbol          Display symbol (e.g. "$")
 * @param countryName     Human-readable country name for display
 * @param currencyName    Human-readable currency name (e.g. "US Dollar")
 * @param flag            Flag for the country
 * @param isSymbolPrefix  true if symbol comes before amount (e.g. $100), false if after (e.g. 100€)
 * @param usesIndianGrouping true if 3-digit then 2-digit comma pattern (e.g. ₹1,00,000)
 */
data class CurrencyItem(
    val code: String,
    val symbol: String,
    val countryName: String,
    val currencyName: String,
    val flag: String,
    val isSymbolPrefix: Boolean = true,
    val usesIndianGrouping: Boolean = false
)
