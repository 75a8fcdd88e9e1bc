/*
 * Renders the auto-detection settings card: a title row with a toggle, a tinted status strip, a
 * short explanatory note and a button that opens the setup guide. Both MutableState parameters
 * belong to the caller and are only written from here. Enabling goes through AutoDetectionManager,
 * which must report full readiness first; otherwise the card raises the setup-guide flag instead
 * of turning detection on. Readiness is read directly during composition, so the strip's colour
 * follows it only when the card recomposes.
 */
package com.belnelor.moneymanager.ui.screens.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary

@Composable
fun ColumnScope.AutoDetectCardContent(
    context: android.content.Context,
    isAutoDetectOn: androidx.compose.runtime.MutableState<Boolean>,
    showAutoDetectSetupGuideDialog: androidx.compose.runtime.MutableState<Boolean>,
    t: (String) -> String
) {
    Column(Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Notifications, null, tint = ZestGoldPrimary)
                Spacer(Modifier.width(8.dp))
                Text(
                    t("auto_detection"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // The switch is controlled: it shows isAutoDetectOn and only changes when the callback
            // below writes that state.
            Switch(
                checked = isAutoDetectOn.value,
                onCheckedChange = { checked ->
                    if (checked) {
                        // Turn on only once setup is complete, otherwise show the setup guide
                        if (com.belnelor.moneymanager.autodetect.AutoDetectionManager.isAutoDetectionFullyReady(context)) {
                            // The manager is told first, so the stored setting is active before
                            // the switch shows it as on.
                            com.belnelor.moneymanager.autodetect.AutoDetectionManager.setDetectionActive(context, true)
                            isAutoDetectOn.value = true
                            Toast.makeText(context, "Auto transaction detection active", Toast.LENGTH_SHORT).show()
                        } else {
                            // Writing false keeps the switch visibly off even though the user
                            // tapped it on; the guide dialog opens in its place.
                            isAutoDetectOn.value = false
                            showAutoDetectSetupGuideDialog.value = true
                        }
                    } else {
                        // Turning detection off skips the readiness check, so it works whatever
                        // state setup is in.
                        com.belnelor.moneymanager.autodetect.AutoDetectionManager.setDetectionActive(context, false)
                        isAutoDetectOn.value = false
                        Toast.makeText(context, "Auto detection disabled", Toast.LENGTH_SHORT).show()
                    }
                },
                colors = SwitchDefaults.colors(checkedThumbColor = ZestGoldPrimary)
            )
        }
        
        Spacer(Modifier.height(6.dp))
        // The strip is green when setup is fully ready and orange otherwise, both at 15% alpha. It
        // calls the same readiness check as the switch, once per composition.
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = if (com.belnelor.moneymanager.autodetect.AutoDetectionManager.isAutoDetectionFullyReady(context)) com.belnelor.moneymanager.ui.theme.SuccessGreen.copy(0.15f) else com.belnelor.moneymanager.ui.theme.WarningOrange.copy(0.15f)
        ) {
            AutoDetectSurfaceContent(context)
        }

        Spacer(Modifier.height(8.dp))
        Text(
            "Parses ONLY genuine banking SMS and official UPI apps. WhatsApp, chat, and casual messages are strictly ignored. Transactions are added to your ledger ONLY after your confirmation.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(12.dp))
        // This button only raises the guide flag, with no readiness check, so the guide can also
        // be opened while detection is already on.
        Button(
            onClick = { showAutoDetectSetupGuideDialog.value = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ZestGoldPrimary)
        ) {
            SetupGuideButtonLabel()
        }
    }
}

// Status strip: ready, or which of the three setup steps are still missing.
@Composable
private fun AutoDetectSurfaceContent(context: android.content.Context) {
    val manager = com.belnelor.moneymanager.autodetect.AutoDetectionManager
    Text(
        if (manager.isAutoDetectionFullyReady(context)) "✅ Setup complete: SMS, notification access and battery are ready"
        else "⚠️ Setup incomplete — SMS: ${if (manager.isSmsPermissionGranted(context)) "✓" else "✗"}, " +
            "Notification access: ${if (manager.isNotificationListenerGranted(context)) "✓" else "✗"}, " +
            "Battery: ${if (manager.isBatteryOptimizationIgnored(context)) "✓" else "✗"}",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodySmall
    )
}

// Label of the setup-guide button.
@Composable
private fun SetupGuideButtonLabel() {
    Text("Open Setup Guide", color = androidx.compose.ui.graphics.Color.Black)
}
