package com.garsatro.apdk.data;

import android.content.Context;

/**
 * Holds the one DatabaseAdapter that the DAOs use. Application.init creates it at startup.
 */
public class DatabaseHelper {
    private static DatabaseAdapter sDatabase;

    public static void setHelper(Context context) {
        if (sDatabase == null) {
            sDatabase = new DatabaseAdapter(context);
        }
    }

    public static DatabaseAdapter getDatabase() {
        return sDatabase;
    }
}
