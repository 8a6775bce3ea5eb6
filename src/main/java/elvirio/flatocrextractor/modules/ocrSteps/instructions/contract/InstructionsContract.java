/*
 * Declares a plain class, not an interface, with no declared members.
 */
package elvirio.flatocrextractor.modules.ocrSteps.instructions.contract;

public class InstructionsContract {

}
