/*
 * Opens the file for reading as soon as the body is built, so a missing file fails here with
 * FileNotFoundException. It hands the stream, the file's size and a type guessed from the name to
 * the stream body, which reads and closes the stream when written.
 */
package com.torsano.lib.http.body;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * 描述：文件的主体数据, 类型由文件名推断, 否则为 application/octet-stream
 */
public class ExFileBody extends ExInputStreamBody {

    public ExFileBody(File file) throws FileNotFoundException {
        super(new FileInputStream(file), file.length(), guessContentType(file.getName()));
    }

    private static String guessContentType(String name) {
        // The guess looks only at the name's extension, never at the file's bytes.
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }
}
