/*
 * Holds shared string values used to label OCR scan and confirmation results.
 */
package elvirio.flatocrextractor.constants.ocr;

public class ocrConstants {

    public static final String SCAN_RESULT = "result";

    public static final String CONFIRM_RESULT = "pattern";
}
