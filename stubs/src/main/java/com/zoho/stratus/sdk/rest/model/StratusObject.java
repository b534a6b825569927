// Stand-in for the object-store SDK (no registry serves it): a stored object, read from its file.
package com.zoho.stratus.sdk.rest.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class StratusObject {

    private final Path file;

    public StratusObject(Path file) {
        this.file = file;
    }

    public InputStream getContentStream() throws IOException {
        return Files.newInputStream(file);
    }
}
