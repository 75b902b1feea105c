package androidx.documentfile.a;

import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

/* package */ class b extends a_2 {
    private File a;

    /* package */ b(a_2 parent, File file) {
        super(parent);
        this.a = file;
    }

    @Override
    public a_2 a(String mimeType, String displayName) {
        String result = null;

        // The extension comes from the MIME type, e.g. "image/png" with name "photo" gives
        // "photo.png"; unknown types keep the name as given.
        final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension != null) {
            result = displayName + "." + extension;
        }
        else {
            result = displayName;
        }

        File target = new File(a, result);
        try {
            // An already existing file is still returned wrapped; only an IOException yields null.
            target.createNewFile();
            return new b(this, target);
        } catch (IOException e) {
            Log.w("DocumentFile", "Failed to createFile: " + e);
            return null;
        }
    }

    @Override
    public Uri a() {
        return Uri.fromFile(a);
    }
}
