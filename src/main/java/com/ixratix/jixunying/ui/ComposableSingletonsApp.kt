/*
 * Defines a snackbar renderer that draws a SnackbarData as a translucent capsule, capped at 460 dp
 * wide. The capsule holds the message text and, only when the snackbar has an action label, a
 * tappable label after it.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The Int 50 is a percentage of the shorter side, so a one-line snackbar gets fully rounded ends.
 */
internal val snackbarContent: @Composable (SnackbarData) -> Unit
  = @Composable { data: SnackbarData ->
            Surface(
              modifier = Modifier.widthIn(max = 460.dp),
              shape = RoundedCornerShape(50),  // 胶囊
              color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.92f),
              shadowElevation = 4.dp,
            ) {
                Row(
                  modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                  verticalAlignment = Alignment.CenterVertically,
                  horizontalArrangement = Arrangement.Start,
                ) {
                    // weight(1f, fill = false) lets the message take only the width it needs, but
                    // it can still shrink to make room for the action label. A long message
                    // therefore wraps to three lines and then ends in an ellipsis, instead of
                    // pushing the label out of the row.
                    Text(
                      modifier = Modifier.weight(1f, fill = false),
                      text = data.visuals.message,
                      style = MaterialTheme.typography.bodySmall,
                      color = MaterialTheme.colorScheme.inverseOnSurface,
                      overflow = TextOverflow.Ellipsis,
                      maxLines = 3,
                    )
                    // Skipped when actionLabel is null. Tapping the label calls performAction on
                    // the snackbar data, which resolves that snackbar as having had its action
                    // taken.
                    data.visuals.actionLabel?.let { label ->
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                          text = label,
                          style = MaterialTheme.typography.labelMedium,
                          color = MaterialTheme.colorScheme.inversePrimary,
                          modifier = Modifier.clickable(onClick = data::performAction),
                        )
                    }
                }
            }
        }
