/*
 * Lays out a dialog body as a column padded by 24dp: an optional title, optional body text, then a
 * right-aligned row of buttons. A null slot is skipped together with the spacer after it. Callers
 * build one instance and call it as a composable.
 */
package com.galtatec.bridgepay.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AgentKeypadDialogContent(
    private val title: (@Composable () -> Unit)?,
    private val text: (@Composable () -> Unit)?,
    private val dismissButton: (@Composable () -> Unit)?,
    private val confirmButton: @Composable () -> Unit
) {

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // When title is null, its 16dp gap is dropped too, so the text starts right at the top
            // padding.
            title?.let {
                ProvideTextStyle(MaterialTheme.typography.headlineSmall, it)
                Spacer(Modifier.height(16.dp))
            }
            text?.let {
                ProvideTextStyle(MaterialTheme.typography.bodyMedium, it)
                Spacer(Modifier.height(24.dp))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Dismiss is placed before confirm, so with End arrangement confirm sits at the
                // far right whether or not a dismiss button is given.
                dismissButton?.invoke()
                confirmButton()
            }
        }
    }
}
