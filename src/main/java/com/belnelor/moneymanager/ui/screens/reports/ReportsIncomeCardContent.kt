/*
 * Renders the income part of a period report as a ring chart, with the total income centred inside
 * the ring and one row per income source showing its amount, whole-number percent and progress
 * bar. Sources are sorted once, largest amount first. That single order drives both the arcs and
 * the rows, so each source's arc and row take the same color by index from incomeColors. All
 * report values come from reportDelegate.value, which is read during composition.
 */
package com.belnelor.moneymanager.ui.screens.reports

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.PeriodSummaryReport
import com.belnelor.moneymanager.ui.theme.SuccessGreen

/** Income card content: donut chart of income by source, the total, and one row per source. */
internal class ReportsIncomeCardContent(
    private val reportDelegate: State<PeriodSummaryReport>,
    private val incomeColors: List<Color>,
) {
    /**
     * Every read of reportDelegate.value below is a Compose State read, so the card recomposes
     * whenever the report changes.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Avoid dividing by zero when there is no income in the period
            val total =
                if (reportDelegate.value.totalIncomePaise > 0L) {
                    reportDelegate.value.totalIncomePaise.toFloat()
                } else {
                    1f
                }
            // Map entries become (source, amount) pairs ordered by amount, largest first.
            // sortedByDescending is stable, so equal amounts keep the map's iteration order.
            val sorted =
                reportDelegate.value
                    .incomeBySource
                    .toList()
                    .sortedByDescending { it.second }
            // The Box centres the ring and the total text on the same point, so the text sits in
            // the ring's empty middle.
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(modifier = Modifier.size(170.dp)) {
                    // This is the ring thickness. The arcs are stroked rather than filled, which
                    // leaves the centre free for the total.
                    val sw = 24.dp.toPx()
                    // -90 degrees is the top of the circle and positive sweeps run clockwise, so
                    // the largest source starts at twelve o'clock.
                    var startAngle = -90f
                    // Each arc's sweep is its share of 360 degrees. With amounts 6000 and 4000
                    // against a total of 10000, the sweeps are 216 and 144: the first runs from
                    // -90 to 126 and the second from 126 to 270, closing the ring.
                    sorted.forEachIndexed { index, (_, amount) ->
                        val sweep = amount / total * 360f
                        // Butt caps end each segment flat at its angle, so neighbouring arcs meet
                        // without overlapping. The color index wraps with modulo, so colors repeat
                        // when there are more sources than colors, and incomeColors must not be
                        // empty.
                        drawArc(
                            color = incomeColors[index % incomeColors.size],
                            startAngle = startAngle,
                            sweepAngle = sweep,
                            useCenter = false,
                            style = Stroke(width = sw, cap = StrokeCap.Butt),
                        )
                        // Advancing by the sweep just drawn makes the next arc begin where this
                        // one ended.
                        startAngle += sweep
                    }
                }
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "Total Income",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                    // Shows the real totalIncomePaise, not the fallback divisor used for the
                    // shares.
                    Text(
                        text = FinancialEngine.formatRupees(reportDelegate.value.totalIncomePaise),
                        color = SuccessGreen,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
            )
            // Uses the same sorted order and index as the arcs, so each row's dot, badge and bar
            // match its arc's color.
            sorted.forEachIndexed { index, (source, amount) ->
                val clr = incomeColors[index % incomeColors.size]
                // Clamped to the 0 to 1 range that the progress bar expects.
                val pct = (amount / total).coerceIn(0f, 1f)
                // toInt truncates, so 3333 of 10000 shows 33%, and the row percentages can sum to
                // less than 100.
                val percent = (100 * pct).toInt()
                Column(
                    modifier = Modifier.padding(vertical = 5.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the dot and name all the leftover width, pushing the
                        // amount and the percent badge to the right edge.
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Box(
                                modifier =
                                    Modifier
                                        .size(12.dp)
                                        .clip(CircleShape)
                                        .background(clr),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = source,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Row(
                            modifier = Modifier,
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text(
                                text = FinancialEngine.formatRupees(amount),
                                color = SuccessGreen,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(Modifier.width(8.dp))
                            // The badge background is the source color at low alpha, with the
                            // percent text drawn in the full color.
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = clr.copy(alpha = 0.18f),
                            ) {
                                Text(
                                    text = "$percent%",
                                    color = clr,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(5.dp))
                    // The progress lambda returns this row's clamped share, the same value behind
                    // the percent label.
                    LinearProgressIndicator(
                        progress = { pct },
                        modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                        color = clr,
                        trackColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
                    )
                }
            }
        }
    }
}
