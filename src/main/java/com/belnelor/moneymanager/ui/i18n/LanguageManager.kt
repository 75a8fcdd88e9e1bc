/*
 * Keeps the app's chosen display language and turns string keys into display text for it. The
 * choice lives in a StateFlow that starts at HINGLISH. init loads the persisted language code from
 * SharedPreferences, and setLanguage updates the flow and writes the code back, but only once init
 * has run. str picks one of eighteen in-memory key-to-text maps for the current language and walks
 * a fixed fallback chain. Only the English, Hindi and Hinglish maps are written in full. Every
 * other map is a copy of the Hindi or English map with a few keys replaced.
 */
package com.belnelor.moneymanager.ui.i18n

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A process-wide singleton, so every screen shares one language state. Its properties are
 * initialized in declaration order on first access. Each derived map copies a base map declared
 * above it, so moving a derived map above its base would make it read a value that is not yet
 * initialized.
 */
object LanguageManager {
    /**
     * The file name and key together locate the saved choice. Renaming either leaves earlier saves
     * unreadable, so init would fall back to HINGLISH.
     */
    private const val PREFS_NAME = "zm_language_prefs"
    private const val KEY_LANG = "selected_language"

    /**
     * Stays null until init runs. Until then every prefs?. call is skipped, so language changes
     * are kept only in memory.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Readers see HINGLISH until init replaces it with the saved value.
     */
    private val _currentLanguage = MutableStateFlow(AppLanguage.HINGLISH)
    /**
     * A read-only view for collectors. str reads the value only at call time, so UI that must
     * refresh on a language change has to observe this flow.
     */
    val currentLanguage: StateFlow<AppLanguage> = _currentLanguage.asStateFlow()

    /**
     * Call once, early, with any Context; a second call just reloads the same stored value.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // getString returns the default when the key was never written, so a first launch resolves
        // to the HINGLISH code.
        val saved = prefs?.getString(KEY_LANG, AppLanguage.HINGLISH.code) ?: AppLanguage.HINGLISH.code
        // Matches the stored code against each AppLanguage's code. A stored code that no longer
        // matches any constant, for example one left by a removed language, falls back to HINGLISH
        // instead of failing.
        val matched = AppLanguage.values().find { it.code == saved } ?: AppLanguage.HINGLISH
        _currentLanguage.value = matched
    }

    /**
     * Safe to call before init. The flow still changes, but nothing is persisted, so the choice is
     * lost on restart.
     */
    fun setLanguage(language: AppLanguage) {
        // The flow is set before the disk write, so observers switch language at once.
        _currentLanguage.value = language
        // SharedPreferences apply() writes asynchronously and reports no error to this caller.
        prefs?.edit()?.putString(KEY_LANG, language.code)?.apply()
    }

    // Looks the key up in the current language, then falls back to Hindi, Hinglish, English and finally the key itself
    fun str(key: String): String {
        // The value is taken once per call, so a concurrent setLanguage affects only later
        // lookups.
        val lang = _currentLanguage.value
        // The when is an expression over the enum with no else branch. Adding an AppLanguage
        // constant will not compile until it gets a branch and a map here.
        val dictionary = when (lang) {
            AppLanguage.ENGLISH -> englishStrings
            AppLanguage.HINDI -> hindiStrings
            AppLanguage.HINGLISH -> hinglishStrings
            AppLanguage.MARATHI -> marathiStrings
            AppLanguage.GUJARATI -> gujaratiStrings
            AppLanguage.BENGALI -> bengaliStrings
            AppLanguage.TAMIL -> tamilStrings
            AppLanguage.TELUGU -> teluguStrings
            AppLanguage.KANNADA -> kannadaStrings
            AppLanguage.MALAYALAM -> malayalamStrings
            AppLanguage.PUNJABI -> punjabiStrings
            AppLanguage.URDU -> urduStrings
            AppLanguage.ARABIC -> arabicStrings
            AppLanguage.SPANISH -> spanishStrings
            AppLanguage.FRENCH -> frenchStrings
            AppLanguage.GERMAN -> germanStrings
            AppLanguage.RUSSIAN -> russianStrings
            AppLanguage.PORTUGUESE -> portugueseStrings
        }
        // Each elvis step moves on only when the previous map lacks the key. For example, TAMIL
        // with "amount" finds "Amount" in tamilStrings, which is copied from English, and stops
        // there. MARATHI with "notes" finds the Hindi text copied into marathiStrings. Any
        // language with "no_such_key" gets back "no_such_key" itself. Every derived map starts as
        // a full copy of a base map, so a lookup falls through only when the key is missing from
        // that base as well.
        return dictionary[key] ?: hindiStrings[key] ?: hinglishStrings[key] ?: englishStrings[key] ?: key
    }

