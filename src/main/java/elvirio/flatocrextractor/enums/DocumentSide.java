package elvirio.flatocrextractor.enums;

/**
 * Lado del documento
 */
public enum DocumentSide {
    /**
     * Side of the identity document being scanned.
     */
    FRONT,
    REAR;
}
