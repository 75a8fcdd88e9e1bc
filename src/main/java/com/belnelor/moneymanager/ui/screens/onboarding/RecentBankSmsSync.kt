/*
 * Runs the bank SMS sync once SMS access is granted, passing fixed arguments.
 */
package com.belnelor.moneymanager.ui.screens.onboarding

import android.content.Context
import com.belnelor.moneymanager.autodetect.SmsSyncHelper

internal suspend fun syncRecentBankSmsOnGrant(context: Context) {
    SmsSyncHelper.syncRecentBankSms(context, 720, true)
}
