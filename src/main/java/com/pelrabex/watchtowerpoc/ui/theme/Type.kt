package com.pelrabex.watchtowerpoc.ui.theme

import androidx.compose.material3.Typography

// The Material 3 default type scale.
val Typography = Typography()
