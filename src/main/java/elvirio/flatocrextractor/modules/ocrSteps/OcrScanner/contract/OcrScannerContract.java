/*
 * Declares a plain class, not an interface, holding no fields or methods.
 */
package elvirio.flatocrextractor.modules.ocrSteps.OcrScanner.contract;

public class OcrScannerContract {

}
