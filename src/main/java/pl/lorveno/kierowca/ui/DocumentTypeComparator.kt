/*
 * Orders leave documents by comparing their documentType values in natural order, so documents of
 * equal type compare as zero.
 */
package pl.lorveno.kierowca.ui

import java.util.Comparator

import pl.lorveno.kierowca.data.model.DriverLeaveDocumentDto

internal class DocumentTypeComparator : Comparator<DriverLeaveDocumentDto> {
    override fun compare(
        left: DriverLeaveDocumentDto,
        right: DriverLeaveDocumentDto,
    ): Int = compareValues(left.documentType, right.documentType)
}
