/*
 * Declares a class with no fields or methods beyond the default constructor.
 */
package elvirio.flatocrextractor.modules.ocr.repository;

public class OcrCaptureRepository {

}
