/*
 * A no-argument callback that forwards its fixed document type to onUploadDocument.
 */
package pl.lorveno.kierowca.ui

class DocumentUploadClick(
    private val onUploadDocument: (String) -> Unit,
    private val documentType: String,
) : () -> Unit {
    override fun invoke() {
        onUploadDocument(documentType)
    }
}
