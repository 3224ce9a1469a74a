package com.bravinia.clairscan

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryStartTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun launcherOpensTheLibrary() {
        app.onNodeWithText("Documents").assertExists()
        app.onNodeWithText("No documents yet").assertExists()
        app.onNodeWithText("Stored only on this device").assertExists()
    }
}
