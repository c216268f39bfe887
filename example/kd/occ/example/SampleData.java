package kd.occ.example;

import kd.bos.db.DB;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * The sample data set the example and the tests start from: the store is emptied and filled from
 * data/*.json, the serial tables are created anew and filled from data/serial.sql.
 */
public final class SampleData {
    private static final String[] FILES = {"base", "forms", "serial", "convert"};

    private SampleData() {
    }

    public static void load() {
        // The store is emptied and the serial tables rebuilt before loading, so repeated loads
        // start alike; a file whose text is null is skipped.
        DataStore.clear();
        DB.resetAndRun("sql/serial-schema.sql", "data/serial.sql");
        for (String file : FILES) {
            String json = MetadataServiceHelper.readText("data/" + file + ".json");
            if (json != null) {
                DataStore.loadJson(json);
            }
        }
    }
}
