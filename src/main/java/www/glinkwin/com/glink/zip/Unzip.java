/*
 * Streams an asset through ZipInputStream and writes each file entry under the output directory.
 * Directories come from directory entries or from missing parent paths, and all entries share one
 * 8 KB buffer.
 */
package www.glinkwin.com.glink.zip;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Extracts a zip file from the app's assets. */
public class Unzip {

	/**
	 * Extracts the asset assetName into outDir (created if missing). Existing files are replaced
	 * only when overwrite is true.
	 */
	public static void unZip(Context context, String assetName, String outDir, boolean overwrite) throws IOException {
		File root = new File(outDir);
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IOException("cannot create " + outDir);
		}
		InputStream in = context.getAssets().open(assetName);
		ZipInputStream zin = new ZipInputStream(in);
		try {
			byte[] buf = new byte[8192];
			ZipEntry entry;
			// getNextEntry moves the stream to the start of the next entry's data, so the read
			// loop below stops at the end of that entry.
			while ((entry = zin.getNextEntry()) != null) {
				File f = new File(root, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// A skipped entry's data is left unread; the next getNextEntry moves past it.
				if (f.exists() && !overwrite) {
					continue;
				}
				File parent = f.getParentFile();
				// Parent directories are made here as well because an archive may contain no
				// directory entries.
				if (parent != null && !parent.isDirectory()) {
					parent.mkdirs();
				}
				OutputStream out = new FileOutputStream(f);
				try {
					int n;
					while ((n = zin.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zin.close();
		}
	}
}
