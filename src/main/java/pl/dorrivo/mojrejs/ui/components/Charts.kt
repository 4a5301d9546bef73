/*
 * Draws two fixed-height Compose charts, a two-series line chart and a single-series bar chart.
 * Each is a row with a column of y-axis labels on the left and a Canvas that fills the remaining
 * width. Each chart derives one y-axis maximum from its data, with headroom and a floor, and uses
 * that same value for both the label text and the pixel scaling, so labels and geometry agree.
 * Values above that maximum are clamped to the top of the plot, and negative values to the bottom.
 */
package pl.dorrivo.mojrejs.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun DualLineChart(
    primary: List<Float?>,
    secondary: List<Float?>,
    modifier: Modifier = Modifier,
    primaryColor: Color = MaterialTheme.colorScheme.primary,
    secondaryColor: Color = MaterialTheme.colorScheme.tertiary
) {
    val gridColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f)
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant

    // Both series are merged so they share one scale. If every entry is null or both lists are
    // empty, the maximum falls back to 1f.
    val maxValue = (primary + secondary).filterNotNull().maxOrNull() ?: 1f
    // Adds 10% headroom with a floor of 10: a maximum of 50 gives 55, while a maximum of 3 gives
    // 10.
    val yLabelMax = max(10f, maxValue * 1.1f)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(end = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.End
        ) {
            repeat(5) { i ->
                val value = (yLabelMax * (4 - i) / 4f).roundToInt()
                Text(
                    text = value.toString(),
                    color = labelColor,
                    fontSize = 9.sp,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(modifier = Modifier.matchParentSize()) {
                val plotLeft = 0f
                val plotTop = 10f
                // The right edge is the full width, and the bottom edge is 12px above the canvas
                // bottom.
                val plotRight = size.width
                val plotBottom = size.height - 12f

                // Five evenly spaced lines at i/4 of the plot height match the five labels.
                repeat(5) { i ->
                    val y = plotTop + (plotBottom - plotTop) * i / 4f
                    drawLine(
                        color = gridColor,
                        start = Offset(plotLeft, y),
                        end = Offset(plotRight, y),
                        strokeWidth = 1f
                    )
                }

                // Null values are skipped; the line joins the surrounding points.
                fun drawSeries(values: List<Float?>, color: Color) {
                    val path = Path()
                    var started = false
                    values.forEachIndexed { index, value ->
                        if (value != null) {
                            // x comes from the index among all entries, nulls included, so a gap
                            // keeps later points in place. A single entry sits at the left edge,
                            // which avoids dividing by size - 1 = 0.
                            val x = if (values.size <= 1) {
                                plotLeft
                            } else {
                                plotLeft + (plotRight - plotLeft) * index / (values.size - 1f)
                            }
                            // The value is scaled as a fraction of yLabelMax and inverted, because
                            // canvas y grows downward. For example, 27.5 against a top of 55 lands
                            // halfway between plotBottom and plotTop.
                            val y = plotBottom - (value / yLabelMax).coerceIn(0f, 1f) * (plotBottom - plotTop)
                            // The first non-null point starts the path and each later one extends
                            // it.
                            if (!started) {
                                path.moveTo(x, y)
                                started = true
                            } else {
                                path.lineTo(x, y)
                            }
                        }
                    }
                    // A series with no non-null values draws nothing.
                    if (started) {
                        drawPath(
                            path = path,
                            color = color,
                            style = Stroke(width = 5f, cap = StrokeCap.Round)
                        )
                    }
                }

                drawSeries(primary, primaryColor)
                // The secondary series is drawn after the primary, so it appears on top where they
                // overlap.
                drawSeries(secondary, secondaryColor)
            }
        }
    }
}

@Composable
fun BarChart(
    values: List<Float>,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary
) {
    val gridColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f)
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant

    val maxValue = values.maxOrNull() ?: 1f
    // Adds 20% headroom with a floor of 2: a maximum of 5 gives 6, and an empty list gives 1.2,
    // raised to 2.
    val yMax = max(2f, maxValue * 1.2f)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(160.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(end = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.End
        ) {
            repeat(4) { i ->
                val value = yMax * (3 - i) / 3f
                Text(
                    text = String.format(Locale.US, "%.1f", value),
                    color = labelColor,
                    fontSize = 9.sp,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        Canvas(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        ) {
            // Returning here keeps the barWidth division below from dividing by zero.
            if (values.isEmpty()) return@Canvas
            val gap = 5f
            // The width holds one gap per bar plus one extra gap. With a width of 300 and 4 bars,
            // each bar is (300 - 25) / 4 = 68.75.
            val barWidth = (size.width - (gap * (values.size + 1))) / values.size
            drawLine(
                color = gridColor,
                start = Offset(0f, size.height - 1f),
                end = Offset(size.width, size.height - 1f),
                strokeWidth = 1f
            )
            values.forEachIndexed { index, value ->
                val left = gap + index * (barWidth + gap)
                // Heights scale to the canvas height minus 12px, so a bar at yMax stops 12px below
                // the top. Bars grow upward from the bottom edge.
                val height = ((value / yMax).coerceIn(0f, 1f)) * (size.height - 12f)
                drawRect(
                    color = color.copy(alpha = 0.78f),
                    topLeft = Offset(left, size.height - height),
                    size = Size(barWidth, height)
                )
            }
        }
    }
}
