package cn.com.ixvolio.sdfapi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads a native library that is packed as a class-path resource.
 */
public class NativeUtils {

    /**
     * Copies the resource into a new temporary folder under its own file name, loads it and
     * returns the copy's absolute path. Returns null when the resource is absent.
     */
    public static String loadLibraryFromJar(String path) throws IOException {
        InputStream in = NativeUtils.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        File dir = Files.createTempDirectory("nativeutils").toFile();
        dir.deleteOnExit();
        File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
        file.deleteOnExit();
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        System.load(file.getAbsolutePath());
        return file.getAbsolutePath();
    }
}
