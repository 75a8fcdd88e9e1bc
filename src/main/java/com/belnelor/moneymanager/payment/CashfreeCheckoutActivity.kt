/*
 * The in-app Cashfree checkout that CashfreePaymentHelper.launchCheckout starts: it loads the
 * checkout page for the order's payment session in a WebView. When the page comes back to the
 * order's return URL, it asks Cashfree whether the order is PAID; a paid order activates the plan
 * when the admin turned on auto activation. It finishes with RESULT_OK for a paid order and
 * RESULT_CANCELED otherwise (also when Cashfree cannot be reached).
 */
package com.belnelor.moneymanager.payment

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.sync.FirestoreSyncManager
import kotlinx.coroutines.launch

class CashfreeCheckoutActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val orderId = intent.getStringExtra("extra_order_id") ?: ""
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (!request.url.toString().startsWith("https://payments.example/payment-result")) return false
                lifecycleScope.launch { finishWithResult(orderId) }
                return true
            }
        }
        setContentView(webView)
        lifecycleScope.launch {
            val sessionId = intent.getStringExtra("extra_session_id") ?: ""
            webView.loadUrl(CashfreePaymentHelper.getDirectCheckoutUrl(sessionId, orderId, intent.getBooleanExtra("extra_is_production", false)))
        }
    }

    private suspend fun finishWithResult(orderId: String) {
        val config = FirestoreSyncManager.gatewayConfig.value
        val paid = CashfreePaymentHelper.verifyOrderStatus(config, orderId)
        if (paid && config.autoActivate) {
            val planName = intent.getStringExtra("extra_plan_name") ?: ""
            val days = intent.getIntExtra("extra_duration_days", 30)
            AuthManager.setSubscriptionPlan(planName, true, System.currentTimeMillis() + days * 86_400_000L)
            intent.getStringExtra("extra_user_id")?.takeIf { it.isNotBlank() }?.let {
                FirestoreSyncManager.updateUserPlanInCloud(it, planName, true, days)
            }
        }
        setResult(if (paid) RESULT_OK else RESULT_CANCELED)
        finish()
    }
}
