/*
 * Stores device push notifications in a SQLite table and lists them for one device. saveNotify
 * appends a row for a cid, and onCreate reads that device's rows through loadMessages and binds
 * them to a two-line list. Both static methods are synchronized on the class and each opens and
 * closes its own connection, so a save and a load never run at the same time. onCreate takes the
 * client from SSUDPClientGroup by the passed position and, once the list is built, copies the
 * device's remote message id into its local one.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPClientNotify;

/**
 * The notifications of the device at "device_position", newest first, from the store at
 * FilePathManager.pushMsgDatabaseName. Opening the screen marks them read.
 */
public class PushMessageList extends Activity {

    /**
     * The autoincrement _id gives insertion order, which loadMessages sorts on for newest first;
     * time holds whole seconds since the epoch.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS pushmsg ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT, msgid INTEGER, msg TEXT, time INTEGER)";

    private SSUDPClient client;

    /**
     * The table is created on every open, so the first save or load on a fresh file does not fail
     * for a missing table; the caller must close the returned connection.
     */
    private static SQLiteDatabase openStore() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FilePathManager.pushMsgDatabaseName, null);
        db.execSQL(CREATE_TABLE);
        return db;
    }

    /**
     * Stores a parsed notify for the device cid with the arrival time in seconds. The text is the
     * message after its version line. Nothing is stored before the paths are set up or when the
     * store cannot be opened.
     */
    public static synchronized void saveNotify(String cid, SSUDPClientNotify notify) {
        if (FilePathManager.pushMsgDatabaseName == null || notify.buffer == null) {
            return;
        }
        // Decodes exactly msgLens bytes starting at msgOffset as UTF-8, not the whole buffer.
        String msg = new String(notify.buffer, notify.msgOffset, notify.msgLens, Charset.forName("UTF-8"));
        ContentValues values = new ContentValues();
        values.put("cid", cid);
        values.put("msgid", notify.msgid);
        // indexOf returns -1 when there is no newline, so the +1 makes it 0 and the whole text is
        // kept; "v1\nhello" is stored as "hello".
        values.put("msg", msg.substring(msg.indexOf('\n') + 1));
        // Milliseconds are cut to seconds by integer division, so 1234567 ms is stored as 1234.
        values.put("time", System.currentTimeMillis() / 1000);
        // An SQLiteException is only printed, so the caller gets no sign that the notify was
        // dropped.
        try {
            SQLiteDatabase db = openStore();
            try {
                db.insert("pushmsg", null, values);
            } finally {
                db.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows of the device cid, newest first, as maps with "msg" and "time" (formatted).
     */
    private static synchronized List<Map<String, String>> loadMessages(String cid) {
        List<Map<String, String>> rows = new ArrayList<>();
        // An empty list makes the ListView show its empty view.
        if (FilePathManager.pushMsgDatabaseName == null) {
            return rows;
        }
        // The pattern uses the device's default time zone, and the formatter is built on each call
        // rather than shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            SQLiteDatabase db = openStore();
            try {
                // cid is bound as a parameter rather than spliced into the SQL text.
                Cursor cursor = db.rawQuery("SELECT msg, time FROM pushmsg WHERE cid = ? ORDER BY _id DESC",
                        new String[]{cid});
                while (cursor.moveToNext()) {
                    Map<String, String> row = new HashMap<>();
                    row.put("msg", cursor.getString(0));
                    // The stored seconds are multiplied by 1000 because Date takes milliseconds;
                    // 1234 becomes 1234000.
                    row.put("time", format.format(new Date(cursor.getLong(1) * 1000)));
                    rows.add(row);
                }
                cursor.close();
            } finally {
                db.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rows;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_message_list);
        // A missing extra falls back to position 0; a position outside clientArrayList makes get
        // throw.
        int position = getIntent().getIntExtra("device_position", 0);
        client = SSUDPClientGroup.getInstance().clientArrayList.get(position);
        findViewById(R.id.push_message_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.push_message_list);
        listView.setEmptyView(findViewById(R.id.push_message_empty));
        // The keys "msg" and "time" are bound to text1 and text2, so each row shows the message
        // with its time below it.
        listView.setAdapter(new SimpleAdapter(this, loadMessages(client.clientCfg.strcid),
                android.R.layout.simple_list_item_2, new String[]{"msg", "time"},
                new int[]{android.R.id.text1, android.R.id.text2}));
        // This runs on every open, even when the list is empty, and it runs after the rows are
        // loaded.
        client.device.localMsgid = client.device.remoteMsgid;
    }
}
