/*
 * Declares an empty class with no fields, constructors or methods of its own.
 */
package elvirio.flatocrextractor.modules.ocrSteps.instructions.viewModel;

public class InstructionsViewModel {
}
