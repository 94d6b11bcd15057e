/*
 * Stores albums and photos in a SQLite file through a nested SQLiteOpenHelper, which creates both
 * tables on first open and seeds album 1, plus albums 2 to 5 in the real database. The constructor
 * picks the file name from the fakeDb flag. open() must run before any other method, because the
 * database field stays null until then. Album methods insert, rename, delete and list albums with
 * their photo counts; photo methods insert, update single columns, move, delete and list the
 * photos of one album. Cursors are returned already moved to their first row, and close() releases
 * the helper's connection.
 */
package com.dalleto.secretphotos.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalleto.secretphotos.R;
import com.dalleto.secretphotos.model.Album;
import com.dalleto.secretphotos.model.Photo;

public class PhotoDatabase {

    /**
     * Shared by every instance and read by DatabaseHelper's constructor, so it must hold the right
     * name before the helper is built; the most recently constructed instance decides it.
     */
    static String databaseName = "spds";
    final Context context;
    SQLiteDatabase database;
    DatabaseHelper helper;

    public PhotoDatabase(Context cx, boolean fakeDb) {
        this.context = cx;

        // true selects the separate file "spdsf", which also gets only album 1 when it is created.
        if (fakeDb) {
            databaseName = "spdsf";
        } else {
            databaseName = "spds";
        }

        // Created after databaseName is set, because the helper passes that static field to
        // SQLiteOpenHelper.
        helper = new DatabaseHelper(this.context, fakeDb);
    }

    /** Methods for albums */

    public long insertAlbum(Album album, boolean ignoreId) {

        // With ignoreId true the albumid column is left out so SQLite's autoincrement picks it;
        // returns the new row id, or -1 when the insert fails.
        ContentValues initialValues = new ContentValues();

        if (!ignoreId) {
            initialValues.put("albumid", album.getAlbumId());
        }

        initialValues.put("albumname", album.getAlbumName());

        return database.insert("albums", null, initialValues);
    }

    public boolean updateAlbum(Album album) {

        ContentValues cv = new ContentValues();
        cv.put("albumid", album.getAlbumId());
        cv.put("albumname", album.getAlbumName());

        // Matches the row by albumid, so only the name really changes; true when at least one row
        // was updated.
        return database.update("albums", cv, "albumid=" + album.getAlbumId(), null) > 0;
    }

