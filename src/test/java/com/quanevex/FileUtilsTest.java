/*
 * Tests FileUtils against files written into a JUnit temporary directory. The three areas are a
 * SHA-256 of JPEG image data that must not depend on metadata segments, filename normalisation
 * that drops copy markers, and collecting regular files from a mix of files and folders. The jpeg
 * builder writes minimal marker streams byte by byte, so each test controls exactly which segment
 * differs.
 */
package com.quanevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {
    @TempDir
    Path dir;

    /** A small JPEG: an APP1 and a COM segment holding the metadata, a quantisation table,
     *  then the scan holding the image data. */
    static byte[] jpeg(String metadata, String imageData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { (byte) 0xFF, (byte) 0xD8 });
        segment(out, 0xE1, metadata);
        segment(out, 0xFE, metadata);
        segment(out, 0xDB, "table");
        segment(out, 0xDA, "scan");
        // Image bytes follow the scan segment header directly, and the end-of-image marker closes
        // the stream.
        out.writeBytes(imageData.getBytes(StandardCharsets.UTF_8));
        out.writeBytes(new byte[] { (byte) 0xFF, (byte) 0xD9 });
        return out.toByteArray();
    }

    /**
     * The big-endian length counts its own two bytes plus the payload. For example, "table" is 5
     * bytes, giving length 7, written as 0x00 0x07.
     */
    private static void segment(ByteArrayOutputStream out, int marker, String payload) {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length + 2;
        out.writeBytes(new byte[] { (byte) 0xFF, (byte) marker, (byte) (length >> 8),
            (byte) length });
        out.writeBytes(bytes);
    }

    private Path file(String name, byte[] content) throws Exception {
        return Files.write(dir.resolve(name), content);
    }

    @Test
    void imageHashIgnoresMetadataOnly() throws Exception {
        String one = FileUtils.jpegImageDataSha256(file("1.jpg", jpeg("exif one", "pixels")));
        assertNotNull(one);
        // Only the metadata differs here, so the hashes must match.
        assertEquals(one, FileUtils.jpegImageDataSha256(file("2.jpg", jpeg("xmp", "pixels"))));
        byte[] filled = jpeg("exif one", "pixels");
        byte[] withFill = new byte[filled.length + 1];
        System.arraycopy(filled, 0, withFill, 0, 2);
        // An extra 0xFF fill byte before the first marker must not change the hash.
        withFill[2] = (byte) 0xFF;
        System.arraycopy(filled, 2, withFill, 3, filled.length - 2);
        assertEquals(one, FileUtils.jpegImageDataSha256(file("fill.jpg", withFill)));
        // Different scan data must give a different hash.
        assertNotEquals(one,
                FileUtils.jpegImageDataSha256(file("3.jpg", jpeg("exif one", "other"))));
        assertNull(FileUtils.jpegImageDataSha256(file("4.jpg", "plain text".getBytes())));
        byte[] whole = jpeg("exif", "pixels");
        // Twenty bytes cover SOI, both 8-byte metadata segments and only the marker bytes of the
        // table segment, so no scan is reached and null is expected.
        assertNull(FileUtils.jpegImageDataSha256(file("5.jpg", Arrays.copyOf(whole, 20))));
    }

    @Test
    void copyMarkersAreStripped() {
        for (String name : List.of("photo (1).jpg", "photo - Copy.jpg", "photo - Copy (2).jpg",
                "photo copy.jpg", "photo copy 2.jpg", "photo.jpg")) {
            // The third argument names the failing input in the assertion message.
            assertEquals("photo.jpg", FileUtils.stripCopySuffix(name), name);
        }
        // "copy" joined to the name with no space is kept.
        assertEquals("photocopy.jpg", FileUtils.stripCopySuffix("photocopy.jpg"));
    }

    @Test
    void aFolderAndAFileInsideItGiveEachFileOnce() throws Exception {
        Path sub = Files.createDirectories(dir.resolve("a/sub"));
        Path x = file("a/x.txt", new byte[] { 1 });
        Path y = Files.write(sub.resolve("y.txt"), new byte[] { 2 });
        // y is passed both directly and through its ancestor folder a, yet it must appear once. It
        // comes first, and x follows.
        List<Path> files = FileUtils.collectRegularFiles(List.of(y, dir.resolve("a")));
        assertEquals(2, files.size());
        assertEquals(y, files.get(0));
        assertEquals(x, files.get(1));
    }
}
