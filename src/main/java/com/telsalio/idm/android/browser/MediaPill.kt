/*
 * Shows a small floating pill that either reports how many downloads are available or shows a
 * short error message, and hides itself when there is neither. Whether it shows, and which mode it
 * uses, both come from count and errorText, and a positive count takes priority over any error
 * text. The pill animates in and out, can be dragged by the user, and calls onClick when tapped.
 */
package com.telsalio.idm.android.browser

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/** Tiny floating indicator: animates in when media is detected, out when it's gone. */
@Composable
fun MediaPill(
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    errorText: String? = null,
) {
    // Blank error text counts as no error. For example, count 0 with errorText " " hides the pill.
    val visible = count > 0 || !errorText.isNullOrBlank()
    // Error mode needs a count of exactly zero. With count 3 and an error message, the count view
    // is shown and the message is ignored.
    val showingError = count == 0 && !errorText.isNullOrBlank()
    // This state is remembered outside AnimatedVisibility. The dragged position therefore survives
    // the pill hiding and reappearing for as long as MediaPill stays in composition.
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    // The lambda receives the pill's full height, and a positive it / 3 starts the slide a third
    // of its height below the final spot. The fade lasts 180 ms, while the scale from 85% and the
    // slide last 220 ms.
    val enter = fadeIn(tween(180)) + scaleIn(tween(220), initialScale = 0.85f) + slideInVertically(tween(220)) { it / 3 }
    // Exit is quicker than entry: a 120 ms fade plus a 160 ms shrink and a slide downward by a
    // third of the height.
    val exit = fadeOut(tween(120)) + scaleOut(tween(160), targetScale = 0.85f) + slideOutVertically(tween(160)) { it / 3 }

    // The caller's modifier places the animated container. The drag offset below moves the pill
    // within that placement.
    AnimatedVisibility(visible = visible, modifier = modifier, enter = enter, exit = exit) {
        // The pill can be dragged around; its gradient comes from the theme colours.
        Row(
            modifier = Modifier
                .offset { IntOffset(dragOffset.x.toInt(), dragOffset.y.toInt()) }
                .pointerInput(Unit) {
                    // Keying on Unit keeps the same gesture detector across recompositions.
                    // Consuming each change stops parent gestures, such as scrolling, from also
                    // reacting to the drag.
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // Each drag delta adds to the total. The offset lambda reads this state
                        // during placement and truncates it to whole pixels.
                        dragOffset += dragAmount
                    }
                }
                .shadow(elevation = 8.dp, shape = RoundedCornerShape(22.dp))
                .clip(RoundedCornerShape(22.dp))
                .background(
                    if (showingError) {
                        // With default bounds, linearGradient runs from the top-left corner to the
                        // bottom-right corner.
                        Brush.linearGradient(
                            listOf(
                                MaterialTheme.colorScheme.errorContainer,
                                MaterialTheme.colorScheme.error,
                            )
                        )
                    } else {
                        // The three colours are spaced evenly along the same diagonal.
                        Brush.linearGradient(
                            listOf(
                                MaterialTheme.colorScheme.secondary,
                                MaterialTheme.colorScheme.primary,
                                MaterialTheme.colorScheme.primaryContainer,
                            ),
                        )
                    },
                )
                .clickable(onClick = onClick)
                .padding(start = 12.dp, end = 14.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            if (showingError) {
                // This badge matches the count chip's shape so that both modes keep the same
                // silhouette.
                Box(Modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.surface).padding(horizontal = 8.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center) { Text("!", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)) }
                Spacer(Modifier.size(6.dp))
                // errorText cannot be null in this branch because showingError requires non-blank
                // text. The message is cut to 28 characters, so a 40-character error shows only
                // its first 28.
                Text(
                    text = errorText?.take(28) ?: "Not downloadable",
                    color = MaterialTheme.colorScheme.onError,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                )
            } else {
                // Count sits in a small surface-tone chip.
                Box(Modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.surface).padding(horizontal = 8.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center) { Text(count.toString(), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)) }
                Spacer(Modifier.size(8.dp))
                // contentDescription is null because the text beside the icon already carries the
                // meaning.
                Icon(Icons.Outlined.Download, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onPrimary,)
                Spacer(Modifier.size(6.dp))
                // Only a count of exactly 1 gets the singular form. For example, 5 gives "5
                // downloads".
                Text(
                    text = if (count == 1) "1 download" else "$count downloads",
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}
