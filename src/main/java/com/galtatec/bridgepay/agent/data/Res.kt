package com.galtatec.bridgepay.agent.data

/** Result wrapper: either data or an error message with an optional code. */
sealed class Res<out T> {
  /**
   * Success carries the payload; T is the wrapped data type.
   */
  data class Ok<T>(val data: T) : Res<T>()
  /**
   * Failure is Res<Nothing>, so it fits any Res<T>; code may be null.
   */
  data class Err(val message: String, val code: String? = null) : Res<Nothing>()
}
