/*
 * IOException tagged with an UpdateError reason whose name is the message.
 */
package com.bravinia.clairscan.update

import java.io.IOException

class UpdateException(val reason: UpdateError, cause: Throwable? = null) : IOException(reason.name, cause)
