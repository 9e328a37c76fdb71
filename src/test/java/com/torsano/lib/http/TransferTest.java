/*
 * Exercises downloads and uploads through ExHttp instances made for each kind of transfer, with
 * files kept in a per-test TemporaryFolder. The download tests cover plain transfers, resuming
 * from a partial .dl0 file, servers that ignore Range, chunked bodies without a length, and
 * failures on 404 or an unfollowed redirect. The upload tests send one file as a raw body and two
 * files as multipart. Each test checks the bytes on disk or the body the server saw, and the total
 * and progress figures passed to the Recorder.
 */
package com.torsano.lib.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torsano.lib.http.entry.ExDownload;
import com.torsano.lib.http.entry.ExError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TransferTest extends HttpTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ExHttp newHttp() {
        return ExHttp.newInstanceDownload(RuntimeEnvironment.getApplication());
    }

    @Test
    public void download_toFile_withProgress() throws Exception {
        // While downloading, data for a.zip is kept under the same base name with the extension
        // .dl0. After success only a.zip may remain.
        File target = new File(folder.getRoot(), "a.zip");
        Recorder recorder = new Recorder();
        newHttp().download(1, url("/file"), target, null, recorder);
        await(recorder::done);

        assertTrue(recorder.responses.get(0).isSuccess);
        assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
        assertFalse(new File(folder.getRoot(), "a.dl0").exists());
        // Total and progress must both reach the full file length, so progress is counted up to
        // the last byte.
        assertEquals(FILE.length, recorder.total);
        assertEquals(FILE.length, recorder.progress);

        File plain = new File(folder.getRoot(), "README");
        Recorder noExt = new Recorder();
        // The target README has no extension, and the bytes must still land at exactly that path.
        // This download is the second request of the test, so its query is seen.get(1).
        newHttp().download(2, url("/file"), Collections.singletonMap("v", "2 b"), plain, null, noExt);
        await(noExt::done);
        assertArrayEquals(FILE, Files.readAllBytes(plain.toPath()));
        assertEquals("v=2%20b", seen.get(1).query);
    }

    @Test
    public void download_withoutFile_landsInCacheFolder() throws Exception {
        Recorder recorder = new Recorder();
        newHttp().download(1, url("/file"), null, recorder);
        await(recorder::done);

        // With no target file, the data stays in the app cache folder under the default name with
        // the .dl0 extension kept.
        File expected = new File(RuntimeEnvironment.getApplication().getCacheDir(), ExDownload.CONSTANT_DEFAULT_NAME + ".dl0");
        assertArrayEquals(FILE, Files.readAllBytes(expected.toPath()));
    }

    @Test
    public void download_resumesPartialFile() throws Exception {
        // b.dl0 is the partial file for target b.bin. Writing its first 40,000 bytes beforehand
        // makes the download ask only for the rest.
        Files.write(new File(folder.getRoot(), "b.dl0").toPath(), Arrays.copyOf(FILE, 40_000));
        File target = new File(folder.getRoot(), "b.bin");
        Recorder recorder = new Recorder();
        newHttp().download(1, url("/file"), target, null, recorder);
        await(recorder::done);

        // The Range header starts at the partial file's length, 40000, and leaves the end open.
        assertEquals("bytes=40000-", seen.get(0).headers.getFirst("Range"));
        assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
        // Progress still ends at the full length, so the 40,000 bytes already on disk count toward
        // it.
        assertEquals(FILE.length, recorder.progress);
    }

    @Test
    public void download_serverIgnoringRange_startsAgainFromZero() throws Exception {
        // /whole answers with the full body even when a Range is sent, so the 40,000 stale bytes
        // must be dropped.
        Files.write(new File(folder.getRoot(), "w.dl0").toPath(), Arrays.copyOf(FILE, 40_000));
        File target = new File(folder.getRoot(), "w.bin");
        Recorder recorder = new Recorder();
        newHttp().download(1, url("/whole"), target, null, recorder);
        await(recorder::done);

        assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
        assertEquals(FILE.length, recorder.total);
        assertEquals(FILE.length, recorder.progress);
        // peak equal to the file length shows progress never passed it. If the old 40,000 bytes
        // had also been counted, progress would have topped out 40,000 above the length.
        assertEquals(FILE.length, recorder.peak);
    }

    @Test
    public void download_chunkedWithoutLength_writesWholeFile() throws Exception {
        File target = new File(folder.getRoot(), "k.bin");
        Recorder recorder = new Recorder();
        // The body arrives chunked with no Content-Length, so the end of the data is known only
        // when the stream closes.
        newHttp().download(1, url("/chunked"), target, null, recorder);
        await(recorder::done);

        assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
        assertEquals(FILE.length, recorder.progress);
    }

    @Test
    public void download_notFoundAndUnfollowedRedirect_giveErrors() throws Exception {
        Recorder recorder = new Recorder();
        // A 404 reply is reported with its HTTP status as the error code.
        newHttp().download(1, url("/missing"), new File(folder.getRoot(), "c.zip"), null, recorder);
        await(recorder::done);
        assertEquals(404, recorder.code);

        // a redirect to https, which the connection does not follow, is asked for once
        Recorder away = new Recorder();
        newHttp().download(2, url("/away"), new File(folder.getRoot(), "d.zip"), null, away);
        await(away::done);
        assertEquals(ExError.EX_ERROR_CONNECTION_REDIRECT, away.code);
        assertEquals(1, seen.stream().filter(s -> s.path.equals("/away")).count());
    }

    @Test
    public void upload_oneFileRaw_andTwoFilesMultipart() throws Exception {
        // Uploads need an instance made for uploads. The instance from newHttp is made for
        // downloads.
        ExHttp http = ExHttp.newInstanceUpload(RuntimeEnvironment.getApplication());
        File one = folder.newFile("one.txt");
        Files.write(one.toPath(), "first file".getBytes(StandardCharsets.UTF_8));
        File two = folder.newFile("two.bin");
        Files.write(two.toPath(), Arrays.copyOf(FILE, 30_000));

        Recorder raw = new Recorder();
        // A single File is sent as the raw request body, so the server sees exactly its 30,000
        // bytes, and total and progress equal the file length.
        http.upload(1, url("/echo"), two, null, raw);
        await(raw::done);
        assertArrayEquals(Files.readAllBytes(two.toPath()), seen.get(0).body);
        assertEquals(two.length(), raw.total);
        assertEquals(two.length(), raw.progress);

        // LinkedHashMap keeps the parts in insertion order, first before second.
        Map<String, File> files = new LinkedHashMap<>();
        files.put("first", one);
        files.put("second", two);
        Recorder multipart = new Recorder();
        http.upload(2, url("/echo"), files, null, multipart);
        await(multipart::done);
        byte[] body = seen.get(1).body;
        // ISO-8859-1 turns each byte into exactly one char, so the binary part can be searched as
        // a string without losing or merging bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        assertTrue(seen.get(1).headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        // The .txt part is labelled text/plain, and its content is followed by CRLF before the
        // next boundary.
        assertTrue(text.contains("name=\"first\"; filename=\"one.txt\"\r\nContent-Type: text/plain\r\n\r\nfirst file\r\n"));
        assertTrue(text.contains("name=\"second\"; filename=\"two.bin\""));
        assertTrue(text.contains(new String(Arrays.copyOf(FILE, 30_000), StandardCharsets.ISO_8859_1)));
        // For multipart, total and progress count the whole body, boundaries and part headers
        // included, not just the bytes of the two files.
        assertEquals(body.length, multipart.total);
        assertEquals(body.length, multipart.progress);
    }
}
