/*
 * Two export choices, SAVE and SHARE, for callers to branch on.
 */
package com.bravinia.clairscan.ui

enum class ExportAction { SAVE, SHARE }
