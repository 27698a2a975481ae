/*
 * Checks each client operation against a running server at the shared endpoint: both upload forms,
 * the three download forms, listing and the failure messages. A fresh UUID in run forms or
 * prefixes every object name, so leftover objects from other runs never match. put uploads known
 * text and returns its bytes, and get reads an object back in full through the stream download.
 * Most checks therefore compare round-tripped bytes. assertFailsWith expects a ZTBusinessException
 * with exactly the given message.
 */
package c.a.b.service;

import static c.a.b.service.MinioFileClientExample.BUCKET;
import static c.a.b.service.MinioFileClientExample.ENDPOINT;
import static c.a.b.service.MinioFileClientExample.KEY;
import static c.a.b.service.MinioFileClientExample.readAll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ohaotian.plugin.base.exception.ZTBusinessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

/** Runs against the stand-in server that stubs/s3rver.sh starts; object names are unique per run. */
public class MinioFileClientTest {

    /**
     * JUnit builds a new instance for each test method, so run differs per test.
     */
    private final MinioFileClient client = new MinioFileClient(KEY, KEY, ENDPOINT, BUCKET);
    private final String run = UUID.randomUUID().toString();
    private final String tmpdir = System.getProperty("java.io.tmpdir");

    private byte[] put(String name) {
        byte[] data = ("content of " + name).getBytes(StandardCharsets.UTF_8);
        client.upLoadFileWithNewFileName(null, name, new ByteArrayInputStream(data));
        return data;
    }

    private byte[] get(String name) throws IOException {
        try (InputStream in = client.downloadFileInputStream(name)) {
            return readAll(in);
        }
    }

    /**
     * fail() throws an AssertionError, which this catch does not take, so a call that returns
     * normally fails the test; any other exception type also propagates.
     */
    private static void assertFailsWith(String message, Runnable call) {
        try {
            call.run();
            fail();
        } catch (ZTBusinessException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void upLoadFileNamesObjectByUuidKeepingExtensionOrByFileName() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        byte[] data = run.getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), data);
        try {
            String newName = client.upLoadFile(file, true, "img/");
            // Thirty-six hex digits and hyphens is the text form of a UUID; the "img/" path is
            // prepended and the ".txt" extension kept.
            assertTrue(newName, newName.matches("img/[0-9a-f-]{36}\\.txt"));
            assertArrayEquals(data, get(newName));

            // With false the temp file's own name is kept, and a null path adds no prefix.
            String ownName = client.upLoadFile(file, false, null);
            assertEquals(file.getName(), ownName);
            assertArrayEquals(data, get(ownName));
        } finally {
            file.delete();
        }
        // An empty suffix gives a name with no extension, so the result is a bare UUID with
        // nothing appended.
        File noExtension = File.createTempFile("upload", "");
        try {
            String newName = client.upLoadFile(noExtension, true, null);
            assertTrue(newName, newName.matches("[0-9a-f-]{36}"));
        } finally {
            noExtension.delete();
        }
    }

    @Test
    public void upLoadFileWithNewFileNameJoinsPathAndFailsForMissingBucketOrBadEndpoint() throws Exception {
        byte[] data = run.getBytes(StandardCharsets.UTF_8);
        // Path and name are simply concatenated: "in/" + run.
        assertEquals("in/" + run, client.upLoadFileWithNewFileName("in/", run, new ByteArrayInputStream(data)));
        assertArrayEquals(data, get("in/" + run));

        // A SequenceInputStream's available() counts only its first part.
        client.upLoadFileWithNewFileName(null, run, new SequenceInputStream(new ByteArrayInputStream(data), new ByteArrayInputStream(data)));
        // Expecting twice the length shows the whole stream was stored, not only what available()
        // reported.
        assertEquals(2 * data.length, get(run).length);

        // A bucket name unique to this run, so it does not exist.
        MinioFileClient noBucket = new MinioFileClient(KEY, KEY, ENDPOINT, "no-bucket-" + run);
        assertFailsWith("上传失败", () -> noBucket.upLoadFileWithNewFileName(null, run, new ByteArrayInputStream(data)));
        // The malformed endpoint makes the constructor itself throw.
        assertFailsWith("失败", () -> new MinioFileClient(KEY, KEY, "bad endpoint", BUCKET));
    }

    @Test
    public void downloadFileWritesLastNamePartToTempDirAndFailsForMissingObject() throws Exception {
        byte[] data = put("a/" + run + ".txt");
        File file = client.downloadFile("a/" + run + ".txt");
        try {
            // Only the part after the last slash is kept: "a/<run>.txt" lands as "<run>.txt" in
            // tmpdir. Canonical files make the comparison ignore differences in path spelling.
            assertEquals(new File(tmpdir, run + ".txt").getCanonicalFile(), file.getCanonicalFile());
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        } finally {
            file.delete();
        }
        assertFailsWith("下载异常", () -> client.downloadFile("missing-" + run));
    }

    @Test
    public void downloadFileInputStreamReadsObjectAndFailsForMissingObject() throws Exception {
        byte[] data = put(run);
        assertArrayEquals(data, get(run));
        assertFailsWith("下载异常", () -> client.downloadFileInputStream("missing-" + run));
    }

    @Test
    public void downloadFileWithNewFileNameWritesInTempDirAndRefusesEscapingName() throws Exception {
        byte[] data = put("b/" + run);
        File file = client.downloadFileWithNewFileName("b/" + run, "new-" + run);
        try {
            assertEquals(new File(tmpdir, "new-" + run).getCanonicalFile(), file.getCanonicalFile());
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        } finally {
            file.delete();
        }
        try {
            // "../" would resolve outside tmpdir; this refusal arrives as an IOException, not a
            // ZTBusinessException.
            client.downloadFileWithNewFileName("b/" + run, "../" + run);
            fail();
        } catch (IOException e) {
            assertEquals("文件路径不符合规范", e.getMessage());
        }
        // Confirms nothing was written into tmpdir's parent.
        assertFalse(new File(new File(tmpdir).getCanonicalFile().getParentFile(), run).exists());
    }

    @Test
    public void listFilesListsTopLevelByPlainPrefixAndRefusesSlash() throws Exception {
        // Two top-level objects, one under "<run>/" and one under "<run>dir/".
        put(run + "a.txt");
        put(run + "b.txt");
        put(run + "/c.txt");
        put(run + "dir/d.txt");
        // The exact list shows that a plain prefix matches only top-level names, here in order a
        // then b, and leaves out both nested objects.
        assertEquals(Arrays.asList(run + "a.txt", run + "b.txt"), client.listFiles(run));
        List<String> all = client.listFiles("");
        assertTrue(all.contains(run + "a.txt"));
        assertFalse(all.contains(run + "dir/d.txt"));
        try {
            // A prefix ending in a slash is refused; any exception type is accepted as long as the
            // message matches.
            client.listFiles(run + "/");
            fail();
        } catch (Exception e) {
            assertEquals("文件路径不符合规范", e.getMessage());
        }
    }
}
