/*
 * Drives sign-in, the admin panel and plan-gated features through the UI. openFromSettings goes to
 * Settings, scrolls to an entry and clicks it. signIn fills email and password and clicks Sign in,
 * and openAdminPanel signs in with the owner address before opening Admin Panel. Tests check the
 * account line, shown as email and plan joined by " · ", and whether Admin Panel is offered. They
 * also check that admin changes to plans, broadcasts, gateway config, feature tiers and blocks
 * show up on the user side.
 */
package com.belnelor.moneymanager

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belnelor.moneymanager.sync.FirestoreSyncManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthAdminTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Before fun seeded() = awaitSeed()

    private fun tab(name: String) {
        // Takes the first of possibly several nodes with that text.
        rule.onAllNodesWithText(name).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun openFromSettings(entry: String) {
        tab("Settings")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(entry))
        rule.onNodeWithText(entry).performClick()
        rule.waitForIdle()
    }

    private fun show(text: String) {
        // Nothing here retries, so the text must already be composed when this is called.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    }

    private fun signIn(email: String) {
        // Replaces the text instead of adding to it, so a second signIn overwrites the earlier
        // attempt's text.
        rule.onNodeWithText("Email").performTextReplacement(email)
        rule.onNodeWithText("Password").performTextReplacement("secret1")
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        rule.waitForIdle()
    }

    private fun back() = rule.onNodeWithContentDescription("Back").performClick()

    private fun openAdminPanel() {
        openFromSettings("Sign In")
        signIn("admin@owner.example")
        openFromSettings("Admin Panel")
    }

    @Test fun adminPanelOnlyForTheOwner() {
        tab("Settings")
        // Before any sign-in, Admin Panel must not be listed.
        show("Sign In")
        rule.onNodeWithText("Admin Panel").assertDoesNotExist()
        openFromSettings("Sign In")
        // A non-owner sign-in must not show it either. After signing out, the owner's sign-in
        // shows it, and the panel offers Users.
        signIn("ravi.kumar@mail.example")
        show("Sign Out")
        rule.onNodeWithText("Admin Panel").assertDoesNotExist()
        rule.onNodeWithText("Sign Out").performClick()
        openAdminPanel()
        rule.onNodeWithText("Users").assertExists()
    }

    @Test fun adminPlanChangeReachesTheUser() {
        openFromSettings("Sign In")
        signIn("ravi.kumar@mail.example")
        // Signs that user out, so openAdminPanel's sign-in is the owner's.
        openFromSettings("Sign Out")
        openAdminPanel()
        rule.onNodeWithText("Users").performClick()
        // Picks the Change Plan button whose row has a child showing this user's email.
        rule.onNode(hasText("Change Plan") and hasAnyAncestor(hasAnyChild(hasText("ravi.kumar@mail.example")))).performClick()
        rule.onNodeWithText("Premium Pro Monthly").performClick()
        back()
        openFromSettings("Sign Out")
        openFromSettings("Sign In")
        // Signing in again as that user must show the newly chosen plan beside the email.
        signIn("ravi.kumar@mail.example")
        show("ravi.kumar@mail.example · Premium Pro Monthly")
    }

    @Test fun signInShowsAccountAndRefusesMalformedEmail() {
        openFromSettings("Sign In")
        // An address without a top-level domain is refused with a message containing "Sign-in
        // failed".
        signIn("ravi.kumar@mail")
        rule.onNodeWithText("Sign-in failed", substring = true).assertExists()
        signIn("ravi.kumar@mail.example")
        show("ravi.kumar@mail.example · Free Starter")
    }

    @Test fun ownerSignsInAsPremium() {
        openFromSettings("Sign In")
        signIn("admin@owner.example")
        show("admin@owner.example · Premium Pro (BelneLor Admin)")
    }

    @Test fun broadcastShowsOnDashboardUntilStopped() {
        openAdminPanel()
        rule.onNodeWithText("Title").performTextInput("Diwali Offer")
        rule.onNodeWithText("Message").performTextInput("Half price today")
        show("Send Broadcast")
        // After sending, the title appears on Home as part of a longer text. Stopping it from the
        // panel removes it.
        rule.onNodeWithText("Send Broadcast").performClick()
        back()
        tab("Home")
        rule.onNodeWithText("Diwali Offer", substring = true).assertExists()

        openFromSettings("Admin Panel")
        rule.onNodeWithText("Stop").performClick()
        back()
        tab("Home")
        rule.onNodeWithText("Diwali Offer", substring = true).assertDoesNotExist()
    }

    @Test fun gatewayConfigReachesCloud() {
        openAdminPanel()
        rule.onNodeWithText("Payment Gateway").performClick()
        rule.onNodeWithText("App Id").performTextInput("app_live_42")
        show("Save Gateway Config")
        rule.onNodeWithText("Save Gateway Config").performClick()
        // Reads FirestoreSyncManager's gateway state right after the click, without waiting.
        assertEquals("app_live_42", FirestoreSyncManager.gatewayConfig.value.appId)
    }

    @Test fun excelExportLockedForFreeUsers() {
        openAdminPanel()
        rule.onNodeWithText("Features").performClick()
        show("Excel CSV Report Import & Export")
        // Clicks the toggle labelled Free in that feature's row. After signing out, Export Excel
        // must show a toast containing "locked".
        rule.onNode(isToggleable() and hasText("Free") and
            hasAnyAncestor(hasAnyChild(hasText("Excel CSV Report Import & Export")))).performClick()
        back()
        openFromSettings("Sign Out")
        tab("Reports")
        show("Export Excel")
        rule.onNodeWithText("Export Excel").performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("locked"))
    }

    @Test fun blockUser() {
        openAdminPanel()
        rule.onNodeWithText("Users").performClick()
        rule.onNodeWithText("Premium Pro Lifetime").assertExists()
        // Blocks the owner's own row. The row then reads "Free Starter • Blocked" and offers
        // Unblock.
        rule.onNode(hasText("Block") and hasAnyAncestor(hasAnyChild(hasText("admin@owner.example")))).performScrollTo().performClick()
        rule.onNodeWithText("Free Starter • Blocked").assertExists()
        rule.onNodeWithText("Unblock").assertExists()
    }
}
