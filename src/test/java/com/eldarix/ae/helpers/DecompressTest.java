package com.eldarix.ae.helpers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Zip assets are extracted into the storage folder, keeping their folders.
 */
@RunWith(RobolectricTestRunner.class)
public class DecompressTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File zip(String... entries) throws Exception {
        File file = mFolder.newFile();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String entry : entries) {
            out.putNextEntry(new ZipEntry(entry));
            if (!entry.endsWith("/")) {
                out.write(entry.getBytes("UTF-8"));
            }
            out.closeEntry();
        }
        out.close();
        return file;
    }

    @Test
    public void extractsFilesAndFolders() throws Exception {
        File target = new File(mFolder.getRoot(), "assets");
        File file = zip("img/", "img/logo.png", "sound.mp3");

        assertEquals("[img/logo.png, sound.mp3]", new Decompress(file.getPath(), target.getPath() + "/").unzip().toString());
        assertEquals("img/logo.png", new String(Files.readAllBytes(new File(target, "img/logo.png").toPath()), "UTF-8"));
    }

    @Test
    public void anEntryOutsideTheFolderOrABadZipGivesNull() throws Exception {
        File target = new File(mFolder.getRoot(), "assets");
        assertNull(new Decompress(zip("../evil.txt").getPath(), target.getPath()).unzip());
        assertFalse(new File(mFolder.getRoot(), "evil.txt").exists());
        assertNull(new Decompress(new File(mFolder.getRoot(), "missing.zip").getPath(), target.getPath()).unzip());
    }
}
