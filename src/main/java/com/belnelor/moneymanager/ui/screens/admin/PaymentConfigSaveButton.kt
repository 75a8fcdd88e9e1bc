/*
 * Renders a full-width gold button that, when clicked, passes the current values of seven
 * caller-owned state holders to AdminConfigManager.updatePaymentConfig and then shows a short
 * toast. Other fields can edit those holders, and this button only reads them at click time.
 */
package com.belnelor.moneymanager.ui.screens.admin

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary

internal class PaymentConfigSaveButton(private val context: Context, private val appId: MutableState<String>, private val secretKey: MutableState<String>, private val upiVpa: MutableState<String>, private val isProd: MutableState<Boolean>, private val autoActivate: MutableState<Boolean>, private val paymentFormUrl: MutableState<String>, private val webhookUrl: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
        Button(
            onClick = remember(context) {
                {
                    AdminConfigManager.updatePaymentConfig(
                        appId = appId.value,
                        secretKey = secretKey.value,
                        upiVpa = upiVpa.value,
                        isProduction = isProd.value,
                        autoActivate = autoActivate.value,
                        paymentFormUrl = paymentFormUrl.value,
                        webhookUrl = webhookUrl.value
                    )
                    // The toast runs only after the update call returns; if that call throws, the
                    // toast is never shown.
                    android.widget.Toast.makeText(context, "Payment gateway configuration saved successfully!", android.widget.Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ZestGoldPrimary),
            shape = RoundedCornerShape(12.dp)
        )
        {
            Text("Save Gateway Config")
        }
    }
}
