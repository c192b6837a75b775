/*
 * Extracts a gzip-compressed tar file on a background thread into a fresh temporary directory,
 * then moves that directory to the destination on the main thread. Arguments arrive as an Object
 * array ordered archive File, destination File, BaseProject.LoadSuiteHandler. doInBackground keeps
 * the last two in fields for the main-thread callbacks. Percent progress goes to
 * onExtractSuiteProgress and the outcome to onLoadSuiteSucceeded or onLoadSuiteFailed.
 */
package com.belsaria.ikonclient;

import android.os.AsyncTask;

import com.belsaria.ikonclient.objects.BaseProject;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class UnTarGzAsyncTask extends AsyncTask<Object, Integer, String> {
    private File destDir;
    private BaseProject.LoadSuiteHandler handler;
    private File tempDir;

    @Override
    protected String doInBackground(Object... objects) {
        // A null result means success; any exception's message becomes the result, and the archive
        // file is deleted.
        String message = null;
        File tarGzFile = (File) objects[0];
        destDir = (File) objects[1];
        handler = (BaseProject.LoadSuiteHandler) objects[2];
        try {
            tempDir = Files.createTempDir();

            int readCount;
            publishProgress(0);
            FileInputStream fin = new FileInputStream(tarGzFile);
            long size = fin.getChannel().size();
            BufferedInputStream in = new BufferedInputStream(fin);
            GzipCompressorInputStream gzIn = new GzipCompressorInputStream(in);
            TarArchiveInputStream tarIn = new TarArchiveInputStream(gzIn);

            String root = tempDir.getCanonicalPath();
            TarArchiveEntry entry;
            while ((entry = (TarArchiveEntry) tarIn.getNextEntry()) != null) {
                // On cancel the loops stop early. AsyncTask then calls onCancelled instead of
                // onPostExecute, so no result callback is sent.
                if (isCancelled()) break;
                // Every "./" is removed, so "./data/a.db" becomes "data/a.db".
                String name = entry.getName().replace("./", "");
                File file = new File(tempDir, name);
                String path = file.getCanonicalPath();
                // Each entry's canonical path must equal root or lie under root plus a separator,
                // otherwise extraction aborts. The separator keeps a sibling such as /tmp/abc2
                // from matching root /tmp/abc.
                if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                    throw new IOException("Entry outside the archive's folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    dirChecker(file);
                } else {
                    // The parent directory is created on demand because a file entry may come
                    // before any directory entry for its folder.
                    dirChecker(file.getParentFile());
                    FileOutputStream fout = new FileOutputStream(file);
                    byte[] buffer = new byte[32768];
                    while ((readCount = tarIn.read(buffer)) != -1) {
                        if (isCancelled()) break;
                        fout.write(buffer, 0, readCount);
                        // Progress uses the read position in the compressed file, which runs ahead
                        // of extraction by what the buffers hold; position 5000000 of a
                        // 20000000-byte archive reports 25.
                        publishProgress((int) ((((float) fin.getChannel().position()) / size) * 100));
                    }
                    fout.close();
                }
            }
            tarIn.close();
        } catch (Exception e) {
            tarGzFile.delete();
            message = e.getLocalizedMessage();
        }
        return message;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        handler.onExtractSuiteProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String message) {
        if (message == null) {
            // mkdirs returns false when destDir already exists, so isDirectory decides. renameTo
            // signals failure by returning false, which is reported with an empty message.
            if ((!destDir.mkdirs() && !destDir.isDirectory()) || !tempDir.renameTo(destDir)) {
                handler.onLoadSuiteFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, false, false, "");
            } else {
                handler.onLoadSuiteSucceeded(destDir);
            }
        } else {
            handler.onLoadSuiteFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, false, false, message);
        }
    }

    /**
     * True when file is already a directory or was created together with any missing parents.
     */
    private boolean dirChecker(File file) {
        return file.isDirectory() || file.mkdirs();
    }
}
