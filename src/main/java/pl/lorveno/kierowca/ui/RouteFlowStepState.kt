package pl.lorveno.kierowca.ui

/**
 * Reordering entries changes their ordinal() and compareTo() results.
 */
enum class RouteFlowStepState {
    Todo,
    ServerSaved,
    InProgress,
    Syncing,
    Confirmed,
    NeedsAttention
}
