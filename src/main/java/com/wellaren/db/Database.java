package com.wellaren.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellaren.data.Module;
import com.wellaren.metadata.Metadata;
import com.wellaren.metadata.MetadataModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database, seeded from the shipped metadata when first created.
 */
public class Database extends SQLiteOpenHelper {
    public static final String NAME = "app.db";
    public final Metadata metadata;

    public Database(Context context, Metadata metadata) {
        super(context, NAME, null, 1);
        this.metadata = metadata;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE modules (id INTEGER PRIMARY KEY, guid TEXT, name TEXT, type TEXT,"
                + " layout TEXT, json_data TEXT, active INTEGER NOT NULL DEFAULT 1, sort INTEGER)");
        int sort = 0;
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("id", m.Id);
            values.put("guid", m.Guid);
            values.put("name", m.Name);
            values.put("type", m.Type);
            values.put("layout", m.Layout);
            values.put("json_data", m.JsonData);
            values.put("sort", sort++);
            db.insert("modules", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Module getModule(long moduleId) {
        List<Module> modules = queryModules("id = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    /**
     * The active modules in their shipped order.
     */
    public List<Module> getModules() {
        return queryModules("active = 1", null);
    }

    private List<Module> queryModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("modules",
                new String[]{"id", "guid", "name", "type", "layout", "json_data"}, where, args, null, null, "sort")) {
            while (c.moveToNext()) {
                Module module = new Module();
                module.setModuleId(c.getLong(0));
                module.setGuid(c.getString(1));
                module.setName(c.getString(2));
                module.setType(c.getString(3));
                module.setLayout(c.getString(4));
                module.setJsonData(c.getString(5));
                modules.add(module);
            }
        }
        return modules;
    }
}
