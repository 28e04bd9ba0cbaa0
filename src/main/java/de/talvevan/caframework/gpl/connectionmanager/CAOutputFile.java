/*
 * Gives write access to a file, named by its hash inside a directory, alongside its database
 * record. A stream is opened only while the status is DOWNLOADING, and getOutputStream returns
 * null otherwise. Unlike the input side, construction does not check whether the file exists.
 */
package de.talvevan.caframework.gpl.connectionmanager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class CAOutputFile extends BaseFileInfo
{
    private static final String TAG = "CAOutputFile";

    private final File mFile;

    private CAOutputFile(CADatabaseFileInfo fileInfo, File dir)
    {
        super(fileInfo);

        mFile = new File(dir, fileInfo.getHash());
        Timber.v(mFile.getAbsolutePath());
    }


    public static CAOutputFile fromCADatabaseFileInfo(CADatabaseFileInfo fileTable, File dir)
    {
        return new CAOutputFile(fileTable, dir);
    }


    private OutputStream getOpenedStream()
    {
        OutputStream stream = null;

        if (getFileStatus() == CAFileStatus.DOWNLOADING)
        {
            try
            {
                // FileOutputStream truncates an existing file, so each opened stream starts the
                // file empty; if opening fails, the status becomes ERROR.
                stream = new FileOutputStream(mFile);
            } catch (FileNotFoundException e)
            {
                Timber.e(e);
                setFileStatus(CAFileStatus.ERROR);
            }
        }

        return stream;
    }


    protected boolean fileExists()
    {
        return mFile.exists();
    }


    public OutputStream getOutputStream()
    {
        return getOpenedStream();
    }
}
