/*
 * Renders one settings step as a column: a header row with a title and a status badge, an
 * explanatory line, and a button that opens the battery settings. The composable only reads
 * battOptimized and never writes it. The button calls
 * AutoDetectionManager.requestIgnoreBatteryOptimization and ignores any result, so the badge
 * changes only when the caller updates that state.
 */
package com.belnelor.moneymanager.ui.screens.settings

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnelor.moneymanager.autodetect.AutoDetectionManager

/**
 * Step 3: asks to exempt the app from battery optimization so it isn't stopped in the background.
 */
@Composable
internal fun BatteryOptimizationStep(
    context: Context,
    battOptimized: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // SpaceBetween on a full-width row puts the title at the start and the badge at the end,
        // and CenterVertically lines up their different font sizes.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Step 3: Background Protection", fontWeight = FontWeight.Bold, fontSize = 13.sp)
            // The colour and the label inside both depend on the same battOptimized.value, so they
            // always agree: true gives a green tint with "Unrestricted", and false gives an orange
            // tint with "Action Required". Each colour is used at 20% alpha.
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = if (battOptimized.value) com.belnelor.moneymanager.ui.theme.successGreen.copy(alpha = 0.2f) else com.belnelor.moneymanager.ui.theme.warningOrange.copy(alpha = 0.2f)
            ) {
                Text(
                    text = if (battOptimized.value) "Unrestricted ✅" else "Action Required ⚠️",
                    fontWeight = FontWeight.Bold,
                    fontSize = 9.sp,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        // The Hindi instruction tells the user to choose Unrestricted so the phone does not close
        // the app in the background. It uses onSurfaceVariant at 11sp, which sets it apart from
        // the bold header.
        Text(
            text = "मोबाइल बैकग्राउंड में ऐप को बंद न करे, इसलिए Battery Optimization में Unrestricted चुनें।",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Only the passed context reaches the manager, and nothing here reads back whether the
        // exemption was granted.
        OutlinedButton(
            onClick = { AutoDetectionManager.requestIgnoreBatteryOptimization(context) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(6.dp)
        ) {
            Text("Open Battery Settings", fontSize = 12.sp)
        }
    }
}
