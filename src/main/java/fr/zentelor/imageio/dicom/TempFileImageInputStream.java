package fr.zentelor.imageio.dicom;

import fr.zentelor.imageio.stream.BufferedFileImageInputStream;

import java.io.File;
import java.io.IOException;

/**
 * The TempFileImageInputStream class removes the temporary file from disk when it is garbage
 * collected.
 */
final class TempFileImageInputStream extends BufferedFileImageInputStream {

    private File file;

    /**
     * Keeps the file so the finalizer can delete it; deletion waits for garbage collection, and a
     * failed delete goes unreported.
     */
    TempFileImageInputStream(File file) throws IOException {
        super(file);
        this.file = file;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        file.delete(); // Delete the temporary file held
    }

}
