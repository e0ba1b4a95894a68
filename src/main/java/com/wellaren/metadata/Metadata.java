/*
 * Holds the bundled metadata JSON as Gson reads it, and load reads the whole file on the calling
 * thread. The initialised fields keep their defaults for any section the file leaves out.
 */
package com.wellaren.metadata;

import android.content.Context;

import com.google.gson.Gson;
import com.gospel.music.tza.R;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What the app ships in res/raw/metadata.json: its settings, modules, their feeds and
 * the SQL of its query modules.
 */
public class Metadata {
    public MetadataSetting MetadataSetting = new MetadataSetting();
    public List<MetadataModule> MetadataModules = new ArrayList<>();
    public List<MetadataModuleFeed> MetadataModuleFeeds = new ArrayList<>();
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls = new ArrayList<>();

    public static Metadata load(Context context) {
        try (Reader reader = new InputStreamReader(context.getResources().openRawResource(R.raw.metadata),
                StandardCharsets.UTF_8)) {
            // Gson fills fields by matching their names to the JSON keys exactly, capitals
            // included.
            return new Gson().fromJson(reader, Metadata.class);
        } catch (java.io.IOException ex) {
            // A read failure becomes an unchecked exception, so callers handle no IOException;
            // try-with-resources closes the reader either way.
            throw new IllegalStateException("metadata.json cannot be read", ex);
        }
    }
}
