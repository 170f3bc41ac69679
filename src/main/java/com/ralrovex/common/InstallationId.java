/*
 * Gives the app a per-installation id: a random UUID written once to a file named INSTALLATION in
 * the app's files directory, then read back on later calls and cached in a static field.
 */
package com.ralrovex.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static String installationId = null;

    /**
     * Synchronized so that concurrent first calls create the file only once; later calls return
     * the cached value without touching the file. Any I/O failure surfaces as a RuntimeException.
     */
    public synchronized static String getInstallationId(Context context)
    {
        if (installationId == null)
        {
             File installation = new File(context.getFilesDir(), "INSTALLATION");
             try
             {
                 if (!installation.exists())
                     createInstallationFile(installation);
                 installationId = readFile(installation);
             }
             catch (Exception e)
             {
                 throw new RuntimeException(e);
             }
        }
        return installationId;
    }

    private static String readFile(File installation) throws IOException
    {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int)f.length()];
        f.readFully(bytes);
        f.close();
        // Decodes with the platform default charset; the UUID's ASCII text reads back unchanged.
        return new String(bytes);
    }

    private static void createInstallationFile(File installation) throws IOException
    {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        try {
            out.write(id.getBytes());
        } catch (IOException e) {
            // No empty file is left to be read as the id next time.
            installation.delete();
            throw e;
        } finally {
            out.close();
        }
    }
}
