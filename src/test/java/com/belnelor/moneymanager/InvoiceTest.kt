/*
 * Drives the invoice screen through Robolectric and the Compose test rule. Each test reaches the
 * screen from Settings and then does one of three things: creates an invoice through the form,
 * shares and deletes a saved invoice, or checks that a locked entitlement keeps the screen closed.
 * The share test saves its invoice straight through the activity's MainViewModel, so only the list
 * and its buttons are exercised. The PdfWriter shadow, registered in @Config, replaces
 * PdfDocument's native calls so the shared file can be written and read back on the JVM.
 */
package com.belnelor.moneymanager

import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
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
import androidx.lifecycle.ViewModelProvider
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.data.local.entity.InvoiceEntity
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InvoiceTest.PdfWriter::class])
class InvoiceTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Before fun seeded() = awaitSeed()
    /**
     * A getter, so each access runs after the rule has started the activity. The provider returns
     * the activity-scoped ViewModel that the screens use, so data saved here shows up in the UI.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    private fun openInvoices() {
        rule.onAllNodesWithText("Settings").onFirst().performClick()
        // The Settings list is scrolled until the entry is composed, because performClick fails on
        // a node that is not in the tree.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Invoice Generator"))
        rule.onNodeWithText("Invoice Generator").performClick()
        rule.waitForIdle()
    }

    /**
     * Polls for up to 5000 ms until at least one node shows exactly this text. If the text never
     * appears, waitUntil throws a timeout and the test fails.
     */
    private fun waitText(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Inserts an invoice of 80000 paise (₹800.00) without using the form, with the number reused
     * as the id.
     */
    private fun saved(number: String) = vm.saveInvoice(
        InvoiceEntity(id = number, invoiceNumber = number, customerName = "Asha Traders", itemsJson = "[]", subtotalPaise = 80000, totalAmountPaise = 80000)
    )

    @Test fun createInvoiceWithTwoItems() {
        openInvoices()
        rule.onNodeWithContentDescription("New Invoice").performClick()
        rule.onNodeWithText("Customer Name").performTextInput("Asha Traders")
        rule.onNodeWithText("Description").performTextInput("Chairs")
        // Replacement clears whatever the field already holds before typing, whereas text input
        // would append to it.
        rule.onNodeWithText("Qty").performTextReplacement("2")
        rule.onNodeWithText("Price").performTextInput("150")
        rule.onNodeWithText("Add Item").performScrollTo().performClick()
        // After Add Item there are two item rows, so index 1 picks the new row's fields. Its
        // quantity field is left as the screen set it.
        rule.onAllNodesWithText("Description")[1].performScrollTo().performTextInput("Table")
        rule.onAllNodesWithText("Price")[1].performScrollTo().performTextInput("500")
        rule.onNodeWithText("Save").performClick()
        // 2 × 150 for the first row plus 500 for the second gives 800, shown with two decimals
        // once the saved list appears.
        waitText("Total: ₹800.00")
        // No invoice number is typed into the form, so this checks the number the app assigned on
        // its own.
        rule.onNodeWithText("INV-1").assertExists()
        rule.onNodeWithText("Asha Traders").assertExists()
    }

    @Test fun sharePdfThenDelete() {
        saved("INV-7")
        openInvoices()
        waitText("INV-7")
        rule.onNodeWithText("Share PDF").performClick()
        // Share PDF writes the file under cacheDir/invoices, named after the invoice number. The
        // header check passes only because the shadow below writes those bytes.
        assertTrue(File(rule.activity.cacheDir, "invoices/INV-7.pdf").readText().startsWith("%PDF"))
        // Takes the next intent recorded by the activity's shadow. Sharing must wrap the send
        // intent in a chooser.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        // The stream is a content URI under the app's file provider authority, ending in the same
        // invoices path as the cached file.
        assertEquals("content://com.belnelor.moneymanager.fileprovider/invoices/INV-7.pdf", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        rule.onNodeWithText("Delete").performClick()
        // The first Delete is the list entry's button. It opens a confirmation whose own Delete
        // button is the second node.
        rule.onAllNodesWithText("Delete")[1].performClick()
        // Removal happens asynchronously, so the test polls until no node shows the invoice
        // number.
        rule.waitUntil(5000) { rule.onAllNodesWithText("INV-7").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun lockedForFreeUsers() {
        // With forFree = true the feature is switched off for non-premium users, as ServicesTest
        // checks through isFeatureAllowed.
        AdminConfigManager.toggleFeatureEntitlement("invoice_gen", forFree = true)
        openInvoices()
        // Opening the locked screen must toast a message containing "locked", and the screen's New
        // Invoice button must never be composed.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("locked"))
        rule.onNodeWithContentDescription("New Invoice").assertDoesNotExist()
    }

    /** Robolectric has no native PDF writer: PdfDocument's native side, writing an empty one-page PDF. */
    @Implements(PdfDocument::class)
    class PdfWriter {
        /**
         * Returns a non-zero document handle. The finish-page and close calls receive it and
         * ignore it.
         */
        @Implementation protected fun nativeCreateDocument() = 1L
        @Implementation protected fun nativeFinishPage(document: Long) {}
        @Implementation protected fun nativeClose(document: Long) {}
        /**
         * Writes only a minimal header and end marker, whatever the pages held. The chunk buffer
         * is never used.
         */
        @Implementation protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n%%EOF\n".toByteArray())

        companion object {
            // Shadowed as a static method through the companion and @JvmStatic, unlike the
            // instance methods above. The page size and content-box arguments are ignored.
            @JvmStatic @Implementation protected fun nativeStartPage(document: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int) = 1L
        }
    }
}
