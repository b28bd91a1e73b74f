package pl.lorveno.kierowca.data.model

/**
 * Only id is non-null; registration and name have no default, so pass them even when null.
 */
data class TruckDto(
    val id: String,
    val registration: String?, // tablice
    val trailerRegistration: String? = null, // tablice naczepy
    val name: String?       // opcjonalna nazwa
)