    // 1. ENGLISH STRINGS
    private val englishStrings = mapOf(
        "app_name" to "Money Manager by Sample Studio",
        "developed_by" to "Developed by sample-studio.example",
        "home" to "Home",
        "transactions" to "Transactions",
        "reports" to "Reports",
        "accounts" to "Accounts",
        "settings" to "Settings",
        "expense" to "Expense",
        "income" to "Income",
        "transfer" to "Transfer",
        "pay_cc_bill" to "Pay CC Bill",
        "cash_and_savings" to "Cash + Savings Balance",
        "total_assets" to "Total Tracked Assets",
        "credit_cards_overview" to "Credit Cards Overview",
        "total_outstanding" to "Total Outstanding Dues",
        "available_limit" to "Available Credit Limit",
        "recent_transactions" to "Recent Transactions",
        "view_all" to "View All",
        "add_expense" to "Add Expense",
        "add_income" to "Add Income",
        "amount" to "Amount",
        "category" to "Category",
        "payment_mode" to "Payment Mode",
        "notes" to "Notes / Remarks (optional)",
        "date_time" to "Date & Time",
        "cancel" to "Cancel",
        "save_expense" to "Save Expense",
        "save_income" to "Save Income",
        "edit_transaction" to "Edit Transaction",
        "delete_transaction" to "Delete Transaction",
        "save_changes" to "Save Changes",
        "delete" to "Delete",
        "inflow_dala_hai" to "Total Deposited",
        "outflow_kharch_hua" to "Total Spent",
        "present_balance" to "Present Balance",
        "cc_dashboard" to "Credit Card Dashboard",
        "cc_limit" to "Total Credit Limit",
        "cc_due" to "Present Outstanding",
        "cc_available" to "Available Limit",
        "cc_till_date_exp" to "Till Date Purchases",
        "cc_payments_received" to "Payments Received",
        "statement_date" to "Statement Date",
        "due_date" to "Due Date",
        "last_payment_date" to "Last Payment Date",
        "pay_bill" to "Pay Bill",
        "manage_categories" to "Manage Categories",
        "manage_payment_modes" to "Manage Payment Modes & Accounts",
        "user_profile" to "Account Holder Profile",
        "user_name" to "Full Name",
        "user_mobile" to "Mobile Number",
        "save_profile" to "Save Profile",
        "helpline_support" to "Help & Customer Support",
        "helpline_number" to "Helpline: +91 5550100000",
        "call_helpline" to "Call Helpline",
        "whatsapp_support" to "WhatsApp Support",
        "language_select" to "Language / भाषा",
        "auto_detection" to "Auto Transaction Detection",
        "cloud_backup" to "Encrypted Backup & Google Drive",
        "export_excel" to "Export to Excel (CSV)",
        "import_excel" to "Import from Excel (CSV)",
        "export_statement" to "Export PDF Statement",
        "pending_confirmation" to "Pending Confirmation",
        "confirm_to_ledger" to "Confirm & Add to Ledger",
        "discard" to "Discard",
        "search_hint" to "Search transactions...",
        "create_category" to "New Category",
        "create_account" to "New Payment Mode / Account",
        "manage_income_sources" to "Manage Income Sources",
        "new_income_source" to "New Income Source",
        "available_balance" to "Available Balance",
        "monthly_summary" to "Monthly Ledger Summary",
        "in_amount" to "Total Inflow (Income)",
        "out_amount" to "Total Outflow (Expense)",
        "net_savings" to "Net Savings",
        "view_full_ledger" to "View Full Ledger →",
        "balance_sheet" to "Balance Sheet",
        "loan_tracker" to "Loan & Karj Tracker",
        "invoices" to "Invoices & Billing"
    )

