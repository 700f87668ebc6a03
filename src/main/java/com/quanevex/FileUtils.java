package com.quanevex;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** File helpers for registering, checking and verifying files. */
public final class FileUtils {

    // A copy marker at the end of a name's stem: " (1)", " - Copy", " - Copy (2)", " copy",
    // " copy 2".
    private static final Pattern COPY_SUFFIX =
            Pattern.compile("(.+?)(?: \\(\\d+\\)| - Copy(?: \\(\\d+\\))?| copy(?: \\d+)?)");

    private FileUtils() {
    }

    /** SHA-256 of the file's content, as 64 lower-case hex digits. */
    public static String sha256(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return digestRest(newSha256(), in);
        }
    }

    /** The dropped files, and every regular file below the dropped folders,
     *  each once and in drop order. */
    public static List<Path> collectRegularFiles(List<Path> roots) throws IOException {
        Set<Path> files = new LinkedHashSet<>();
        for (Path root : roots) {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(Files::isRegularFile).forEach(files::add);
            }
        }
        return new ArrayList<>(files);
    }

    /** Whether the content starts with a JPEG's start-of-image marker. */
    public static boolean isJpeg(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] head = in.readNBytes(3);
            return head.length == 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8
                    && (head[2] & 0xFF) == 0xFF;
        }
    }

    /**
     * SHA-256 of a JPEG without its metadata segments (APP0 to APP15 and COM), so the same
     * picture with other EXIF, XMP or comments gives the same value. Null when the file is not a
     * parseable JPEG.
     */
    public static String jpegImageDataSha256(Path file) throws IOException {
        MessageDigest md = newSha256();
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readUnsignedShort() != 0xFFD8) {
                return null;
            }
            while (true) {
                if (in.readUnsignedByte() != 0xFF) {
                    return null;
                }
                int marker = in.readUnsignedByte();
                while (marker == 0xFF) {
                    // Fill bytes may stand before the marker itself.
                    marker = in.readUnsignedByte();
                }
                if (marker == 0xDA) {
                    // Start of scan: everything from here on is image data.
                    md.update(new byte[] { (byte) 0xFF, (byte) marker });
                    return digestRest(md, in);
                }
                int length = in.readUnsignedShort();
                if (length < 2) {
                    return null;
                }
                byte[] payload = in.readNBytes(length - 2);
                if (payload.length != length - 2) {
                    return null;
                }
                boolean metadata = (marker >= 0xE0 && marker <= 0xEF) || marker == 0xFE;
                if (!metadata) {
                    md.update(new byte[] { (byte) 0xFF, (byte) marker,
                        (byte) (length >> 8), (byte) length });
                    md.update(payload);
                }
            }
        } catch (EOFException e) {
            // The file ended before its start of scan.
            return null;
        }
    }

    /** The file name without a copy marker before its extension, such as
     *  "photo (1).jpg" or "photo - Copy.jpg" for "photo.jpg". */
    public static String stripCopySuffix(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        Matcher m = COPY_SUFFIX.matcher(stem);
        return m.matches() ? m.group(1) + fileName.substring(stem.length()) : fileName;
    }

    /** Digests the rest of the stream, read in blocks so that large files are never held in
     *  memory, and returns the digest as lower-case hex. */
    private static String digestRest(MessageDigest md, InputStream in) throws IOException {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) != -1; ) {
            md.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }

    private static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime ships SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
