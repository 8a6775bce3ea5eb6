/*
 * Lists document kinds. Each one carries a fixed display string in the public documentName field,
 * which callers read directly.
 */
package elvirio.flatocrextractor.enums;

/**
 * Contains official names of identification documents
 */
public enum DocumentType {
    CFE("COMPROBANTE LUZ"),
    TELMEX("TELMEX"),
    DHC("DHC"),
    GAS("GAS"),
    WATERPROOF("COMPROBANTE AGUA"),
    CREDENTIAL("CREDENCIAL DE ELECTOR"),
    UNDEFINED("SIN DEFINIR");

    public final String documentName;

    DocumentType(String documentName){
        this.documentName = documentName;
    }
}
