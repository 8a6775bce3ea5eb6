/*
 * Declares a class without state or behaviour; instances carry only what Object provides.
 */
package elvirio.flatocrextractor.modules.ocrSteps.OcrScanner.repository;

public class OcrScannerRepository {

}
