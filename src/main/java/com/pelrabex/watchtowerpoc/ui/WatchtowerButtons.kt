package com.pelrabex.watchtowerpoc.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Outlined full-width button, used for list choices and secondary actions. */
@Composable
fun BorderedMenuButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Full width keeps stacked choices aligned, and enabled = false greys the button so clicks do
    // nothing.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Text(label)
    }
}

/** Filled full-width button for the main action of a step. */
@Composable
fun WizardPrimaryButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Text(label)
    }
}

/** Large filled button for the dashboard's main action. */
@Composable
fun DashboardHeroButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // The fixed 64dp height and titleMedium text set this apart from the other full-width buttons.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().height(64.dp), enabled = enabled) {
        Text(label, style = MaterialTheme.typography.titleMedium)
    }
}
