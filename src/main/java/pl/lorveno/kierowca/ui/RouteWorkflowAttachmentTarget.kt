/*
 * Pairs a route workflow step identifier with a document identifier, Java-serializable.
 */
package pl.lorveno.kierowca.ui

import java.io.Serializable

internal data class RouteWorkflowAttachmentTarget(
    val stepId: String,
    val documentId: String,
) : Serializable
