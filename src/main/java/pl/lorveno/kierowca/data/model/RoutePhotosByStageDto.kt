/*
 * Splits route photos into loading, unloading and other lists, each empty by default.
 */
package pl.lorveno.kierowca.data.model

data class RoutePhotosByStageDto(
    val loading: List<RoutePhotoDto> = emptyList(),
    val unloading: List<RoutePhotoDto> = emptyList(),
    val other: List<RoutePhotoDto> = emptyList(),
)
