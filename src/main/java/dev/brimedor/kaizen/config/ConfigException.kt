package dev.brimedor.kaizen.config

/** Carries one or more config validation errors; the message lists them one per line. */
class ConfigException(val errors: List<ConfigError>) : Exception(errors.joinToString("\n"))
