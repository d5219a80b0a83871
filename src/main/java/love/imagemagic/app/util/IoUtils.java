/*
 * Stream and file helpers: reading a whole stream as text or as bytes, copying one file to another
 * through NIO channels, and creating directories.
 */
package love.imagemagic.app.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

public class IoUtils {


    public static String readText(InputStream in) throws IOException {
        // Uses the platform default charset. Each line gets a \n, so \r\n endings become \n and
        // the text always ends with a newline; closing the reader also closes in.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append("\n");
        }
        reader.close();
        return out.toString();
    }

    public static void copyFile(File src, File dst) {
        // Any failure, checked or unchecked, is rethrown unchanged through sneakyThrow without being
        // declared; both streams are closed either way.
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst)) {

            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();

            inChannel.transferTo(0, inChannel.size(), outChannel);

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Creates the given directory, or the parent directory of the given file.
     */
    public static boolean makeDirs(File dest) {
        if (dest == null) {
            return false;
        }
        // isDirectory is false for a path that does not exist yet, so for /a/b/c it creates /a/b.
        // mkdirs also returns false when the directory already exists.
        File dir = dest.isDirectory() ? dest : dest.getAbsoluteFile().getParentFile();
        return dir.mkdirs();
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        // Reads to the end of the stream in 1024-byte chunks and leaves the stream open for the
        // caller.
        while ((len = in.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    // Rethrows the throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The call site infers T as RuntimeException, so no throws clause is needed, and the
        // unchecked cast lets the original throwable propagate as is.
        throw (T) thrown;
    }
}