    // 2. HINDI STRINGS
    private val hindiStrings = mapOf(
        "app_name" to "मनी मैनेजर - सैंपल स्टूडियो",
        "developed_by" to "sample-studio.example द्वारा विकसित",
        "home" to "होम",
        "transactions" to "लेनदेन",
        "reports" to "रिपोर्ट्स",
        "accounts" to "खाते / बैंक",
        "settings" to "सेटिंग्स",
        "expense" to "खर्च (व्यय)",
        "income" to "आमदनी (आय)",
        "transfer" to "ट्रांसफर",
        "pay_cc_bill" to "क्रेडिट कार्ड बिल भरें",
        "cash_and_savings" to "कुल नकद और बचत राशि",
        "total_assets" to "कुल ट्रैक की गई संपत्ति",
        "credit_cards_overview" to "क्रेडिट कार्ड सारांश",
        "total_outstanding" to "कुल बकाया राशि (देय)",
        "available_limit" to "उपलब्ध क्रेडिट लिमिट",
        "recent_transactions" to "हाल के लेनदेन",
        "view_all" to "सभी देखें",
        "add_expense" to "खर्च दर्ज करें",
        "add_income" to "आमदनी दर्ज करें",
        "amount" to "राशि",
        "category" to "श्रेणी (कैटेगरी)",
        "payment_mode" to "भुगतान मोड / खाता",
        "notes" to "टिप्पणी / विवरण (वैकल्पिक)",
        "date_time" to "तारीख और समय",
        "cancel" to "रद्द करें",
        "save_expense" to "खर्च सुरक्षित करें",
        "save_income" to "आमदनी सुरक्षित करें",
        "edit_transaction" to "लेनदेन संपादित करें",
        "delete_transaction" to "लेनदेन हटाएं",
        "save_changes" to "बदलाव सुरक्षित करें",
        "delete" to "हटाएं",
        "inflow_dala_hai" to "कुल जमा (डाला है)",
        "outflow_kharch_hua" to "कुल खर्च (निकाला है)",
        "present_balance" to "वर्तमान शेष राशि",
        "cc_dashboard" to "क्रेडिट कार्ड डैशबोर्ड",
        "cc_limit" to "कुल क्रेडिट लिमिट",
        "cc_due" to "वर्तमान बकाया (देय राशि)",
        "cc_available" to "उपलब्ध लिमिट",
        "cc_till_date_exp" to "अब तक का कुल खर्च",
        "cc_payments_received" to "भुगतान प्राप्त हुआ",
        "statement_date" to "स्टेटमेंट की तारीख",
        "due_date" to "अंतिम देय तारीख",
        "last_payment_date" to "अंतिम भुगतान तारीख",
        "pay_bill" to "बिल भुगतान करें",
        "manage_categories" to "कैटेगरी जोड़ें / हटाएं",
        "manage_payment_modes" to "भुगतान खाते जोड़ें / हटाएं",
        "user_profile" to "खाताधारक प्रोफ़ाइल",
        "user_name" to "पूरा नाम",
        "user_mobile" to "मोबाइल नंबर",
        "save_profile" to "प्रोफ़ाइल सुरक्षित करें",
        "helpline_support" to "हेल्पलाइन और सहायता",
        "helpline_number" to "हेल्पलाइन: +91 5550100000",
        "call_helpline" to "हेल्पलाइन पर कॉल करें",
        "whatsapp_support" to "व्हाट्सएप सपोर्ट",
        "language_select" to "भाषा चुनें (Language)",
        "auto_detection" to "ऑटो बैंक SMS लेनदेन डिटेक्शन",
        "cloud_backup" to "सुरक्षित क्लाउड बैकअप (Google Drive)",
        "export_excel" to "एक्सेल में एक्सपोर्ट करें (CSV)",
        "import_excel" to "एक्सेल से इंपोर्ट करें (CSV)",
        "export_statement" to "पीडीएफ स्टेटमेंट निकालें",
        "pending_confirmation" to "सत्यापन बाकी लेनदेन",
        "confirm_to_ledger" to "पुष्टि कर खाते में जोड़ें",
        "discard" to "रद्द करें",
        "search_hint" to "लेनदेन खोजें...",
        "create_category" to "नई कैटेगरी बनाएं",
        "create_account" to "नया भुगतान खाता जोड़ें",
        "manage_income_sources" to "आय के स्रोत प्रबंधित करें",
        "new_income_source" to "नया आय स्रोत जोड़ें",
        "available_balance" to "उपलब्ध शेष राशि",
        "monthly_summary" to "मासिक आय-व्यय सारांश",
        "in_amount" to "कुल आमदनी (Inflow)",
        "out_amount" to "कुल खर्च (Outflow)",
        "net_savings" to "शुद्ध बचत (Net Savings)",
        "view_full_ledger" to "पूरा खाता देखें →",
        "balance_sheet" to "बैलेंस शीट",
        "loan_tracker" to "उधार व कर्ज ट्रैकर",
        "invoices" to "चालान और इनवॉइस"
    )

