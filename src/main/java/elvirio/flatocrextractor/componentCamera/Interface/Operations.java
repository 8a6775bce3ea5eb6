/*
 * Defines creating a photo file and deleting a given file.
 */
package elvirio.flatocrextractor.componentCamera.Interface;

import java.io.File;
import java.io.IOException;

public interface Operations {
    File createImageFile() throws IOException;
    void deleteFile(File file);
}
