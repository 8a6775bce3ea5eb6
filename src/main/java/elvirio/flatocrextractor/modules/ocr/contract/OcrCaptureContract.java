/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package elvirio.flatocrextractor.modules.ocr.contract;

public interface OcrCaptureContract {

}
