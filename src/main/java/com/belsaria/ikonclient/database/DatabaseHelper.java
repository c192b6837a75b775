/*
 * Keeps one shared SQLite helper for the "projects" table and serves every project read and write
 * in the app. On first open it builds the schema by running the SQL statements listed in an XML
 * raw resource. Upgrading from version 3 rebuilds the table into the current column layout. A
 * hidden current project id, set whenever a project is fetched or created, is used by the
 * "current" accessors. The project list can get a tutorial row merged in front of the stored rows.
 */
package com.belsaria.ikonclient.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.belsaria.ikonclient.MainApplication;
import com.belsaria.ikonclient.R;
import com.belsaria.ikonclient.SettingsFragment;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.TutorialProject;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * onUpgrade handles only an old version of 3, so raising this number needs a matching case
     * there.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "User_Data.sqlite";
    private static final String TABLE_PROJECTS = "projects";
    
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Lazily created by getInstance and then reused for the life of the process.
     */
    private static DatabaseHelper sInstance;
    private final Context context;

    /**
     * Synchronized so two threads making the first call still get one instance. Only the
     * application context is kept, so this static field never holds an Activity alive.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null)
            sInstance = new DatabaseHelper(context.getApplicationContext());
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    /**
     * Parses R.raw.sql as XML and runs the text of each "statement" element in document order. A
     * statement that depends on another must therefore come after it in the resource. Any error
     * stops the loop, and statements already run stay applied.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            InputStream fin = context.getResources().openRawResource(R.raw.sql);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();

            Document document = docBuilder.parse(fin, null);
            fin.close();

            NodeList nodeList = document.getElementsByTagName("statement");
            int lengthNodeList = nodeList.getLength();

            for (int i = 0; i < lengthNodeList; i++) {
                Node node = nodeList.item(i);

                // Only the first child node is read, so the whole statement must be one text node
                // with no markup or comment before it.
                String sqlStatement = node.getChildNodes().item(0).getNodeValue(); // here is the SQL line

                db.execSQL(sqlStatement);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Only version 3 is handled, and it brings the table straight to the current layout. Any other
     * old version throws. The stored default project is copied into preferences first, because the
     * rebuilt table has no is_default column.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        switch (oldVersion) {
            case 3:
                try {
                    Cursor cursor = db.rawQuery("SELECT _id FROM " + TABLE_PROJECTS + " WHERE is_default = 1;", null);

                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                // Only the first row with is_default = 1 is kept as the default
                                // project id.
                                context.getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE)
                                        .edit().putLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, cursor.getLong(0)).apply();
                            }
                        } finally {
                            cursor.close();
                        }
                    }

                    // The new layout is built in a temporary table, filled from the old rows, and
                    // then swapped in by a drop and a rename.
                    db.execSQL("CREATE TABLE temp (_id INTEGER PRIMARY KEY AUTOINCREMENT, label VARCHAR, username VARCHAR, password VARCHAR, host VARCHAR, port INTEGER, https INTEGER DEFAULT 1, ssid VARCHAR, remoteHost VARCHAR, remotePort INTEGER, remoteHttps INTEGER DEFAULT 1, useLocalContents INTEGER DEFAULT 1);");
                    // The INSERT has no column list, so the select order must match the temp
                    // table's columns. For example, private_ip fills host, the constant 443 fills
                    // port, public_ip fills remoteHost and public_port fills remotePort, and all
                    // three flags become 1.
                    db.execSQL("INSERT INTO temp SELECT _id, label, username, password, private_ip, 443, 1, ssid, public_ip, public_port, 1, 1 FROM " + TABLE_PROJECTS + ";");
                    db.execSQL("DROP TABLE " + TABLE_PROJECTS + ";");
                    // "Temp" names the same table as "temp" because SQLite identifiers are
                    // case-insensitive.
                    db.execSQL("ALTER TABLE Temp RENAME TO " + TABLE_PROJECTS + ";");
                } catch (Exception e) {
                }

                // Returns here so the version 3 case never falls through into the throwing
                // default.
                return;

            default:
                throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

    /**
     * Set by getProject and createProject. It stays 0 until one of them runs.
     */
    private long currentProjectId;

    private long getCurrentProjectId() {
        return currentProjectId;
    }

    /**
     * Writes to whichever project was most recently fetched or created through this helper.
     */
    public void updateCurrentProject(ContentValues values) {
        updateProject(getCurrentProjectId(), values);
    }

    @SuppressWarnings("SameParameterValue")
    public String getCurrentProjectString(String name, String defaultValue) {
        return getProjectString(getCurrentProjectId(), name, defaultValue);
    }

    public boolean getCurrentProjectBoolean(String name, boolean defaultValue) {
        return getProjectBoolean(getCurrentProjectId(), name, defaultValue);
    }

    /**
     * Database rows come sorted by label. When the tutorial is enabled, its cursor's rows come
     * first in the merged cursor.
     */
    public Cursor getProjects() {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(TABLE_PROJECTS, null, null, null, null, null, "label");

        if (showTutorial()) {
            TutorialProject tutorialProject = new TutorialProject(context);

            Cursor[] cursors = new Cursor[2];

            cursors[0] = tutorialProject.getCursor();
            cursors[1] = cursor;

            cursor = new MergeCursor(cursors);
        }

        return cursor;
    }

    /**
     * Records id as the current project, so later "current" calls act on it.
     */
    public BaseProject getProject(long id) {
        currentProjectId = id;

        return BaseProject.newInstance(context, id);
    }

    public BaseProject getCurrentProject() {
        return getProject(currentProjectId);
    }

    /**
     * Returns defaultValue when no row has this id. A matching row whose column is NULL yields
     * null, not the default. With _id unique, the loop reads at most one row.
     */
    public String getProjectString(long id, String name, String defaultValue) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(TABLE_PROJECTS, null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);

        String value = defaultValue;

        while (cursor.moveToNext()) {
            value = cursor.getString(cursor.getColumnIndex(name));
        }

        cursor.close();

        return value;
    }

    /**
     * Same lookup as getProjectString, but reads the column as an int. It falls back to
     * defaultValue only when no row matches.
     */
    public int getProjectInt(long id, String name, int defaultValue) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(TABLE_PROJECTS, null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);

        int value = defaultValue;

        while (cursor.moveToNext()) {
            value = cursor.getInt(cursor.getColumnIndex(name));
        }

        cursor.close();

        return value;
    }

    /**
     * Only a stored 1 counts as true. A stored 2 gives false, and a missing row gives the default
     * mapped to 1 or 0 and back.
     */
    public boolean getProjectBoolean(long id, String name, boolean defaultValue) {
        return getProjectInt(id, name, defaultValue ? 1 : 0) == 1;
    }

    /**
     * Counts only the stored rows. The tutorial row added by getProjects is not included.
     */
    public long getProjectsCount() {
        SQLiteDatabase db = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, TABLE_PROJECTS);
    }

    /**
     * The insert result, the new row id or -1 on failure, becomes the current project id before
     * the project is built from it.
     */
    public BaseProject createProject(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();

        currentProjectId = db.insert(TABLE_PROJECTS, null, values);

        return getProject(currentProjectId);
    }

    /**
     * Username and password start empty, and both https flags come from boolean resources. Every
     * other column is left to the table's defaults.
     */
    public BaseProject createProject(String label) {
        ContentValues values = new ContentValues();

        values.put("label", label);
        values.put("username", "");
        values.put("password", "");
        values.put("https", context.getResources().getBoolean(R.bool.https));
        values.put("remoteHttps", context.getResources().getBoolean(R.bool.remoteHttps));

        return createProject(values);
    }

    @SuppressWarnings("SameParameterValue")
    private void updateProject(long id, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();

        db.update(TABLE_PROJECTS, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Binds each id as its own argument. For example, {4, 7} gives "_id IN (?, ?)" with arguments
     * {"4", "7"}.
     */
    public void removeProjects(long[] projects) {
        SQLiteDatabase db = getWritableDatabase();

        db.delete(TABLE_PROJECTS, "_id IN (" + getInClause(projects.length) + ")", getStringIds(projects));
    }

    /**
     * Produces one placeholder per id, separated by commas. A length of 3 gives "?, ?, ?".
     */
    private String getInClause(int length) {
        StringBuilder clause = new StringBuilder("");

        for (int i = 0; i < length; i++) {
            if (i > 0) clause.append(", ");
            clause.append("?");
        }

        return clause.toString();
    }

    private String[] getStringIds(long[] ids) {
        String[] string_ids = new String[ids.length];

        for (int i = 0; i < ids.length; i++) {
            string_ids[i] = String.valueOf(ids[i]);
        }

        return string_ids;
    }

    /**
     * Both the app-level tutorial flag and the preference must allow it. The preference counts as
     * on until it is set.
     */
    private boolean showTutorial() {
        return MainApplication.hasTutorial() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsFragment.KEY_PREF_TUTORIAL, true);
    }

}
