/*
 * Keeps the app's selected display currency in memory and in SharedPreferences, and turns amounts
 * held as whole hundredths into display strings in that currency. init must run first: it opens
 * the preference file and loads the saved code into the StateFlow that setCurrency and
 * setCurrencyByCode update and that format reads on every call. Until init runs, prefs stays null,
 * so a selection changes only the in-memory value and is never written to disk, and format uses
 * the first list entry.
 */
package com.belnelor.moneymanager.data.currency

import android.content.Context
import android.content.SharedPreferences

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CurrencyManager {
    private const val PREFS_NAME = "zm_currency_prefs"
    private const val KEY_CURRENCY_CODE = "selected_currency_code"

    private var prefs: SharedPreferences? = null

    // Supported currencies list
    val supportedCurrencies = listOf(
        CurrencyItem("INR", "₹", "India (भारत)", "Indian Rupee", "🇮🇳", true, true),
        CurrencyItem("USD", "$", "United States", "US Dollar", "🇺🇸", true),
        CurrencyItem("AED", "د.إ", "United Arab Emirates (UAE)", "UAE Dirham", "🇦🇪", false),
        CurrencyItem("SAR", "﷼", "Saudi Arabia", "Saudi Riyal", "🇸🇦", false),
        CurrencyItem("GBP", "£", "United Kingdom", "British Pound", "🇬🇧", true),
        CurrencyItem("EUR", "€", "European Union", "Euro", "🇪🇺", true),
        CurrencyItem("CAD", "$", "Canada", "Canadian Dollar", "🇨🇦", true),
        CurrencyItem("AUD", "$", "Australia", "Australian Dollar", "🇦🇺", true),
        CurrencyItem("SGD", "S$", "Singapore", "Singapore Dollar", "🇸🇬", true),
        CurrencyItem("MYR", "RM", "Malaysia", "Malaysian Ringgit", "🇲🇾", true),
        CurrencyItem("KWD", "KD", "Kuwait", "Kuwaiti Dinar", "🇰🇼", true),
        CurrencyItem("QAR", "QR", "Qatar", "Qatari Riyal", "🇶🇦", true),
        CurrencyItem("OMR", "OMR", "Oman", "Omani Rial", "🇴🇲", true),
        CurrencyItem("BHD", "BD", "Bahrain", "Bahraini Dinar", "🇧🇭", true),
        CurrencyItem("BDT", "৳", "Bangladesh", "Bangladeshi Taka", "🇧🇩", true),
        CurrencyItem("NPR", "रू", "Nepal", "Nepalese Rupee", "🇳🇵", true),
        CurrencyItem("PKR", "₨", "Pakistan", "Pakistani Rupee", "🇵🇰", true),
        CurrencyItem("LKR", "Rs", "Sri Lanka", "Sri Lankan Rupee", "🇱🇰", true),
        CurrencyItem("JPY", "¥", "Japan", "Japanese Yen", "🇯🇵", true),
        CurrencyItem("CNY", "¥", "China", "Chinese Yuan", "🇨🇳", true),
        CurrencyItem("ZAR", "R", "South Africa", "South African Rand", "🇿🇦", true),
        CurrencyItem("NGN", "₦", "Nigeria", "Nigerian Naira", "🇳🇬", true),
        CurrencyItem("KES", "KSh", "Kenya", "Kenyan Shilling", "🇰🇪", true),
        CurrencyItem("PHP", "₱", "Philippines", "Philippine Peso", "🇵🇭", true),
        CurrencyItem("IDR", "Rp", "Indonesia", "Indonesian Rupiah", "🇮🇩", true),
        CurrencyItem("THB", "฿", "Thailand", "Thai Baht", "🇹🇭", true),
        CurrencyItem("VND", "₫", "Vietnam", "Vietnamese Dong", "🇻🇳", false),
        CurrencyItem("BRL", "R$", "Brazil", "Brazilian Real", "🇧🇷", true),
        CurrencyItem("MXN", "$", "Mexico", "Mexican Peso", "🇲🇽", true),
        CurrencyItem("RUB", "₽", "Russia", "Russian Ruble", "🇷🇺", false),
        CurrencyItem("TRY", "₺", "Turkey", "Turkish Lira", "🇹🇷", true),
        CurrencyItem("CHF", "CHF", "Switzerland", "Swiss Franc", "🇨🇭", true),
        CurrencyItem("NZD", "$", "New Zealand", "New Zealand Dollar", "🇳🇿", true)
    )

    // Default currency
    private val defaultCurrency = supportedCurrencies[0] // INR

    // State flows
    private val _currentCurrency = MutableStateFlow(defaultCurrency)
    /**
     * Read-only view for observers; only this object assigns the value, and collectors receive
     * each CurrencyItem that init or setCurrency assigns.
     */
    val currentCurrency: StateFlow<CurrencyItem> = _currentCurrency.asStateFlow()

    /**
     * Initialize with app context
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key yields INR; the Elvis fallback covers the nullable return type of
        // getString.
        val savedCode = prefs?.getString(KEY_CURRENCY_CODE, "INR") ?: "INR"
        // Matching ignores case, and a stored code absent from supportedCurrencies falls back to
        // the default instead of failing, so dropping a list entry leaves older saved choices
        // loadable.
        val found = supportedCurrencies.find { it.code.equals(savedCode, ignoreCase = true) } ?: defaultCurrency
        _currentCurrency.value = found
    }

    /**
     * Set custom currency
     */
    fun setCurrency(currency: CurrencyItem) {
        _currentCurrency.value = currency
        // The flow is updated before the write, so observers do not wait on storage, and apply
        // writes asynchronously. Only the code is stored, which init later resolves against the
        // list.
        prefs?.edit()?.putString(KEY_CURRENCY_CODE, currency.code)?.apply()
    }

    /**
     * Set currency by code string
     */
    fun setCurrencyByCode(code: String) {
        // An unknown code returns silently, leaving both the current currency and the stored code
        // unchanged.
        val currency = supportedCurrencies.find { it.code.equals(code, ignoreCase = true) } ?: return
        setCurrency(currency)
    }

    /**
     * Format given amount in paise to standard format (e.g. ₹1,00,00,000.00 or $10,000.00)
     */
    fun format(paise: Long): String {
        // Read once so the whole string uses one currency even if the selection changes during the
        // call.
        val currency = _currentCurrency.value
        val isNegative = paise < 0
        // The sign is split off so the division and remainder below work on a non-negative value;
        // otherwise -105 % 100 would give -5, and "%02d" would print it with a minus inside the
        // fraction.
        val absPaise = if (isNegative) -paise else paise

        // Every currency is split by 100 here, so 123456 becomes 1234 whole units and 56
        // hundredths.
        val rupees = absPaise / 100
        val paisePart = absPaise % 100

        // Format numbers
        val formatSymbols = DecimalFormatSymbols(Locale.ENGLISH)
        // English symbols fix the grouping separator to a comma and the output digits whatever the
        // device locale; the item's flag picks which grouping pattern is applied, and only to the
        // whole-unit part.
        val formattedRupees: String = if (currency.usesIndianGrouping) {
            // Indian grouping: 1,00,00,000 (3-2-2-2...). java.text keeps one grouping size on a
            // plain JVM, so ICU's DecimalFormat, which honours the secondary size, is used here.
            val decimalFormat = android.icu.text.DecimalFormat("#,##,##0", android.icu.text.DecimalFormatSymbols(Locale.ENGLISH))
            decimalFormat.format(rupees)
        } else {
            // Standard western grouping: 1,000,000 (3-3-3...)
            val decimalFormat = java.text.DecimalFormat("#,##0", formatSymbols)
            decimalFormat.format(rupees)
        }

        // Pads to two digits so 105 hundredths print as 1.05, not 1.5.
        val paiseStr = String.format(Locale.ENGLISH, "%02d", paisePart)
        val totalAmountStr = "$formattedRupees.$paiseStr"

        val sign = if (isNegative) "-" else ""
        // Example for an item with western grouping, symbol "$" and prefix placement: -123456
        // gives sign "-", "1,234" and "56", so the result is "-$1,234.56"; a suffix item would
        // give "-1,234.56" followed by a space and the symbol.
        return if (currency.isSymbolPrefix) {
            "$sign${currency.symbol}$totalAmountStr"
        } else {
            "$sign$totalAmountStr ${currency.symbol}"
        }
    }
}
