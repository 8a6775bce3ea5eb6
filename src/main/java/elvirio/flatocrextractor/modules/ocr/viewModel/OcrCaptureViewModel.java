/*
 * Declares an empty view-model class that has no fields or behavior.
 */
package elvirio.flatocrextractor.modules.ocr.viewModel;

public class OcrCaptureViewModel {
}
