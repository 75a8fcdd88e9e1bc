/*
 * Exercises subscription checkout from Settings: the plan list, the UPI intent launch, the hosted
 * payment form, paid verification, the redirect for signed-out users, and the upsell. Sign-in is
 * simulated by giving AuthManager an auth response, and plans and gateway settings are set through
 * AdminConfigManager before the UI is touched. Activities the app starts are read from
 * Robolectric's shadow application and are not actually launched. Verification goes over https,
 * and PaidGateway answers it: requests fail as offline unless its paid flag is set.
 */
package com.belnelor.moneymanager

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.network.AuthResponse
import com.belnelor.moneymanager.sync.CloudSubscriptionPlan
import com.google.firebase.firestore.FirebaseFirestore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Before fun seeded() = awaitSeed()

    /**
     * The user id u1 is the Firestore document that the paid test reads back.
     */
    private fun signIn() = AuthManager.onAuthSuccess(AuthResponse("t", user_id = "u1", email = "asha@mail.example", role = "user"))
    private fun waitText(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The second argument is passed positionally to the substring parameter of onNodeWithText.
     */
    private fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performClick()
    /**
     * Takes the last scrollable node in tree order, so several scroll containers do not make the
     * lookup fail.
     */
    private fun show(text: String) = rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text, substring = true))

    /** Opens Settings, scrolls its list to the button and presses it. */
    private fun settingsButton(text: String) {
        // Settings can match more than one node, so the first one is clicked.
        rule.onAllNodesWithText("Settings").onFirst().performClick()
        show(text)
        click(text, substring = true)
    }

    /**
     * Pops the oldest recorded start intent, or gives null when none is left, so every call
     * consumes one.
     */
    private fun startedActivity() = shadowOf(rule.activity.application).nextStartedActivity

    @Test fun settingsListsCloudPlansWithCurrentOneMarked() {
        // Two plans are set up: quarterly at ₹249 for 90 days and yearly at ₹899 for 365 days.
        AdminConfigManager.updateSubscriptionPlans(listOf(
            CloudSubscriptionPlan("q", "Quarterly Pro", 249, 90, "Three months", listOf("Cloud Auto Backup")),
            CloudSubscriptionPlan("y", "Yearly Pro", 899, 365, "A full year")
        ))
        signIn()
        // The current plan is marked premium and expires one day (86,400,000 ms) from now.
        // Settings should therefore show it as active, offer no subscribe button for it, and still
        // list the yearly plan with its price and days.
        AuthManager.setSubscriptionPlan("Quarterly Pro", true, System.currentTimeMillis() + 86_400_000L)
        rule.onAllNodesWithText("Settings").onFirst().performClick()
        show("Active Current Plan")
        rule.onNodeWithText("Subscribe to Quarterly Pro").assertDoesNotExist()
        settingsButton("Subscribe to Yearly Pro")
        rule.onNodeWithText("₹899 · 365 Days").assertExists()
    }

    @Test fun upiPaymentThatCannotBeVerifiedLeavesThePlanUnchanged() {
        signIn()
        settingsButton("Subscribe to Premium Pro Monthly")
        click("Direct UPI Intent", substring = true)
        click("Pay ₹99 via UPI App")
        // The started intent carries the payment intent in EXTRA_INTENT; its URI must use the upi
        // scheme with am=99.00, the price in rupees with two decimals.
        val upi = startedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data!!
        assertEquals("upi" to "99.00", upi.scheme to upi.getQueryParameter("am"))
        rule.onNodeWithText("UPI Payment Launched").assertExists()
        // With paid unset, verification fails, so the screen offers Try Again, keeps the UPI
        // option, and leaves the user on Free Starter, not premium.
        click("Submit UTR for Verification")
        waitText("Try Again")
        rule.onNodeWithText("Pay by UPI").assertExists()
        assertEquals("Free Starter" to false, AuthManager.authState.value.run { planName to isPremium })
    }

    @Test fun adminGatewayConfigGivesTheUpiIdAndTheFormPathEndsInRetry() {
        // The gateway settings provide the UPI id shown as VPA and the form URL that the gateway
        // button opens.
        AdminConfigManager.updatePaymentConfig("app", "secret", "shop@upi", false, false, paymentFormUrl = "https://pay.example/form")
        signIn()
        settingsButton("Subscribe to Premium Pro Monthly")
        rule.onNodeWithText("VPA: shop@upi").assertExists()
        click("Pay ₹99 via Cashfree")
        // The start happens asynchronously, so this polls, and each poll consumes one recorded
        // intent.
        rule.waitUntil(5000) { startedActivity()?.dataString == "https://pay.example/form" }
        click("Verify & Activate Plan")
        waitText("Try Again")
        click("Try Again")
        // Cancel after the failed retry closes checkout without granting premium.
        click("Cancel")
        rule.onNodeWithText("Subscription Checkout").assertDoesNotExist()
        assertEquals(false, AuthManager.authState.value.isPremium)
    }

    @Test fun paidVerificationActivatesThePlanBeforeTheReceipt() {
        // Set inside try/finally so the flag is cleared even if a step throws; other tests need
        // https to fail.
        PaidGateway.paid = true
        try {
            signIn()
            settingsButton("Subscribe to Premium Pro Monthly")
            click("Direct UPI Intent", substring = true)
            click("Pay ₹99 via UPI App")
            click("Submit UTR for Verification")
            waitText("Payment Successful")
        } finally { PaidGateway.paid = false }
        // Formats the expected expiry, 30 days from now, with the same pattern and the default
        // locale.
        val expiry = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() + 30 * 86_400_000L))
        rule.onNodeWithText("• Valid Until: $expiry", substring = true).assertExists()
        var cloudPlan: String? = null
        // The assertion that follows expects the listener to have run already, so the u1 document
        // must hold the activated plan's planType.
        FirebaseFirestore.getInstance().collection("money_manager_users").document("u1").addSnapshotListener { doc, _ -> cloudPlan = doc?.getString("planType") }
        assertEquals("Premium Pro Monthly", cloudPlan)
        click("Done")
        show("Active Current Plan")
    }

    @Test fun signedOutUserIsSentToSignIn() {
        settingsButton("Subscribe to Premium Pro Monthly")
        // Without sign-in, the Password field of the sign-in screen appears, a toast begins Please
        // Sign In, and checkout never opens.
        waitText("Password")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please Sign In"))
        rule.onNodeWithText("Subscription Checkout").assertDoesNotExist()
    }

    @Test fun freeUserWithoutCloudBackupSeesTheUpsellWhichOpensCheckout() {
        // This entitlement change is what brings the Upgrade to Premium button up for a signed-in
        // free user; the button opens checkout on the ₹99, 30-day plan.
        AdminConfigManager.toggleFeatureEntitlement("cloud_backup", forFree = true)
        signIn()
        settingsButton("Upgrade to Premium")
        rule.onNodeWithText("Subscription Checkout").assertExists()
        rule.onNodeWithText("₹99 · 30 Days").assertExists()
    }

    /** Test-only answer of the gateway: Cashfree's order lookup says PAID while [paid] is set; other https requests fail as offline. */
    private object PaidGateway : URLStreamHandler() {
        /**
         * Volatile because the test thread writes it while connections read it on other threads.
         */
        @Volatile var paid = false
        /**
         * Runs when the object is first touched, that is, when a test reads or writes paid. From
         * then on, https URLs go through this handler, and the null return keeps the default
         * handler for other protocols. A second factory call in the same JVM throws an Error,
         * which runCatching swallows.
         */
        init { runCatching { URL.setURLStreamHandlerFactory { if (it == "https") this else null } } }
        override fun openConnection(u: URL) = object : HttpURLConnection(u) {
            // Fails unless paid is set and the path is an order lookup under /pg/orders/, so even
            // a paid run rejects other https calls.
            override fun connect() { if (!paid || !u.path.startsWith("/pg/orders/")) throw IOException("offline") }
            // Calls connect first, so a refused request throws here instead of reporting 200.
            override fun getResponseCode() = connect().let { 200 }
            // A fixed JSON body whose order_status is PAID.
            override fun getInputStream() = """{"order_status":"PAID"}""".byteInputStream()
            override fun disconnect() {}
            override fun usingProxy() = false
        }
    }
}
