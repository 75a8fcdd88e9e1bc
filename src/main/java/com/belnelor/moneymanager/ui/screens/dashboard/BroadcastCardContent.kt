/*
 * Returns, rather than draws, a composable lambda over ColumnScope, so the caller must invoke it
 * inside a Column or card, and the broadcast and context it captures are fixed when the lambda is
 * created. The lambda draws a header with an icon, the title and a round dismiss control. Below
 * that it draws the message, then an action button only when action_url has non-blank text.
 * Dismissal is passed to BroadcastManager by id. The action opens the URL with the captured
 * context.
 */
package com.belnelor.moneymanager.ui.screens.dashboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.broadcast.BroadcastManager
import com.belnelor.moneymanager.network.BroadcastResponse
import com.belnelor.moneymanager.ui.theme.expenseRed
import com.belnelor.moneymanager.ui.theme.zestGoldPrimary

// Card content for a broadcast: header with dismiss button, message and optional action button.
fun BroadcastCardContent(
    broadcast: BroadcastResponse,
    context: Context
): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(14.dp)) {

        // --- Header Row ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // This inner Row keeps the icon and title together as one left-aligned group, so the
            // outer SpaceBetween arrangement separates only this group and the dismiss circle.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The icon is decorative: it has a null content description, and the title beside
                // it carries the text.
                Icon(
                    imageVector = Icons.Default.Campaign,
                    contentDescription = null,
                    tint = zestGoldPrimary,
                    modifier = Modifier.size(24.dp)
                )
                // An 8dp gap sits between the 24dp icon and the title.
                Spacer(modifier = Modifier.width(8.dp))
                Text(broadcast.title, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            }

            // Because the outer row uses SpaceBetween, this 32dp red circle is pushed to the right
            // edge whatever the title's length.
            Surface(
                shape = CircleShape,
                color = expenseRed,
                modifier = Modifier
                    .size(32.dp)
                    .clickable {
                        // The card does not hide itself here; it only reports the broadcast id to
                        // BroadcastManager.
                        BroadcastManager.dismissBroadcast(broadcast.id)
                    }
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null
                )
            }
        }

        // The 6dp gap separates the header from the message body.
        Spacer(modifier = Modifier.height(6.dp))

        // --- Body ---
        Text(
            broadcast.message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // --- Action Button ---
        if (!broadcast.action_url.isNullOrBlank()) {
            // This spacer sits inside the condition, so a null or blank action_url leaves no empty
            // 10dp gap under the message.
            Spacer(modifier = Modifier.height(10.dp))
            // When clicked, the action_url string is passed unchanged to Uri.parse and opened as
            // an ACTION_VIEW intent through the context captured earlier; a link that no app can
            // open does nothing.
            Button(
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(broadcast.action_url))
                    runCatching { context.startActivity(intent) }
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = zestGoldPrimary)
            ) {
                // The button's inner content is supplied by ActionButtonContent, which receives
                // the whole broadcast.
                ActionButtonContent(broadcast)
            }
        }
    }
}
