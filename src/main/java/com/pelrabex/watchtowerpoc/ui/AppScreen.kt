/*
 * Defines four fixed enum constants whose ordinals follow declaration order, Permissions being
 * zero.
 */
package com.pelrabex.watchtowerpoc.ui

enum class AppScreen { Permissions, Home, NewPoi, DebugLog }
