/*
 * Plain JUnit tests for the shared Java helpers: file writing, listing and deletion in a temporary
 * folder, a non-blocking lock and annotation lookup. The TemporaryFolder rule gives each test a
 * fresh directory and removes it afterwards.
 */
package jp.co.valvilio.appmarket.common.java;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonJavaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileUtilWritesListsAndDeletesSkippingDotEntries() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "sub").mkdir();
        new File(dir, ".hidden").createNewFile();
        FileUtil.writeFile(new File(dir, "a.txt"), new ByteArrayInputStream("abc".getBytes("UTF-8")));
        // Writing into sub works because the directory was made above; an empty stream gives an
        // empty file.
        FileUtil.writeFile(new File(dir, "sub/b.txt"), new ByteArrayInputStream(new byte[0]));
        assertEquals("abc", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), "UTF-8"));
        // A channel's stream reports nothing available before its end.
        FileUtil.writeFile(new File(dir, "a.txt"),
                Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream("abcd".getBytes("UTF-8")))));
        // The overwrite holds four bytes, not three, so writeFile must read to the end of the
        // stream rather than rely on available().
        assertEquals("abcd", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), "UTF-8"));
        // Names only, not paths; .hidden and the directory sub are left out.
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), new HashSet<>(FileUtil.filenamesRecursive(dir)));
        assertEquals(2, FileUtil.filesRecursive(dir).size());
        // deleteRecursive removes regular files but leaves directories and dot entries, as the
        // last check shows.
        FileUtil.deleteRecursive(dir);
        assertTrue(FileUtil.filesRecursive(dir).isEmpty());
        assertTrue(new File(dir, "sub").isDirectory() && new File(dir, ".hidden").exists());
    }

    @Test
    public void lockObjectRefusesInsteadOfWaiting() {
        LockObject lock = new LockObject();
        assertTrue(lock.lock());
        // lock returns false at once when already held instead of waiting; the unlock below makes
        // it available again.
        assertFalse(lock.lock());
        lock.unlock();
        assertTrue(lock.lock());
    }

    @Test
    public void annotationUtilFindsByExactType() {
        // Documented is itself annotated with Documented, Retention and Target.
        Annotation[] annotations = Documented.class.getAnnotations();
        assertTrue(AnnotationUtil.findByClass(annotations, Retention.class) instanceof Retention);
        assertTrue(AnnotationUtil.containsInstanceOf(annotations, Retention.class));
        // An absent type gives null from findByClass and false from containsInstanceOf.
        assertNull(AnnotationUtil.findByClass(annotations, Deprecated.class));
        assertFalse(AnnotationUtil.containsInstanceOf(annotations, Deprecated.class));
    }
}
