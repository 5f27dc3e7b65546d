/*
 * Holds an integer res plus title and sub strings as one value, with equality across all three.
 */
package com.galtatec.bridgepay.agent.ui

internal data class Panel(val res: Int, val title: String, val sub: String)
