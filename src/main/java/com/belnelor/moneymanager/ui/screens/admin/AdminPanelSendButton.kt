/*
 * Builds the admin panel's send button and its click handler, which checks the form and starts a
 * broadcast through AdminConfigManager. The composable only wires up the click. onSendClick reads
 * each caller-owned MutableState at click time, trims the text fields and passes them on with both
 * update flags, and it reports to the user through toasts.
 */
package com.belnelor.moneymanager.ui.screens.admin

import android.content.Context
import android.widget.Toast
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

@Composable
internal fun LazyItemScope.AdminPanelSendButton(
    context: Context,
    title: MutableState<String>,
    message: MutableState<String>,
    version: MutableState<String>,
    actionUrl: MutableState<String>,
    isUpdate: MutableState<Boolean>,
    isForceUpdate: MutableState<Boolean>
) {
    // Rebuilt only when context changes. The state holders are passed in rather than their values,
    // so a click sends whatever the fields hold at that moment.
    val onClick = remember<() -> Unit>(context) {
        {
            onSendClick(
                context,
                title,
                message,
                version,
                actionUrl,
                isUpdate,
                isForceUpdate
            )
        }
    }
    Button(
        onClick = onClick,
        Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = ZestGoldPrimary,
        ),
        content = {
            Text("Send Broadcast")
        }
    )
}

private fun onSendClick(
    context: Context,
    title: MutableState<String>,
    message: MutableState<String>,
    version: MutableState<String>,
    actionUrl: MutableState<String>,
    isUpdate: MutableState<Boolean>,
    isForceUpdate: MutableState<Boolean>
){
    // Only title and message are required: "  Hi " trims to "Hi" and passes, while "   " trims to
    // empty and goes to the else branch.
    val cleanTitle = title.value.trim()
    val cleanMsg = message.value.trim()
    if (cleanTitle.isNotBlank() && cleanMsg.isNotBlank()) {
        // Version and action URL are trimmed but not checked, so they may be sent empty. No
        // failure callback is passed, so this code shows no toast if the send fails.
        AdminConfigManager.sendBroadcastNotification(
            title = cleanTitle,
            message = cleanMsg,
            version = version.value.trim(),
            actionUrl = actionUrl.value.trim(),
            isUpdate = isUpdate.value,
            isForceUpdate = isForceUpdate.value,
            onSuccess = {
                Toast.makeText(
                    context,
                    "✅ Cloud Broadcast sent successfully to all users!",
                    Toast.LENGTH_LONG
                ).show()
            }
        )
        // Shown right after sendBroadcastNotification returns, whatever the outcome. The success
        // toast appears only if onSuccess is called.
        Toast.makeText(context, "Broadcasting notice to all devices...", Toast.LENGTH_SHORT)
            .show()
    } else {
        Toast.makeText(context, "Please enter title and message", Toast.LENGTH_SHORT)
            .show()
    }

}
