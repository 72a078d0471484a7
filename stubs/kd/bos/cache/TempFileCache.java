// Stand-in for the host platform's temporary file store (kd.bos): files go to a local temp folder, the URL is its file: URL.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class TempFileCache {
    TempFileCache() {
    }

    /**
     * timeout is not used here, and the file stays until deleted; the platform's cached file
     * expires after that time.
     */
    public String saveAsUrl(String name, InputStream in, int timeout) throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "devhost-tempfiles");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, name);
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file.toURI().toString();
    }
}
