package com.eldarix.ae.helpers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The check that decides whether a stored mainassets.zip is downloaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class MD5Test {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void aFileMatchesItsDigestInEitherCase() throws Exception {
        File file = mFolder.newFile("mainassets.zip");
        FileOutputStream out = new FileOutputStream(file);
        out.write("hello".getBytes("UTF-8"));
        out.close();

        assertTrue(MD5.checkMD5("5d41402abc4b2a76b9719d911017c592", file));
        assertTrue(MD5.checkMD5("5D41402ABC4B2A76B9719D911017C592", file));
        assertFalse(MD5.checkMD5("00000000000000000000000000000000", file));
        assertFalse(MD5.checkMD5("5d41402abc4b2a76b9719d911017c592", new File(mFolder.getRoot(), "missing.zip")));
        assertFalse(MD5.checkMD5("", file));
    }
}
