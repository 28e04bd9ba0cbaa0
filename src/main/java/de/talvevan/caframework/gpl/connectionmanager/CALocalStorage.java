/*
 * Stores downloaded update data on disk. Each data type's content goes in its own file under a
 * data_type directory, and the current ETag and Last-Modified values go in two files beside it.
 * Data types listed as incremental are also handed to IncrementalDataStore when written. They are
 * read back from there and then cleared. updateDataTypes is the write path, and getDataType,
 * getEtag, getLastModified and getIncrementalData are the reads.
 */
package de.talvevan.caframework.gpl.connectionmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.talvevan.caframework.DataType;
import de.talvevan.caframework.LibraryInterface;
import de.talvevan.caframework.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CALocalStorage
{
    private static final String DIR_NAME = CALocalStorage.class.getSimpleName();
    private static final String ETAG_FILE = "ETAG";
    private static final String LAST_MODIFIED_FILE = "LAST_MODIFIED";
    private static final String DATA_TYPE_DIR = "data_type";

    /**
     * Only these four names are routed to IncrementalDataStore, both when content is stored and
     * when it is read.
     */
    private final List<String> mIncrementalDataTypes = new ArrayList<>(Arrays.asList(
            "broadcastMessages",
            "locbasedMessages",
            "map",
            "dynamicPois"
    ));

    /**
     * Incremental data of a data type is removed after it has been read.
     */
    private static final boolean REMOVE_INCREMENTAL_AFTER_READ = true;

    /**
     * These are static but assigned by each constructor call, so the static getters return null
     * before any instance exists and the paths of the latest instance afterwards.
     */
    private static File mEtagFile;
    private static File mLastModifiedFile;

    private final File mDataTypeDir;
    private final Context mAppContext;
    private final LibraryInterface mLibraryInterface;

    /**
     * @param libraryInterface The library interface.
     * @param appContext       The application context.
     */
    public CALocalStorage(final LibraryInterface libraryInterface, final Context appContext)
    {
        mAppContext = appContext;
        mLibraryInterface = libraryInterface;
        // getDir creates the private directory when it is missing, and mkdirs makes sure the
        // data_type directory exists before any write.
        File dir = mAppContext.getDir(DIR_NAME, Context.MODE_PRIVATE);

        mEtagFile = new File(dir, ETAG_FILE);
        mLastModifiedFile = new File(dir, LAST_MODIFIED_FILE);
        mDataTypeDir = new File(dir, DATA_TYPE_DIR);
        mDataTypeDir.mkdirs();

        IncrementalDataStore.vacuum(mAppContext);
    }


    /**
     * Deletes all rows of the incremental data table and vacuums the database.
     */
    public void clearAllTables()
    {
        SQLiteDatabase db = null;
        SQLiteOpenHelper dbh = null;

        try
        {
            dbh = new IncrementalDataDbHelper(mAppContext);
            db = dbh.getWritableDatabase();

            // Removes the rows of every data type at once; the data type files on disk are left
            // untouched.
            db.execSQL("DELETE FROM `incremental_data`");
        } catch (Exception e)
        {
            Timber.e(e);
        } finally
        {
            if (db != null)
            {
                try
                {
                    // SQLite cannot run VACUUM inside a transaction, so it runs only when none is
                    // open, and an open one is ended instead.
                    if (db.inTransaction())
                    {
                        db.endTransaction();
                    }
                    else
                    {
                        db.execSQL("VACUUM");
                    }
                    db.close();
                } catch (Exception e)
                {
                    Timber.e(e);
                }
            }

            if (dbh != null)
            {
                try
                {
                    dbh.close();
                } catch (Exception e)
                {
                    Timber.e(e);
                }
            }
        }
    }

    public static File getEtagFile()
    {
        return mEtagFile;
    }

    public static File getLastModifiedFile()
    {
        return mLastModifiedFile;
    }


    /**
     * Writes the content to the file named after the data type, then, for incremental types only,
     * also stores it with both ETags. The result is true only if every step that ran succeeded.
     */
    private boolean updateDataType(final String dataType, final String newContent,
            final String oldEtag, final String newEtag)
    {

        boolean result;
        File dataTypeFile = new File(mDataTypeDir, dataType);
        // Rejects names that resolve outside the directory, so a data type key cannot write over
        // the ETag file or anything else.
        if (!isInsideDataTypeDir(dataTypeFile))
        {
            Timber.w("updateDataType(): invalid dataType[%s]", dataType);
            return false;
        }
        result = Utils.saveFile(dataTypeFile, newContent);

        if (result)
        {
            // handle immediately if datatype is incremental
            if (mIncrementalDataTypes.contains(dataType))
            {
                result = IncrementalDataStore.storeData(mAppContext, dataType,
                        oldEtag, newEtag,
                        newContent);
            }
        }

        Timber.v("updateDataType(): dataType[%s], lastETag[%s], currentETag[%s], result[%b]",
                dataType, oldEtag, newEtag, result);

        return result;
    }


    /**
     * Compares canonical paths with a trailing separator. With the directory /d/data_type,
     * "../ETAG" resolves to /d/ETAG and "x" to /d/data_type/x, so only "x" passes. The separator
     * also keeps a sibling such as /d/data_type2 from matching, and an IOException counts as
     * outside.
     */
    private boolean isInsideDataTypeDir(final File file)
    {
        try
        {
            String base = mDataTypeDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e)
        {
            Timber.e(e);
            return false;
        }
    }


    private boolean updateEtag(final String etag)
    {
        boolean result;

        result = Utils.saveFile(mEtagFile, etag);

        Timber.v("updateEtag(): etag[%s], result[%b]", etag, result);

        return result;
    }


    private boolean updateLastModified(final String lastModified)
    {
        boolean result;

        result = Utils.saveFile(mLastModifiedFile, lastModified);

        Timber.v("updateLastModified(): lastModified[%s], result[%b]", lastModified, result);

        return result;
    }


    public synchronized String getDataType(DataType dataType)
    {
        String content = Utils.readFile(new File(mDataTypeDir, dataType.getName()));

        Timber.v("getDataType(): dataType[%s], result[%b]", dataType.getName(), content != null);

        return content;
    }


    public synchronized String getEtag()
    {
        String content = Utils.readFile(mEtagFile);

        Timber.v("getEtag(): [%s]", content);

        return content;
    }


    /**
     * For incremental types, reads the stored items and then calls clearDataType, following the
     * remove-after-read rule. dataEtag is passed to IncrementalDataStore.getData and its first
     * element is logged as the new ETag, while oldEtag is only logged. Other types get an empty
     * list rather than null.
     */
    public synchronized List<String> getIncrementalData(DataType dataType, String oldEtag,
            String[] dataEtag)
    {
        List<String> result = null;

        if (mIncrementalDataTypes.contains(dataType.getName()))
        {
            result = IncrementalDataStore.getData(mAppContext, dataType, dataEtag);
            // incremental data is removed after it has been read
            int removed = IncrementalDataStore.clearDataType(mAppContext, dataType);

            Timber.v(
                    "getIncrementalData(): dataType[%s], etag[%s], newEtag[%s], items[%d], removedItems[%d]",
                    dataType.getName(),
                    oldEtag,
                    dataEtag[0],
                    result.size(),
                    removed
            );
        }

        return result == null ? new ArrayList<>() : result;
    }


    public String getLastModified()
    {
        String content = Utils.readFile(mLastModifiedFile);

        Timber.v("getLastModified(): [%s]", content);

        return content;
    }


    /**
     * True only when the ETag file exists and the data_type directory exists and holds at least
     * one entry; each check runs only if the previous one passed.
     */
    public synchronized boolean hasData()
    {
        boolean result;

        result = mEtagFile.exists();
        Timber.v("hasData(): has ETag [%b]", result);
        if (result)
        {
            result = mDataTypeDir.exists();
            Timber.v("hasData(): has data types dir [%b]", result);
        }
        if (result)
        {
            String[] files = mDataTypeDir.list();
            result = files != null && files.length > 0;
            Timber.v("hasData(): has entries in data types [%b]", result);
            if (files != null)
            {
                for (String file : files)
                {
                    Timber.v("hasData(): has entries in data types [%s]", file);
                }
            }
        }

        return result;
    }


    public synchronized void removeOldIncrementalItems(Date timestamp)
    {
        IncrementalDataStore.clearOldItems(mAppContext, timestamp);
    }


    /**
     * Writes every map entry, then the new ETag, then the new Last-Modified. A null map or null
     * value skips that part and leaves the stored data as it was. Any failed write makes the
     * result false, but the remaining writes still run.
     */
    public synchronized boolean updateDataTypes(HashMap<String, String> dataTypes,
            String newEtag, String newLastModified)
    {

        Timber.v("updateDataTypes(): etag[%s], lastModified[%s]", newEtag, newLastModified);

        // The previous ETag must be read before updateEtag overwrites the file, because
        // incremental entries are stored with both the old and the new ETag.
        final String oldEtag = getEtag();
        boolean result = true;

        if (dataTypes != null)
        {
            for (Map.Entry<String, String> entry : dataTypes.entrySet())
            {
                if (!updateDataType(entry.getKey(), entry.getValue(), oldEtag, newEtag))
                {
                    result = false;
                }
            }
        }

        if (newEtag != null)
        {
            if (!updateEtag(newEtag))
            {
                result = false;
            }
        }

        if (newLastModified != null)
        {
            if (!updateLastModified(newLastModified))
            {
                result = false;
            }
        }

        Timber.v("updateDataTypes(): result[%b]", result);

        return result;
    }
}
