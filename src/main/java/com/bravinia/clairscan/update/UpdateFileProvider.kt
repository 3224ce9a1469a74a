/*
 * FileProvider subclass with no added behaviour, under its own class name.
 */
package com.bravinia.clairscan.update

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
