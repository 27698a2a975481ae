/*
 * Runs the client end to end from the command line. Each argument path is uploaded with true,
 * which the tests show gives a UUID-based name, and one in-memory text is uploaded under a fixed
 * name. The bucket's top level is then listed. Every returned object name is fetched back as a
 * file, as a stream and as a file under a "copy-" name. The names returned by the uploads are the
 * only link between the upload and download phases.
 */
package c.a.b.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The caller's part: uploads the files given, lists the bucket and downloads each object back,
 * against the stand-in server that stubs/s3rver.sh starts.
 */
public class MinioFileClientExample {

    /**
     * Package-visible so the tests import the same endpoint, key and bucket.
     */
    static final String ENDPOINT = "http://127.0.0.1:4568";
    static final String KEY = "S3RVER";
    static final String BUCKET = "files";

    public static void main(String[] args) throws Exception {
        // The same KEY value is passed as both of the first two arguments.
        MinioFileClient client = new MinioFileClient(KEY, KEY, ENDPOINT, BUCKET);

        List<String> names = new ArrayList<>();
        for (String arg : args) {
            names.add(client.upLoadFile(new File(arg), true, null));
        }
        byte[] text = "uploaded from a stream".getBytes(StandardCharsets.UTF_8);
        // A null path adds no prefix, so the object is named just "example.txt".
        names.add(client.upLoadFileWithNewFileName(null, "example.txt", new ByteArrayInputStream(text)));

        // The empty prefix lists the top level of the bucket.
        System.out.println("listFiles: " + client.listFiles(""));

        for (String name : names) {
            File file = client.downloadFile(name);
            System.out.println("downloadFile " + name + ": " + file + ", " + file.length() + " bytes");
            try (InputStream in = client.downloadFileInputStream(name)) {
                System.out.println("downloadFileInputStream " + name + ": " + readAll(in).length + " bytes");
            }
            File copy = client.downloadFileWithNewFileName(name, "copy-" + name);
            System.out.println("downloadFileWithNewFileName " + name + ": " + copy + ", " + copy.length() + " bytes");
        }
    }

    /**
     * Drains the stream in 8192-byte chunks until read returns -1 and returns every byte read. An
     * empty stream gives an empty array.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        return out.toByteArray();
    }
}
