package pl.lorveno.kierowca.sync

import java.net.URI

internal fun websocketOrigin(url: String): String {
  val normalized = url
    .replaceFirst("wss://", "https://")
    .replaceFirst("ws://", "http://")
  val uri = URI(normalized)
  val defaultPort =
    when (uri.scheme) {
      "https" -> uri.port == 443
      "http" -> uri.port == 80
      else -> false
    }
  val portPart = if (uri.port > 0 && !defaultPort) ":${uri.port}" else ""
  return "${uri.scheme}://${uri.host}$portPart"
}
