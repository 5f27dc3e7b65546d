/*
 * Deletes every entry directly inside dir, silently ignoring any failure.
 */
package com.galtatec.bridgepay.agent

import java.io.File

internal fun sweepCameraTemps(dir: File) {
    // A missing or unreadable dir gives null, so nothing is deleted.
    try { dir.listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
}
