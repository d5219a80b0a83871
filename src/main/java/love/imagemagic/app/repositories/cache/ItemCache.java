/*
 * Stores and reads one value of the given Type as UTF-8 JSON in a named file under the app's files
 * directory, using the Gson passed in.
 */
package love.imagemagic.app.repositories.cache;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Keeps one value as JSON in a file of the app's files directory.
 */
public class ItemCache<T> {

    private final Gson gson;
    /**
     * Passed explicitly so generic values such as a list of items keep their element type when
     * read back.
     */
    private final Type type;
    private final File file;

    public ItemCache(Context context, Gson gson, Type type, String fileName) {
        this.gson = gson;
        this.type = type;
        this.file = new File(context.getFilesDir(), fileName);
    }

    /**
     * Throws when the file is missing (FileNotFoundException).
     */
    public T load() throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        }
    }

    public void save(T value) throws IOException {
        // FileOutputStream truncates the file, so each save replaces the whole previous value.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(value, type, writer);
        }
    }
}