    public boolean deleteAlbum(long albumId) {

        boolean result = false;

        // Album 1 is the fallback album and is never deleted; passing 1 returns false without
        // touching anything.
        if (albumId != 1) {
            //move all files in the folder to the default folder
            ContentValues values = new ContentValues();
            // Photos are moved to album 1 before the album row goes, so none keep pointing at a
            // removed album id.
            values.put("photoalbumid", 1);

            database.update("photos", values,
                    "photoalbumid = " + albumId, null);

            //delete the album itself
            int status = database.delete("albums",
                    "albumid = " + albumId, null);

            // The result reflects only the album row: an id with no album row still runs the photo
            // update, which then matches nothing, and the method returns false.
            if (status > 0) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    public Cursor queryAlbums(int sortType) {

        String query = "";

        // sortType 0 orders by albumid and any other value by albumname. The LEFT JOIN keeps
        // albums without photos, and count(photoalbumid) skips the NULLs they join to. An empty
        // album therefore gets nphotos 0, and an album with three photos gets 3, since also
        // grouping by photoalbumid adds no split where it equals albumid.
        if (sortType == 0) {
            query = "SELECT albumid, albumname, count(photoalbumid) as nphotos "
                    + "FROM albums A LEFT JOIN photos B ON A.albumid = B.photoalbumid "
                    + "GROUP BY albumid, albumname, photoalbumid " + "ORDER BY albumid ASC;";
        } else {
            query = "SELECT albumid, albumname, count(photoalbumid) as nphotos "
                    + "FROM albums A LEFT JOIN photos B ON A.albumid = B.photoalbumid "
                    + "GROUP BY albumid, albumname, photoalbumid "
                    + "ORDER BY albumname ASC;";
        }

        Cursor albumsQuery = database.rawQuery(query, null);

        if (albumsQuery != null) {
            // Moves to the first row so callers can read at once; on an empty result there is no
            // row to read, so check getCount first.
            albumsQuery.moveToFirst();
        }

        return albumsQuery;
    }

    /** Methods for photos */

    public long insertPhoto(Photo photo, boolean ignoreId) {

        ContentValues initialValues = new ContentValues();

        // Same id rule as insertAlbum; every other Photo field is copied into its column,
        // including the album the photo belongs to.
        if (!ignoreId) {
            initialValues.put("photoid", photo.getPhotoId());
        }

        initialValues.put("originalname", photo.getOriginalName());
        initialValues.put("originaltype", photo.getOriginalType());
        initialValues.put("encryptedname", photo.getEncryptedName());
        initialValues.put("encryptionpath", photo.getEncryptionPath());
        initialValues.put("encryptionkey", photo.getEncryptionKey());
        initialValues.put("size", photo.getSize());
        initialValues.put("width", photo.getWidth());
        initialValues.put("height", photo.getHeight());
        initialValues.put("dateadded", photo.getDateAdded());
        initialValues.put("mediatype", photo.getMediaType());
        initialValues.put("rotation", photo.getRotation());
        initialValues.put("photoalbumid", photo.getAlbumId());

        return database.insert("photos", null, initialValues);
    }

    public Cursor queryPhotos(long albumId, int sortType) {

        String order = null;

        // sortType 0 passes no ORDER BY, leaving row order to SQLite; any other value sorts by
        // originalname.
        if (sortType == 0) {
            order = null;
        } else {
            order = "originalname";
        }

        // Columns come back in this order, the same as in queryRecentPhotos, so code reading them
        // by index works with either cursor.
        Cursor photosQuery = database.query("photos", new String[] { "photoid", "originalname",
                        "originaltype", "encryptedname", "encryptionpath", "encryptionkey", "size",
                        "width", "height", "dateadded", "mediatype", "rotation", "photoalbumid" },
                "photoalbumid = " + albumId, null, null, null, order, null);

        if (photosQuery != null) {
            photosQuery.moveToFirst();
        }

        return photosQuery;
    }

    public boolean updatePhoto(Photo photo) {

        ContentValues cv = new ContentValues();
        // Only originalname is changed; the photoid put here equals the id of the matched row.
        cv.put("photoid", photo.getPhotoId());
        cv.put("originalname", photo.getOriginalName());

        return database.update("photos", cv, "photoid=" + photo.getPhotoId(), null) > 0;
    }

    /**
     * Lists one album's photos newest first by dateadded, with the same columns and cursor
     * positioning as queryPhotos.
     */
    public Cursor queryRecentPhotos(long albumId) {

        //photos query
        Cursor photosQuery = database.query("photos", new String[] {
                        "photoid", "originalname", "originaltype", "encryptedname",
                        "encryptionpath", "encryptionkey", "size", "width", "height",
                        "dateadded", "mediatype", "rotation", "photoalbumid"
                }, "photoalbumid = " + albumId, null, null, null,
                "dateadded DESC ", null);

        if (photosQuery != null) {
            photosQuery.moveToFirst();
        }

        return photosQuery;
    }

    public boolean deletePhoto(long photoId) {

        // Removes only the database row; true when a row with that id existed.
        int status = database.delete("photos", "photoid = " + photoId, null);

        if (status > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean updatePhotoRotation(Photo photo) {

        ContentValues cv = new ContentValues();
        cv.put("photoid", photo.getPhotoId());
        // Only rotation is written, so the stored value becomes whatever the Photo currently
        // holds.
        cv.put("rotation", photo.getRotation());

        return database.update("photos", cv, "photoid=" + photo.getPhotoId(), null) > 0;
    }

    public boolean movePhotos(long photoId, long toAlbumId) {

        ContentValues values = new ContentValues();
        // Reassigns the single photo matched by photoid to toAlbumId; true when that photo row
        // exists.
        values.put("photoalbumid", toAlbumId);

        return database.update("photos", values, "photoid=" + photoId,
                null) > 0;
    }

    public PhotoDatabase open() {

        // getWritableDatabase creates the file and runs onCreate on first use; returning this
        // allows new PhotoDatabase(cx, flag).open() in one expression.
        database = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closes the connection opened by open(); the database field still references it
        // afterwards, so call open() again before further use.
        helper.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private Context context;
        /**
         * Holds the constructor's fakeDb flag; when true, onCreate skips albums 2 to 5.
         */
        private boolean populateSampleData = false;

        DatabaseHelper(Context cx, boolean fakeDb) {
            // Version 1: onCreate runs once per file, and onUpgrade would only run if this number
            // rose.
            super(cx, databaseName, null, 1);

            this.context = cx;
            this.populateSampleData = fakeDb;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            try {

                // Both tables use autoincrement keys; photos.photoalbumid refers to albums.albumid
                // only by convention, with no foreign key.
                db.execSQL("create table albums (albumid integer primary key autoincrement, "
                        + "albumname text);");

                db.execSQL("create table photos (photoid integer primary key autoincrement, "
                        + "originalname text, originaltype text, encryptedname text, "
                        + "encryptionpath text, encryptionkey text, size long, width integer, "
                        + "height integer, dateadded long, mediatype integer, "
                        + "rotation integer, photoalbumid integer);");

                // Album 1 is created in both databases, and deleteAlbum relies on it as the
                // fallback target.
                db.execSQL("insert into albums (albumid, albumname) values (1, '"
                        + context.getString(R.string.album_default) + "')");

                String[] defaultAlbums = new String[] {
                        "insert into albums (albumid, albumname) values (2, '"
                                + context.getString(R.string.album_my_love) + "')",
                        "insert into albums (albumid, albumname) values (3, '"
                                + context.getString(R.string.album_my_family) + "')",
                        "insert into albums (albumid, albumname) values (4, '"
                                + context.getString(R.string.album_special_person) + "')",
                        "insert into albums (albumid, albumname) values (5, '"
                                + context.getString(R.string.album_secret_documents) + "')"
                };

                // the extra default albums are only created in the real database
                if (!populateSampleData) {
                    // Runs only for the real database, inserting albums 2 to 5 with localized
                    // names.
                    for (int i = 0; i < defaultAlbums.length; i++) {
                        db.execSQL(defaultAlbums[i]);
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
