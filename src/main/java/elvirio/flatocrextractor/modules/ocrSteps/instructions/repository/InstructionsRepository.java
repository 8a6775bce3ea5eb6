/*
 * Declares a class with no fields or methods besides its default constructor.
 */
package elvirio.flatocrextractor.modules.ocrSteps.instructions.repository;

public class InstructionsRepository {

}
