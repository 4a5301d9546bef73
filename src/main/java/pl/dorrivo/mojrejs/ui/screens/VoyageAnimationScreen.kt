/*
 * Plays a recorded voyage track back as an animation. An Animatable progress runs from 0 to 1 and
 * is mapped to an index in the track, and the map draws the track only up to that index. An event
 * and a photo near the current point are looked up and shown in a card. The isPlaying flag drives
 * one effect that animates or stops the progress, and a second effect pauses on each newly matched
 * event or photo and resumes after 2.5 s unless the user tapped a control meanwhile. The top-bar
 * and stats controls toggle, replay or share, and the stats row shows a distance proportional to
 * progress and the current point's speed.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.model.EventKind
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.model.kind
import pl.dorrivo.mojrejs.ui.map.SailingMap
import kotlin.math.abs

/**
 * When details are missing or the track is empty, only a bare scaffold with a back button is
 * shown. Otherwise the screen keeps its playback state in remembered values that survive
 * recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoyageAnimationScreen(
    details: VoyageDetails?,
    onBack: () -> Unit,
    onSharePoster: (Long) -> Unit,
) {
    // Button handlers need this scope because snapTo is a suspend function and cannot be called
    // directly from an onClick lambda.
    val scope = rememberCoroutineScope()

    // The early return keeps the index math below from running on an empty track, where
    // coerceIn(0, -1) would throw and track[...] would have no element to read.
    if (details == null || details.track.isEmpty()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                    },
                )
            },
        ) { }
        return
    }

    val track = details.track
    val events = details.events
    val photos = details.photos
    
    // Progress runs from 0 to 1. Reading its value during composition makes the whole screen
    // recompose on every animation frame, so everything derived below follows the animation.
    val animatableProgress = remember { Animatable(0f) }
    // Starting as true lets the effect keyed on isPlaying launch playback as soon as the screen
    // appears.
    var isPlaying by remember { mutableStateOf(true) }
    // Counts the user's play, pause and replay taps, so an auto-pause can tell it was overridden.
    var userTaps by remember { mutableIntStateOf(0) }
    
    // Derived state for current position and active events
    val currentProgress = animatableProgress.value
    // Progress scales to an index over the last valid position. With 101 points, progress 0.5
    // gives 0.5 * 100 = 50, and 1.0 gives 100. Because toInt truncates, the last point is reached
    // only at exactly 1.0.
    val currentPointIndex = (currentProgress * (track.size - 1)).toInt().coerceIn(0, track.size - 1)
    val currentPoint = track[currentPointIndex]
    
    // Find active event nearby
    val activeEvent = remember(currentPointIndex) {
        // Recomputed only when the index changes. A coordinate match within 0.0001 degrees on both
        // axes wins first, and an event lacking either coordinate can never match that way.
        // Failing that, the event closest in time is taken, but only if it lies within 60,000 ms
        // of the point's recordedAt.
        events.find { event ->
            event.latitude?.let { abs(it - currentPoint.latitude) < 0.0001 } == true &&
            event.longitude?.let { abs(it - currentPoint.longitude) < 0.0001 } == true
        } ?: events.minByOrNull { abs(it.occurredAt - currentPoint.recordedAt) }
            ?.takeIf { abs(it.occurredAt - currentPoint.recordedAt) < 60_000 } // 1 minute window
    }

    // Find active photo nearby
    val activePhoto = remember(currentPointIndex) {
        // Follows the same two-step rule as events, with takenAt as the photo's timestamp.
        photos.find { photo ->
            photo.latitude?.let { abs(it - currentPoint.latitude) < 0.0001 } == true &&
            photo.longitude?.let { abs(it - currentPoint.longitude) < 0.0001 } == true
        } ?: photos.minByOrNull { abs(it.takenAt - currentPoint.recordedAt) }
            ?.takeIf { abs(it.takenAt - currentPoint.recordedAt) < 60_000 }
    }

    // Keyed on isPlaying, so each toggle cancels the previous run of this block, and an animateTo
    // still in flight is interrupted.
    LaunchedEffect(isPlaying) {
        if (isPlaying) {
            // The value checked here was captured in the composition that launched the effect. At
            // full progress nothing is animated.
            if (currentProgress < 1f) {
                // Duration scales with track length, between 10 and 40 seconds
                val durationMs = (track.size / 8).coerceIn(10, 40) * 1000
                animatableProgress.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = durationMs,
                        easing = LinearEasing
                    )
                ).also { isPlaying = false }
            }
        } else {
            // Stopping leaves the progress at its current value, so the next play continues from
            // there.
            animatableProgress.stop()
        }
    }

    // Pause briefly on each new event or photo
    var lastPausedEventId by remember { mutableStateOf<String?>(null) }
    // An event's id takes precedence over a photo's. Converting either one to a string gives the
    // effect one key type, and a new key cancels a pending resume from the previous one.
    val currentEventId = activeEvent?.id?.toString() ?: activePhoto?.id?.toString()
    // This auto-pause sets isPlaying false, which stops the animation through the effect above.
    // After 2.5 s, setting it true resumes from the current progress, unless the user has played,
    // paused or replayed meanwhile. While paused the index cannot change, so the key stays stable
    // during the delay.
    LaunchedEffect(currentEventId) {
        // A pause happens only for a real match that differs from the last paused one, and only
        // while playing. A screen that is already paused, or one reset by replay, therefore never
        // pauses by itself.
        if (currentEventId != null && currentEventId != lastPausedEventId && isPlaying) {
            lastPausedEventId = currentEventId
            isPlaying = false // Pause
            // Saving the tap count before the delay lets the check after it detect any play, pause
            // or replay tap made during those 2.5 s.
            val taps = userTaps
            // Resume after a few seconds
            delay(2500)
            // If the counts match, no tap happened, and setting isPlaying true restarts the
            // animation effect from the stopped progress.
            if (userTaps == taps) isPlaying = true
        }
    }

    // The main layout puts the controls in the top bar and stacks the map, gradient, progress bar,
    // card and stats in one Box.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Animacja rejsu: ${details.voyage.title}") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = {
                        userTaps++
                        if (currentProgress >= 1f) {
                            // Snapping before setting isPlaying means the recomposition that
                            // restarts the effect already sees progress 0 and so animates. The
                            // Replay button next to it snaps to 0 as well but leaves playback
                            // paused.
                            scope.launch { animatableProgress.snapTo(0f); isPlaying = true }
                        } else { isPlaying = !isPlaying }
                    }) { Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, null) }
                    
                    IconButton(onClick = {
                        userTaps++
                        scope.launch { animatableProgress.snapTo(0f); isPlaying = false }
                    }) { Icon(Icons.Default.Replay, null) }

                    IconButton(
                        onClick = { onSharePoster(details.voyage.id) },
                        modifier = Modifier.padding(end = 8.dp),
                    ) {
                        // Sharing passes only the voyage id to the caller. This is the one icon on
                        // the screen that carries a content description.
                        Icon(Icons.Default.Share, contentDescription = "Udostępnij mapę")
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Map with track up to current animation point
            SailingMap(
                track = track.take(currentPointIndex + 1),
                modifier = Modifier.fillMaxSize()
            )

            // Gradient Overlays for text readability
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.3f),
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.8f)
                            )
                        )
                    )
            )

            // Progress bar (top)
            LinearProgressIndicator(
                progress = { currentProgress },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(4.dp)
                    .align(Alignment.TopCenter),
                color = MaterialTheme.colorScheme.primary,
                trackColor = Color.White.copy(alpha = 0.3f)
            )

            // Event/photo card and stats (bottom)
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The card appears whenever either lookup matched, even when the matched photo
                // shows no content.
                if (activeEvent != null || activePhoto != null) {
                    // animateContentSize smooths the card's height change when its content
                    // switches between photo, event and empty.
                    Card(
                        modifier = Modifier
                            .padding(bottom = 24.dp)
                            .fillMaxWidth()
                            .animateContentSize(),
                        shape = RoundedCornerShape(24.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            // When both a photo and an event match the current point, the photo is
                            // shown and the event is hidden.
                            if (activePhoto != null) {
                                // A blank caption is skipped, so a matched photo without one leaves
                                // the card with only its padding.
                                if (activePhoto.caption.isNotBlank()) {
                                    // The caption is wrapped in literal quotation marks and set in
                                    // italics.
                                    Text(
                                        text = "\"${activePhoto.caption}\"",
                                        style = MaterialTheme.typography.bodySmall,
                                        fontStyle = FontStyle.Italic,
                                        modifier = Modifier.padding(top = 8.dp)
                                    )
                                }
                            } else if (activeEvent != null) {
                                // Event kind icon with its name and time
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The round badge holds one emoji chosen by the event kind.
                                    Box(
                                        modifier = Modifier
                                            .size(48.dp)
                                            .clip(CircleShape)
                                            .background(MaterialTheme.colorScheme.primaryContainer),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = when(activeEvent.kind) {
                                                // Each listed kind has its own symbol, and any other
                                                // kind falls to the pin in the else branch.
                                                EventKind.ANCHOR -> "⚓"
                                                EventKind.STORM -> "🌪️"
                                                EventKind.BREAKDOWN -> "🔧"
                                                EventKind.START -> "🚩"
                                                EventKind.FINISH -> "🏁"
                                                else -> "📍"
                                            },
                                            fontSize = 24.sp
                                        )
                                    }
                                    Spacer(Modifier.width(12.dp))
                                    Column {
                                        // The kind's constant name is turned into a readable word,
                                        // for example ANCHOR → "Anchor". Using Locale.ROOT keeps
                                        // the lowercasing the same on every device locale.
                                        Text(
                                            text = activeEvent.kind.name.lowercase(java.util.Locale.ROOT).replaceFirstChar { it.uppercase() },
                                            style = MaterialTheme.typography.titleMedium,
                                            fontWeight = FontWeight.Bold
                                        )
                                        // The time shown is the event's own occurredAt, not the
                                        // recorded time of the current track point.
                                        Text(
                                            text = Formatters.eventTime(activeEvent.occurredAt),
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Stats row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left Stats: Distance
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The distance scales linearly with progress, not with the points drawn.
                        // For example, totalDistanceM 12,000 at progress 0.25 passes 3,000 to the
                        // formatter.
                        Text(
                            text = Formatters.distance(currentProgress * details.voyage.totalDistanceM),
                            color = Color.White,
                            style = MaterialTheme.typography.headlineLarge,
                            fontWeight = FontWeight.Black
                        )
                        // The label stays fixed while the value above it grows with playback.
                        Text(
                            text = "DYSTANS CAŁKOWITY",
                            color = Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }

                    // Play/Pause Toggle Integrated in Stats
                    // As the top bar's button, a finished playback starts again from the beginning.
                    Surface(
                        onClick = {
                            userTaps++
                            if (currentProgress >= 1f) scope.launch { animatableProgress.snapTo(0f); isPlaying = true }
                            else isPlaying = !isPlaying
                        },
                        shape = RoundedCornerShape(100.dp),
                        color = MaterialTheme.colorScheme.primary
                    ) {
                        // The icon follows isPlaying in the same way as the top-bar button, so
                        // both controls always show the same state.
                        Icon(
                            if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.padding(16.dp)
                        )
                    }

                    // Right Stats: Speed
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.End
                    ) {
                        // Speed comes straight from the current point's speedMps, so it changes in
                        // steps as the index advances rather than between points.
                        Text(
                            text = Formatters.speed(currentPoint.speedMps),
                            color = Color.White,
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold
                        )
                        // The label is fixed text under the speed value.
                        Text(
                            text = "PRĘDKOŚĆ SOG",
                            color = Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}
