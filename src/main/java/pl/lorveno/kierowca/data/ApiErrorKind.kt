/*
 * Failure categories ApiErrorMapper assigns from exceptions and HTTP status codes.
 */
package pl.lorveno.kierowca.data

enum class ApiErrorKind {
    Network,
    Auth,
    Forbidden,
    Validation,
    Conflict,
    RateLimited,
    Server,
    Unknown
}
