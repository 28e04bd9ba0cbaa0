/*
 * Gives read access to a stored file, named by its hash inside a directory, together with its
 * database record. Construction downgrades the status to NOT_EXISTS when the file is absent.
 * getInputStream opens a new stream only while the status is READY and returns null otherwise.
 */
package de.talvevan.caframework.gpl.connectionmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import timber.log.Timber;

public class CAInputFile extends BaseFileInfo
{
    private static final String TAG = "CAInputFile";

    private final File mFile;

    private CAInputFile(CADatabaseFileInfo fileInfo, File dir)
    {
        super(fileInfo);

        mFile = new File(dir, fileInfo.getHash());
        Timber.v(mFile.getAbsolutePath());

        if (!mFile.exists())
        {
            setFileStatus(CAFileStatus.NOT_EXISTS);
        }
    }


    public CAInputFile(CAInputFile inputFile)
    {
        super(inputFile);

        mFile = inputFile.mFile.getAbsoluteFile();

        if (!mFile.exists())
        {
            setFileStatus(CAFileStatus.NOT_EXISTS);
        }
    }


    public static CAInputFile fromCADatabaseFileInfo(CADatabaseFileInfo fileTable, File dir)
    {
        return new CAInputFile(fileTable, dir);
    }


    private InputStream getOpenedStream()
    {

        InputStream stream = null;

        if (getFileStatus() == CAFileStatus.READY)
        {

            try
            {
                stream = new FileInputStream(mFile);
            } catch (FileNotFoundException e)
            {
                Timber.e(e);
                // A failed open also marks the record NOT_EXISTS, so later calls return null
                // without trying to open the file again.
                setFileStatus(CAFileStatus.NOT_EXISTS);
            }
        }

        return stream;
    }


    /**
     * Each call opens a new stream, which the caller owns and must close.
     */
    public InputStream getInputStream()
    {
        return getOpenedStream();
    }
}