    // 3. HINGLISH STRINGS
    private val hinglishStrings = mapOf(
        "app_name" to "Money Manager by Sample Studio",
        "developed_by" to "Developed by sample-studio.example",
        "home" to "Home",
        "transactions" to "Transactions",
        "reports" to "Reports",
        "accounts" to "Accounts / Banks",
        "settings" to "Settings",
        "expense" to "Kharch (Expense)",
        "income" to "Aamadani (Income)",
        "transfer" to "Transfer",
        "pay_cc_bill" to "Credit Card Bill Pay",
        "cash_and_savings" to "Cash + Savings Balance",
        "total_assets" to "Total Tracked Assets",
        "credit_cards_overview" to "Credit Cards Overview",
        "total_outstanding" to "Total Due Amount",
        "available_limit" to "Available Limit",
        "recent_transactions" to "Haal ke Transactions",
        "view_all" to "Sabhi Dekhein",
        "add_expense" to "Kharch Add Karein",
        "add_income" to "Income Add Karein",
        "amount" to "Rashi (Amount)",
        "category" to "Category",
        "payment_mode" to "Payment Mode / Khata",
        "notes" to "Remarks (optional)",
        "date_time" to "Date & Time",
        "cancel" to "Cancel",
        "save_expense" to "Kharch Save Karein",
        "save_income" to "Income Save Karein",
        "edit_transaction" to "Edit Transaction",
        "delete_transaction" to "Delete Transaction",
        "save_changes" to "Save Karein",
        "delete" to "Delete",
        "inflow_dala_hai" to "Dala Hai (Total Deposits)",
        "outflow_kharch_hua" to "Kharch Hua (Total Spends)",
        "present_balance" to "Present Balance",
        "cc_dashboard" to "Credit Card Dashboard",
        "cc_limit" to "Total Limit",
        "cc_due" to "Entry Amount Due (Baki)",
        "cc_available" to "Total Available Limit",
        "cc_till_date_exp" to "Till Date Kharch",
        "cc_payments_received" to "Payment Received",
        "statement_date" to "Statement Date",
        "due_date" to "Due Date",
        "last_payment_date" to "Last Payment Date",
        "pay_bill" to "Bill Bharein",
        "manage_categories" to "Category Add / Delete",
        "manage_payment_modes" to "Payment Mode Add / Delete",
        "user_profile" to "Account Holder Profile",
        "user_name" to "Name",
        "user_mobile" to "Mobile Number",
        "save_profile" to "Profile Save Karein",
        "helpline_support" to "Helpline Support",
        "helpline_number" to "Helpline: +91 5550100000",
        "call_helpline" to "Call Helpline",
        "whatsapp_support" to "WhatsApp Support",
        "language_select" to "Language / Bhasha",
        "auto_detection" to "Auto Bank SMS Detection",
        "cloud_backup" to "Cloud Backup (Google Drive)",
        "export_excel" to "Excel Export (CSV)",
        "import_excel" to "Excel Import (CSV)",
        "export_statement" to "PDF Statement",
        "pending_confirmation" to "Confirmation Baki Hai",
        "confirm_to_ledger" to "Confirm Karein",
        "discard" to "Discard",
        "search_hint" to "Search transactions...",
        "create_category" to "New Category Banayein",
        "create_account" to "New Khata Add Karein",
        "manage_income_sources" to "Income Sources",
        "new_income_source" to "New Income Source",
        "available_balance" to "Available Balance",
        "monthly_summary" to "Monthly Ledger Summary",
        "in_amount" to "In Amount (Aamadani)",
        "out_amount" to "Out Amount (Kharch)",
        "net_savings" to "Net Bachat (Savings)",
        "view_full_ledger" to "Full Ledger Dekhein →",
        "balance_sheet" to "Balance Sheet",
        "loan_tracker" to "Loan & Karj Tracker",
        "invoices" to "Invoice Generator"
    )

