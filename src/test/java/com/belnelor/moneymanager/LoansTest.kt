/*
 * Exercises the loan tracker screen, reached from Settings, through Compose test actions on a
 * Robolectric-hosted MainActivity. The tests cover the locked entry, adding a loan and repaying it
 * in two steps until it settles, filtering by direction with the chips, dialing, deleting, and
 * filling the add dialog from a picked contact. Some loans are created straight through
 * MainViewModel so the list starts populated. The contact test registers the provider class at the
 * bottom under the contacts authority before it opens the screen.
 */
package com.belnelor.moneymanager

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.data.local.entity.LoanType
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoansTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Before fun seeded() = awaitSeed()
    /**
     * The same activity-scoped ViewModel the screen reads, fetched after launch on each access.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    private fun openLoans() {
        rule.onAllNodesWithText("Settings").onFirst().performClick()
        // The Settings list is scrolled to the tracker's entry so that entry is composed before
        // the click.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Loan & Karj Tracker"))
        rule.onNodeWithText("Loan & Karj Tracker").performClick()
        rule.waitForIdle()
    }

    private fun waitText(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Counts every node showing exactly this text, for amounts that appear in several summary
     * cells at once.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** The dialog's fields have no labels: the n-th editable field on screen. */
    private fun field(n: Int) = rule.onAllNodes(hasSetTextAction())[n]

    @Test fun lockedEntryToastsAndStays() {
        AdminConfigManager.toggleFeatureEntitlement("loan_tracker", forFree = true)
        openLoans()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("locked"))
        // The All filter chip belongs to the tracker screen, so its absence shows the screen never
        // opened after the locked toast.
        rule.onNodeWithText("All (सभी)").assertDoesNotExist()
    }

    @Test fun addRepayAndSettleALoan() {
        openLoans()
        rule.onNodeWithContentDescription("Add").performClick()
        // The dialog fields are filled in screen order: name, then phone, then amount in rupees.
        field(0).performTextInput("Ramesh")
        field(1).performTextInput("9876500000")
        field(2).performTextInput("1000")
        // This is the dialog's Add text button, not the floating button found by content
        // description above.
        rule.onNodeWithText("Add").performClick()
        // The new card reads "Given to" followed by the name, so the loan was saved as lent.
        waitText("Given to Ramesh")
        assertEquals(3, count("₹1,000.00")) // given, net, remaining

        // A repayment of 400 against 1000 leaves 600, which the summary and remaining cells then
        // show.
        rule.onNodeWithText("Repay").performClick()
        field(0).performTextInput("400")
        rule.onNodeWithText("Save").performClick()
        waitText("Repaid: ₹400.00")
        assertEquals(3, count("₹600.00")) // given, net, remaining

        // Repaying the remaining 600 brings the balance to zero. The loan is then marked SETTLED
        // and loses its Repay button.
        rule.onNodeWithText("Repay").performClick()
        field(0).performTextInput("600")
        rule.onNodeWithText("Save").performClick()
        waitText("SETTLED")
        rule.onNodeWithText("Repay").assertDoesNotExist()
        assertEquals(4, count("₹0.00")) // given, borrowed and net count active loans only; remaining
    }

    @Test fun filterChipsCallAndDelete() {
        // Amounts are in paise: 50000 is ₹500 lent with a phone number, and 20000 below is ₹200
        // borrowed without one.
        vm.createLoan("Asha", "9000011111", LoanType.LENT, 50000)
        Thread.sleep(5) // loan ids are made from the real clock, which SystemClock.sleep does not advance here
        vm.createLoan("Vikram", null, LoanType.BORROWED, 20000)
        openLoans()
        waitText("Borrowed from Vikram")
        // Each direction chip hides loans of the other direction.
        rule.onNodeWithText("Borrowed (देना है)").performClick()
        rule.onNodeWithText("Given to Asha").assertDoesNotExist()
        rule.onNodeWithText("Given (लेना है)").performClick()
        rule.onNodeWithText("Borrowed from Vikram").assertDoesNotExist()

        // Only the lent loan has a phone number, so the single Call button dials it. The intent is
        // ACTION_DIAL with a tel: URI, which opens the dialer without placing the call.
        rule.onNodeWithText("📞 Call").performClick()
        val dial = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9000011111", dial.dataString)

        // The floating button sits over the card's delete icon on this small screen: drag it away.
        rule.onNodeWithContentDescription("Add").performTouchInput { swipeUp(centerY, centerY - 250f) }
        // The card's delete icon opens a confirmation whose Delete button removes the loan.
        rule.onNodeWithText("🗑️").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5000) { count("Given to Asha") == 0 }
        // The remaining borrowed loan is still active, so the Settled chip must not list it.
        rule.onNodeWithText("Settled (चुकता)").performClick()
        rule.onNodeWithText("Borrowed from Vikram").assertDoesNotExist()
    }

    @Test fun pickedContactFillsNameAndPhone() {
        // Registers the provider class below for the contacts authority, so the query the screen
        // makes after the pick reaches it.
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        // Grants contact reading to the application so the screen's permission check passes before
        // it queries.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        openLoans()
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("Pick from contacts").performClick()
        // The pick is launched for a result, and the test answers it itself with a data row URI
        // and RESULT_OK.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        // The name and number come from the provider's single row and fill the dialog.
        waitText("Sunita Rao")
        rule.onNodeWithText("98450 12345").assertExists()
    }

    /** The contacts provider, with the one phone row the picker hands back. */
    class FakeContacts : ContentProvider() {
        /**
         * The provider needs no setup, so creation simply reports success.
         */
        override fun onCreate() = true
        /**
         * Ignores the URI, projection, selection and sort order, and always answers with one row
         * holding a display name and a phone number.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { addRow(arrayOf("Sunita Rao", "98450 12345")) }
        /**
         * Type lookups and writes do nothing here: they return null or zero rows changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}
