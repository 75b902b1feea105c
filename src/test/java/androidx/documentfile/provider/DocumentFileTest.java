/*
 * Checks that creating a file by type and display name under a file-backed DocumentFile appends
 * the extension that the MIME map gives for that type.
 */
package androidx.documentfile.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentFileTest {

    @Test
    public void createsAFileNamedWithTheExtensionOfItsType() {
        // The mapping is registered before createFile runs, so the extension can come from the
        // type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        File dir = RuntimeEnvironment.getApplication().getFilesDir();

        DocumentFile created = DocumentFile.fromFile(dir).createFile("image/png", "photo");

        File file = new File(dir, "photo.png");
        assertTrue(file.exists());
        // The returned document points at the new file on disk.
        assertEquals(Uri.fromFile(file), created.getUri());
    }
}
