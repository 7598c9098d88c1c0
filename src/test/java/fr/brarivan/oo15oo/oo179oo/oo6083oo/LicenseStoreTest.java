/*
 * Checks how LicenseStore reports a pool it cannot use. In each case requestLicense returns an
 * empty string, and the status report carries a specific error text. The pool helper writes one
 * encrypted_data_<i>.ols file per content string into a fresh temporary folder, numbered from 0.
 */
package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The store refuses every pool that the key does not open.
 */
public class LicenseStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingFolderNamesTheMissingFile() {
        // The folder does not exist, so the report names the first data file.
        LicenseStore store = new LicenseStore(new File(tmp.getRoot(), "missing"), new LicenseLogger());
        assertEquals("", store.requestLicense("key", "id|mac", "127.0.0.1"));
        assertTrue(store.status("key").toHTMLReport().contains("encrypted_data_0.ols is not found"));
    }

    @Test
    public void filesOfUnequalLengthAreCorrupted() throws Exception {
        // The first file holds four bytes and the other three are empty, so the lengths differ.
        LicenseStore store = new LicenseStore(pool("QUJD", "", "", ""), new LicenseLogger());
        assertEquals("", store.requestLicense("key", "id|mac", "127.0.0.1"));
        assertTrue(store.status("key").toHTMLReport().contains("Encrypted keys are corrupted."));
    }

    @Test
    public void linesTheKeyDoesNotDecryptAreReported() throws Exception {
        // Four files of equal length whose content the key cannot decrypt; the report carries the
        // cipher exception's name.
        LicenseStore store = new LicenseStore(pool("QUJD", "QUJD", "QUJD", "QUJD"), new LicenseLogger());
        assertEquals("", store.requestLicense("key", "id|mac", "127.0.0.1"));
        assertTrue(store.status("key").toHTMLReport().contains("IllegalBlockSizeException"));
    }

    private File pool(String... contents) throws Exception {
        File folder = tmp.newFolder();
        for (int i = 0; i < contents.length; i++) {
            Files.write(new File(folder, "encrypted_data_" + i + ".ols").toPath(),
                    contents[i].getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }
}
