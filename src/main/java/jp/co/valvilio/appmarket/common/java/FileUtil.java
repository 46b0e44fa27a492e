/*
 * Walks a directory tree depth-first to collect files, collect bare file names, or delete files,
 * skipping every entry whose name starts with a dot. Each walk first rejects a null, missing or
 * non-directory argument. writeFile copies a stream into a file.
 */
package jp.co.valvilio.appmarket.common.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class FileUtil {

    /**
     * Returns regular files in listing order, with a subdirectory's contents spliced in where that
     * directory was listed; directories themselves are never added. Example: a.txt, .git/ and
     * sub/b.txt yield [a.txt, sub/b.txt].
     */
    public static List<File> filesRecursive(final File dir) {

        if (null == dir) {
            throw new NullPointerException("dir is null");
        }

        if (!dir.exists()) {
            throw new IllegalArgumentException("not exists " + dir.getAbsolutePath());
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("not directory " + dir.getAbsolutePath());
        }

        final List<File> ret = new ArrayList<File>();

        final File[] files = dir.listFiles();
        for (final File f : files) {
            // Dot-named directories are skipped as well as dot-named files, so their whole
            // subtrees are never visited.
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {

                final List<File> children = FileUtil.filesRecursive(f);
                ret.addAll(children);
            } else {
                ret.add(f);
            }
        }

        return ret;
    }

    /**
     * Same walk as filesRecursive, but only the bare name is kept, so files with the same name in
     * different subdirectories appear as repeated strings.
     */
    public static List<String> filenamesRecursive(final File dir) {

        if (null == dir) {
            throw new NullPointerException("dir is null");
        }

        if (!dir.exists()) {
            throw new IllegalArgumentException("not exists " + dir.getAbsolutePath());
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("not directory " + dir.getAbsolutePath());
        }

        final List<String> ret = new ArrayList<String>();

        final File[] files = dir.listFiles();
        for (final File f : files) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {

                final List<String> children = FileUtil.filenamesRecursive(f);
                ret.addAll(children);
            } else {
                ret.add(f.getName());
            }
        }

        return ret;
    }

    /**
     * Deletes only files, leaving every directory (dir included) and every dot-named entry in
     * place; a file that cannot be deleted is passed over without notice.
     */
    public static void deleteRecursive(final File dir) {

        if (null == dir) {
            throw new NullPointerException("dir is null");
        }

        if (!dir.exists()) {
            throw new IllegalArgumentException("not exists " + dir.getAbsolutePath());
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("not directory " + dir.getAbsolutePath());
        }

        final File[] files = dir.listFiles();
        for (final File f : files) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                FileUtil.deleteRecursive(f);
            } else {
                f.delete();
            }
        }
    }

    /**
     * Creates or overwrites file and copies is in 8192-byte chunks until the end of the stream; is
     * is left open for the caller to close.
     */
    public static void writeFile(final File file, final InputStream is) throws IOException {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            final byte[] buff = new byte[8192];

            // Copying runs until the end of is.
            int len;
            while (-1 != (len = is.read(buff))) {
                fos.write(buff, 0, len);
            }
        } finally {
            // fos is still null if the constructor threw, and this check keeps the finally block
            // from masking that exception.
            if (null != fos) {
                fos.close();
            }
        }

    }
}