    // 4. MARATHI STRINGS
    private val marathiStrings = hindiStrings.toMutableMap().apply {
        // Built on a copy of the Hindi map, so only these eight keys show Marathi text. All other
        // keys, such as "notes" or "pay_bill", display the Hindi wording.
        put("home", "मुख्यपृष्ठ")
        put("transactions", "व्यवहार")
        put("reports", "अहवाल")
        put("accounts", "खाते")
        put("settings", "सेटिंग्ज")
        put("expense", "खर्च")
        put("income", "उत्पन्न")
        put("amount", "रक्कम")
    }

    // 5. GUJARATI STRINGS
    private val gujaratiStrings = hindiStrings.toMutableMap().apply {
        // Also starts from the Hindi copy. The eight keys replaced here are the same set as for
        // Marathi.
        put("home", "હોમ")
        put("transactions", "વ્યવહાર")
        put("reports", "અહેવાલો")
        put("accounts", "ખાતાઓ")
        put("settings", "સેટિંગ્સ")
        put("expense", "ખર્ચ")
        put("income", "આવક")
        put("amount", "રકમ")
    }

    // 6. BENGALI STRINGS
    private val bengaliStrings = hindiStrings.toMutableMap().apply {
        // Also a Hindi-based copy; untouched keys show Hindi text.
        put("home", "হোম")
        put("transactions", "লেনদেন")
        put("reports", "রিপোর্ট")
        put("accounts", "অ্যাকাউন্ট")
        put("settings", "সেটিংস")
        put("expense", "ব্যয়")
        put("income", "আয়")
        put("amount", "পরিমাণ")
    }

    // 7. TAMIL STRINGS
    private val tamilStrings = englishStrings.toMutableMap().apply {
        // Built from a copy of the English map. Only seven keys are replaced and "amount" is not
        // among them, so it shows the English "Amount".
        put("home", "முகப்பு")
        put("transactions", "பரிவர்த்தனைகள்")
        put("reports", "அறிக்கைகள்")
        put("accounts", "கணக்குகள்")
        put("settings", "அமைப்புகள்")
        put("expense", "செலவு")
        put("income", "வருமானம்")
    }

    // 8. TELUGU STRINGS
    private val teluguStrings = englishStrings.toMutableMap().apply {
        // Built from the English copy; keys not replaced here show English text.
        put("home", "హోమ్")
        put("transactions", "లావాదేవీలు")
        put("reports", "నివేదికలు")
        put("accounts", "ఖాతాలు")
        put("settings", "సెట్టింగులు")
        put("expense", "ఖర్చు")
        put("income", "ఆదాయం")
    }

    // 9. KANNADA STRINGS
    private val kannadaStrings = englishStrings.toMutableMap().apply {
        // Built from the English copy with the same seven replacements as the other English-based
        // maps.
        put("home", "ಮುಖಪುಟ")
        put("transactions", "ವಹಿವಾಟುಗಳು")
        put("reports", "ವರದಿಗಳು")
        put("accounts", "ಖಾತೆಗಳು")
        put("settings", "ಸೆಟ್ಟಿಂಗ್‌ಗಳು")
        put("expense", "ವೆಚ್ಚ")
        put("income", "ಆದಾಯ")
    }

