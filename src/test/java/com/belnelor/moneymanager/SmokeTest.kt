package com.belnelor.moneymanager

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun appName() {
        val c = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals("Money Manager", c.getString(R.string.app_name))
    }
}
