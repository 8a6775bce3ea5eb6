/*
 * Lists data fields an extraction can produce. Extractors use name() as the map key, as
 * CfeVoucherExtractor does for ADDRESS.
 */
package elvirio.flatocrextractor.enums;

public enum Field {
    DOCUMENT_TYPE,
    NAME,
    LASTNAME,
    SURNAME,
    ADDRESS,
    CURP,
    STATE,
    LOCATION,
    MUNICIPALITY,
    ELECTOR_KEY,
    REGISTRY_YEAR,
    EMISION,
    VALIDITY,
    SECTION,
    BIRTH_DATE,
    SEX,
    FEDERATIVE_BIRTH_ENTITY,
    OCR,
    // Represents the credential image path
    CREDENTIAL_IMAGE_PATH;
}
