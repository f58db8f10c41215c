package dev.brimedor.kaizen.core.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The config language of one uploaded file, derived from its relative path.
 */
@Serializable
enum class Lang {
  /**
   * The serial names, not the constant names, are what the JSON carries, so renaming a constant
   * keeps the wire form.
   */
  @SerialName("yaml") YAML,
  @SerialName("json") JSON,
  @SerialName("properties") PROPERTIES,
  @SerialName("toml") TOML,
  @SerialName("conf") CONF,
  @SerialName("text") TEXT,
  ;

  companion object {
    /** Derive the language from [path]'s extension. */
    fun forPath(path: String): Lang =
        when (ProtocolPaths.extensionOf(path)) {
          "yaml", "yml" -> YAML
          "json" -> JSON
          "properties" -> PROPERTIES
          "toml" -> TOML
          "conf" -> CONF
          else -> TEXT
        }
  }
}