    // 10. MALAYALAM STRINGS
    private val malayalamStrings = englishStrings.toMutableMap().apply {
        // Built from the English copy; untouched keys show English text.
        put("home", "ഹോം")
        put("transactions", "ഇടപാടുകൾ")
        put("reports", "റിപ്പോർട്ടുകൾ")
        put("accounts", "അക്കൗണ്ടുകൾ")
        put("settings", "ക്രമീകരണങ്ങൾ")
        put("expense", "ചിലവ്")
        put("income", "വരുമാനം")
    }

    // 11. PUNJABI STRINGS
    private val punjabiStrings = hindiStrings.toMutableMap().apply {
        // Unlike the other English-based scripts after Bengali, this map copies the Hindi map. Its
        // untouched keys therefore show Hindi text, and "amount" stays in Hindi.
        put("home", "ਮੁੱਖ ਪੰਨਾ")
        put("transactions", "ਲੈਣ-ਦੇਣ")
        put("reports", "ਰਿਪੋਰਟਾਂ")
        put("accounts", "ਖਾਤੇ")
        put("settings", "ਸੈਟਿੰਗਾਂ")
        put("expense", "ਖਰਚਾ")
        put("income", "ਆਮਦਨ")
    }

    // 12. URDU STRINGS
    private val urduStrings = englishStrings.toMutableMap().apply {
        // Built from the English copy. Only the text is replaced here; this map does not set any
        // layout direction.
        put("home", "ہوم")
        put("transactions", "لین دین")
        put("reports", "رپورٹس")
        put("accounts", "اکاؤنٹس")
        put("settings", "ترتیبات")
        put("expense", "خرچ")
        put("income", "آمدنی")
    }

    // 13. ARABIC STRINGS
    private val arabicStrings = englishStrings.toMutableMap().apply {
        // Built from the English copy with seven replaced keys. Other keys display in English.
        put("home", "الرئيسية")
        put("transactions", "المعاملات")
        put("reports", "التقارير")
        put("accounts", "الحسابات")
        put("settings", "الإعدادات")
        put("expense", "المصروفات")
        put("income", "الدخل")
    }

    // 14. SPANISH STRINGS
    private val spanishStrings = englishStrings.toMutableMap().apply {
        // Built from the English copy; every key not listed here keeps its English value.
        put("home", "Inicio")
        put("transactions", "Transacciones")
        put("reports", "Informes")
        put("accounts", "Cuentas")
        put("settings", "Ajustes")
        put("expense", "Gasto")
        put("income", "Ingreso")
    }

    // 15. FRENCH STRINGS
    private val frenchStrings = englishStrings.toMutableMap().apply {
        // Built from the English copy. The value put for "transactions" is the same word as in
        // English.
        put("home", "Accueil")
        put("transactions", "Transactions")
        put("reports", "Rapports")
        put("accounts", "Comptes")
        put("settings", "Paramètres")
        put("expense", "Dépense")
        put("income", "Revenu")
    }

    // 16. GERMAN STRINGS
    private val germanStrings = englishStrings.toMutableMap().apply {
        // Built from the English copy with the same seven replacements.
        put("home", "Startseite")
        put("transactions", "Transaktionen")
        put("reports", "Berichte")
        put("accounts", "Konten")
        put("settings", "Einstellungen")
        put("expense", "Ausgabe")
        put("income", "Einnahme")
    }

    // 17. RUSSIAN STRINGS
    private val russianStrings = englishStrings.toMutableMap().apply {
        // Built from the English copy; untouched keys show English text.
        put("home", "Главная")
        put("transactions", "Транзакции")
        put("reports", "Отчеты")
        put("accounts", "Счета")
        put("settings", "Настройки")
        put("expense", "Расход")
        put("income", "Доход")
    }

    // 18. PORTUGUESE STRINGS
    private val portugueseStrings = englishStrings.toMutableMap().apply {
        // Built from the English copy. As with every derived map, a new key added to the English
        // map appears here automatically with its English text until it is put here.
        put("home", "Início")
        put("transactions", "Transações")
        put("reports", "Relatórios")
        put("accounts", "Contas")
        put("settings", "Configurações")
        put("expense", "Despesa")
        put("income", "Renda")
    }
}
