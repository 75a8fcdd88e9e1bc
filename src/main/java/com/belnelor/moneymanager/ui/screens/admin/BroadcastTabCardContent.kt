/*
 * Renders the body of a broadcast status card in Compose: a header row that shows whether a
 * broadcast is live, with a Stop button while it is, and then the latest alert's title and
 * message. The instance is built with an active flag, an Android Context used for toasts, and a
 * Compose State holding the latest broadcast. Invoking it like a function reads that State, so the
 * alert section recomposes when the value changes. Stopping goes through
 * FirestoreSyncManager.stopBroadcast, whose callback shows a toast.
 */
package com.belnelor.moneymanager.ui.screens.admin

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.sync.CloudBroadcastInfo
import com.belnelor.moneymanager.sync.FirestoreSyncManager
import com.belnelor.moneymanager.ui.theme.expenseRed
import com.belnelor.moneymanager.ui.theme.successGreen

// Content of the broadcast status card: live indicator, stop button and the latest alert.
internal class BroadcastTabCardContent(
    private val isActive: Boolean,
    private val context: Context,
    private val latestBroadcast: State<CloudBroadcastInfo?>,
) {
    /**
     * Declared as the invoke operator so a caller can use an instance as if it were a composable
     * function.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            // SpaceBetween keeps the status group at the start and the Stop button at the far end,
            // and the group alone fills the row when no button is shown.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 10dp circular dot that is green when active and otherwise onSurfaceVariant
                    // at 40% alpha.
                    Surface(
                        modifier = Modifier.size(10.dp),
                        shape = CircleShape,
                        color = if (isActive) successGreen else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                        content = {}
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (isActive) "🟢 Broadcast Live & Active" else "⚪ Broadcast Inactive / Stopped",
                        fontWeight = FontWeight.Bold,
                        color = if (isActive) successGreen else MaterialTheme.colorScheme.onSurface
                    )
                }
                // The Stop button exists only while isActive is true. Because isActive is a fixed
                // constructor value, the button disappears only when the caller builds a new
                // instance with false.
                if (isActive) {
                    Button(
                        onClick = {
                            FirestoreSyncManager.stopBroadcast {
                                // Shown inside the completion callback, so the toast appears only
                                // once stopBroadcast invokes that callback.
                                Toast.makeText(context, "🛑 Broadcast stopped for all users!", Toast.LENGTH_SHORT).show()
                            }
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = expenseRed),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        content = { Text("Stop") }
                    )
                }
            }
            // The section needs a non-null broadcast whose title is not blank. A null title makes
            // the comparison null rather than false, so the section is hidden, and a title of "
            // " gives true and is also hidden.
            if (latestBroadcast.value != null && latestBroadcast.value?.title?.isBlank() == false) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Previous / Current Alert: ${latestBroadcast.value?.title}",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // The message line sits under the title in a smaller, muted style.
                Text(
                    text = latestBroadcast.value?.message.toString(),
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
