package com.belnelor.moneymanager.payment

import android.content.Context
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.belnelor.moneymanager.admin.PaymentGatewayConfig
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CashfreePaymentHelper {
    private const val TAG = "CashfreePaymentHelper"
    /**
     * One shared Gson instance parses both the order-creation and the order-status responses.
     */
    private val gson = Gson()

    /**
     * Creates a Cashfree payment session/order via REST API call.
     * Supports both Sandbox and Production endpoints.
     */
    suspend fun createOrder(
        config: PaymentGatewayConfig,
        orderId: String,
        amountRupees: Double,
        customerId: String,
        customerName: String,
        customerPhone: String,
        customerEmail: String
    ): CashfreeOrderResult = withContext(Dispatchers.IO) {
        // config.isProduction picks the API host here and the checkout host further down, so both
        // always point at the same environment as the credentials.
        val baseUrl = if (config.isProduction) {
            "https://api.cashfree.com/pg/orders"
        } else {
            "https://sandbox.cashfree.com/pg/orders"
        }

        try {
            val url = URL(baseUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            // The credentials are trimmed so that stray whitespace in the stored config is not
            // sent inside the header values.
            conn.setRequestProperty("x-client-id", config.cashfreeAppId.trim())
            conn.setRequestProperty("x-client-secret", config.cashfreeSecretKey.trim())
            conn.setRequestProperty("x-api-version", "2023-08-01")
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000

            // Construct parameters, ensuring standard and compliant phone number format
            val safePhone = if (customerPhone.isBlank() || customerPhone.length < 10) {
                "9000000001" // Fallback phone
            } else {
                // A number of ten or more characters has "+91" removed, so "+919876543210" becomes
                // "9876543210"; blank or shorter input gets the fixed fallback number instead.
                customerPhone.replace("+91", "").trim()
            }

            // ifBlank runs before trim, so a value made only of spaces is still replaced, and
            // spaces around real text are removed afterwards.
            val safeEmail = customerEmail.ifBlank { "customer@payments.example" }.trim()
            val safeName = customerName.ifBlank { "BelneLor Customer" }.trim()

            val body = JsonObject().apply {
                addProperty("order_id", orderId)
                // The amount goes out as a JSON number in rupees, so a plan of 149 passed in by
                // startPayment is sent as 149.0.
                addProperty("order_amount", amountRupees)
                addProperty("order_currency", "INR")
                
                // Customer Details
                val custObj = JsonObject().apply {
                    // A blank customerId is replaced by an id built from the current time in
                    // milliseconds, so the order always carries a customer id.
                    addProperty("customer_id", customerId.ifBlank { "cust_${System.currentTimeMillis()}" })
                    addProperty("customer_name", safeName)
                    addProperty("customer_email", safeEmail)
                    addProperty("customer_phone", safePhone)
                }
                add("customer_details", custObj)

                // Order Meta (Return URL)
                val metaObj = JsonObject().apply {
                    // "{order_id}" is literal text here, not Kotlin interpolation, because the
                    // string has no $ in front of it.
                    addProperty("return_url", "https://payments.example/payment-result?order_id={order_id}")
                    // notify_url is only sent when a webhook URL has been configured; otherwise
                    // the field is left out entirely.
                    if (config.webhookUrl.isNotBlank()) {
                        addProperty("notify_url", config.webhookUrl.trim())
                    }
                }
                add("order_meta", metaObj)
            }

            // Writing the body sends the request, and the responseCode read below blocks until the
            // server answers or the 15-second timeout expires.
            OutputStreamWriter(conn.outputStream).use { writer ->
                writer.write(body.toString())
                writer.flush()
            }

            val responseCode = conn.responseCode
            // Non-2xx bodies come from errorStream because HttpURLConnection's inputStream throws
            // for error statuses; that body becomes part of the failure message.
            val responseText = if (responseCode in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                conn.errorStream.bufferedReader().use { it.readText() }
            }

            if (responseCode in 200..299) {
                val json = gson.fromJson(responseText, JsonObject::class.java)
                // A missing payment_session_id gives null even though success is true, and
                // startPayment treats a null or blank session id as a failure.
                val sessionId = json.get("payment_session_id")?.asString
                val base = if (config.isProduction) "https://api.cashfree.com" else "https://sandbox.cashfree.com"
                val checkoutUrl = "${base}/checkout/?pt=${sessionId}&cf_chx_form_submit_track=9"
                return@withContext CashfreeOrderResult(true, orderId, sessionId, checkoutUrl)
            } else {
                Log.e(TAG, "Cashfree error response ($responseCode): $responseText")
                return@withContext CashfreeOrderResult(false, orderId, null, null, "Cashfree API error ($responseCode): $responseText")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception creating Cashfree order: ${e.message}", e)
            // The exception's localized message becomes the error text, with a generic network
            // message when it has none.
            return@withContext CashfreeOrderResult(false, orderId, null, null, e.localizedMessage ?: "Network connection error")
        }
    }

    /**
     * Posts the payment session to Cashfree's checkout session endpoint and returns a
     * direct checkout URL carrying the resolved payment nonce (ptn). Falls back to a
     * checkout URL without the nonce if it cannot be resolved.
     */
    suspend fun getDirectCheckoutUrl(paymentSessionId: String, orderId: String, isProduction: Boolean): String = withContext(Dispatchers.IO) {
        // The session endpoint sits on the same host as the orders API, chosen by the same
        // production flag.
        val base = if (isProduction) "https://api.cashfree.com" else "https://sandbox.cashfree.com"
        val sessionUrl = "$base/pg/view/sessions/checkout"

        try {
            val url = URL(sessionUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The same mobile browser User-Agent is sent both in this header and inside
            // browser_meta below.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36")
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.doOutput = true

            val browserMeta = JsonObject().apply {
                addProperty("userAgent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36")
            }
            // browser_meta is the JSON {"userAgent": ...} Base64-encoded without line breaks, then
            // URL-encoded again in the form body because Base64 output can contain +, / and =.
            val base64BrowserMeta = Base64.encodeToString(browserMeta.toString().toByteArray(), Base64.NO_WRAP)

            // Unlike createOrder, this return URL has the actual orderId put in, so "ord1" gives
            // ...payment-result?order_id=ord1.
            val returnUrl = "https://payments.example/payment-result?order_id=$orderId"
            val postData = "payment_session_id=${URLEncoder.encode(paymentSessionId, "UTF-8")}" +
                    "&return_url=${URLEncoder.encode(returnUrl, "UTF-8")}" +
                    "&browser_meta=${URLEncoder.encode(base64BrowserMeta, "UTF-8")}" +
                    "&checkForPayFast=false"

            OutputStreamWriter(conn.outputStream).use { writer ->
                writer.write(postData)
                writer.flush()
            }

            // Only the success stream is read, so a non-2xx status throws here and ends in the
            // nonce-less fallback URL.
            val respText = conn.inputStream.bufferedReader().use { it.readText() }
            // Matches markup such as name="payment_nonce" value="abc123" with either quote style
            // and captures abc123 as group 1.
            val regex = Regex("name=[\"']payment_nonce[\"']\\s+value=[\"']([^\"']+)[\"']")
            val nonce = regex.find(respText)?.groupValues?.get(1)

            // A missing or blank nonce falls through to the same fallback URL that an exception
            // produces.
            if (!nonce.isNullOrBlank()) {
                Log.d(TAG, "Successfully resolved Cashfree direct checkout URL with nonce: $nonce")
                return@withContext "$base/checkout/?pt=${paymentSessionId}&ptn=${nonce}&cf_chx_form_submit_track=9"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching direct checkout nonce: ${e.message}")
        }

        // Fallback without nonce
        return@withContext "$base/checkout/?pt=${paymentSessionId}&cf_chx_form_submit_track=9"
    }

    /**
     * Launches the in-app Cashfree checkout Activity with the payment details as extras.
     */
    fun launchCheckout(
        context: android.content.Context, 
        paymentSessionId: String, 
        orderId: String, 
        isProduction: Boolean,
        planName: String,
        amountRupees: Double,
        merchantVpa: String = "9000000000@ybl",
        userId: String = "",
        userEmail: String = "",
        durationDays: Int = 30,
        planId: String = ""
    ) {
        // The extras use fixed keys and types (Boolean production flag, Double amount, Int
        // duration) that CashfreeCheckoutActivity has to read back under the same names.
        val intent = android.content.Intent(context, CashfreeCheckoutActivity::class.java).apply {
            putExtra("extra_session_id", paymentSessionId)
            putExtra("extra_order_id", orderId)
            putExtra("extra_is_production", isProduction)
            putExtra("extra_plan_name", planName)
            putExtra("extra_amount", amountRupees)
            putExtra("extra_merchant_vpa", merchantVpa)
            putExtra("extra_user_id", userId)
            putExtra("extra_user_email", userEmail)
            putExtra("extra_duration_days", durationDays)
            putExtra("extra_plan_id", planId)
            // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
            flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Verifies the status of a Cashfree Order.
     * Returns true only if the order status is PAID.
     */
    suspend fun verifyOrderStatus(config: PaymentGatewayConfig, orderId: String): Boolean = withContext(Dispatchers.IO) {
        val baseUrl = if (config.isProduction) {
            "https://api.cashfree.com/pg/orders/$orderId"
        } else {
            "https://sandbox.cashfree.com/pg/orders/$orderId"
        }

        try {
            val url = URL(baseUrl)
            val conn = url.openConnection() as HttpURLConnection
            // No body is written, so reading responseCode below is what sends the GET.
            conn.requestMethod = "GET"
            conn.setRequestProperty("x-client-id", config.cashfreeAppId.trim())
            conn.setRequestProperty("x-client-secret", config.cashfreeSecretKey.trim())
            conn.setRequestProperty("x-api-version", "2023-08-01")
            conn.connectTimeout = 15000
            conn.readTimeout = 15000

            val responseCode = conn.responseCode
            val responseText = if (responseCode in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                conn.errorStream.bufferedReader().use { it.readText() }
            }

            if (responseCode in 200..299) {
                val json = gson.fromJson(responseText, JsonObject::class.java)
                val status = json.get("order_status")?.asString
                // Only the exact string "PAID" returns true; any other status, a missing field, an
                // HTTP error or an exception all return false.
                return@withContext status == "PAID"
            } else {
                return@withContext false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error verifying Cashfree order status: ${e.message}")
            return@withContext false
        }
    }

    /**
     * Starts the gateway checkout for an order: a hosted payment form URL, when the admin set one,
     * opens in the browser; otherwise an order is created and the in-app checkout is launched.
     * Returns false when the checkout could not start (for example with no network).
     */
    suspend fun startPayment(
        context: Context,
        activity: android.app.Activity,
        orderId: String,
        amount: Int,
        customerEmail: String,
        customerPhone: String,
        orderName: String,
        paymentFormUrl: String,
        keepDbPending: Boolean
    ): Boolean {
        // When a hosted form URL is set, no order is created and no config is read; the result
        // only says whether the browser intent could start.
        if (paymentFormUrl.isNotBlank()) {
            return try {
                context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(paymentFormUrl))
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (e: Exception) {
                false
            }
        }
        // The gateway config and user id are read once from the current .value of those shared
        // holders, with an empty user id when signed out.
        val config = com.belnelor.moneymanager.sync.FirestoreSyncManager.gatewayConfig.value
        val userId = com.belnelor.moneymanager.auth.AuthManager.authState.value.userId ?: ""
        // customerName is passed as blank, so createOrder substitutes its default customer name.
        val order = createOrder(config, orderId, amount.toDouble(), userId, "", customerPhone, customerEmail)
        val sessionId = order.paymentSessionId
        if (!order.success || sessionId.isNullOrBlank()) return false
        // The plan is found by the name at the end of orderName, so the checkout activates its duration.
        val plan = com.belnelor.moneymanager.sync.FirestoreSyncManager.cloudPlans.value.find { orderName.endsWith(it.name) }
        // With no matching plan, orderName is used as the plan name, the duration falls back to 30
        // days and the plan id is empty; orderName "Premium Gold" would match a plan named "Gold".
        launchCheckout(
            context, sessionId, orderId, config.isProduction, plan?.name ?: orderName, amount.toDouble(),
            config.merchantUpiVpa.ifBlank { "9000000000@ybl" }, userId, customerEmail, plan?.durationDays ?: 30, plan?.id ?: ""
        )
        return true
    }

    /**
     * Only swaps the argument order and delegates to verifyOrderStatus.
     */
    suspend fun verifyPaymentWithGateway(orderId: String, config: PaymentGatewayConfig): Boolean = verifyOrderStatus(config, orderId)

    fun launchUpiIntent(
        context: Context,
        merchantVpa: String,
        amountRupees: Double,
        orderId: String,
        userEmail: String
    ): Boolean {
        val vpa = if (merchantVpa.isBlank()) "9000000000@ybl" else merchantVpa
        // Locale.ENGLISH keeps a dot as the decimal separator, so 149.0 becomes "149.00" whatever
        // the device locale is.
        val amount = String.format(java.util.Locale.ENGLISH, "%.2f", amountRupees)
        val tn = "BelneLor_${userEmail.substringBefore('@')}_${orderId}"
        val url = android.net.Uri.Builder()
            .scheme("upi")
            .authority("pay")
            .appendQueryParameter("pa", vpa.trim())
            .appendQueryParameter("pn", "BelneLor Technologies")
            .appendQueryParameter("am", amount)
            .appendQueryParameter("cu", "INR")
            .appendQueryParameter("tn", tn)
            .appendQueryParameter("tr", orderId)
            .build()

        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, url)

        return try {
            // The chooser lets the user pick which app handles the URI, and any exception thrown
            // while starting it is reported as false.
            val chooser = android.content.Intent.createChooser(intent, "Pay ₹$amount via UPI App")
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            true
        } catch (e: Exception) {
            android.util.Log.e("CashfreePaymentHelper", "No UPI app found: ${e.message}")
            false
        }
    }
}
