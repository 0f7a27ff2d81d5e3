package www.glinkwin.com.glink.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import www.glinkwin.com.glink.ssudp.ClientConfig;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

/**
 * The saved devices, in SQLite at FilePathManager.deviceDatabaseName, and one SSUDPClient per
 * saved device in SSUDPClientGroup, in the order the devices were added.
 */
public class DataBase {
	private static final String TAG = "DataBase";
	private static final String TABLE = "device";

	private static DataBase singleton = null;

	private SQLiteDatabase db;
	/** This app's id sent to devices (ClientConfig.struuid), made once and kept. */
	private String uuid;
	private Context appContext;

	private DataBase() {
	}

	public static synchronized DataBase getInstance() {
		if (singleton == null) {
			singleton = new DataBase();
		}
		return singleton;
	}

	/**
	 * Opens the database and makes the group hold one client per saved device. Runs twice per
	 * launch: clients already in the group are kept, so a second call changes nothing.
	 */
	public synchronized boolean deviceInit(Context ctx) {
		remember(ctx);
		SQLiteDatabase d = open();
		if (d == null) {
			return false;
		}
		ArrayList<String[]> rows = new ArrayList<String[]>();
		Cursor c = d.query(TABLE, new String[] { "cid", "name", "pwd" }, null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				rows.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
			}
		} finally {
			c.close();
		}
		SSUDPClientGroup group = SSUDPClientGroup.getInstance();
		for (String[] row : rows) {
			if (findClient(row[0]) == null) {
				FilePathManager.initUsrPath(row[0]);
				group.addClient(newClient(row[0], row[1], row[2]), appContext);
			}
		}
		return true;
	}

	/**
	 * Saves the device. A new CID gets its folders and a client at the end of the group; for a
	 * known one the client takes the new name and password.
	 */
	public synchronized void addDevice(Context ctx, String cid, String name, String pwd) {
		remember(ctx);
		SQLiteDatabase d = open();
		if (d != null) {
			ContentValues v = new ContentValues();
			v.put("name", name);
			v.put("pwd", pwd);
			if (d.update(TABLE, v, "cid=?", new String[] { cid }) == 0) {
				v.put("cid", cid);
				d.insert(TABLE, null, v);
			}
		}
		SSUDPClient client = findClient(cid);
		if (client == null) {
			FilePathManager.initUsrPath(cid);
			SSUDPClientGroup.getInstance().addClient(newClient(cid, name, pwd), appContext);
		} else {
			client.device.name = name;
			client.device.strpwd = pwd;
			client.clientCfg.strpwd = pwd;
		}
	}

	/** Removes the saved device and destroys its client. Its folders and files stay. */
	public synchronized void deleteDevice(String cid) {
		SQLiteDatabase d = open();
		if (d != null) {
			d.delete(TABLE, "cid=?", new String[] { cid });
		}
		SSUDPClient client = findClient(cid);
		if (client != null) {
			SSUDPClientGroup.getInstance().removeClient(client);
		}
	}

	/**
	 * Runs the caller's SET clause (for example "name='a',pwd='b'", quotes already doubled) on
	 * the device's row. The caller changes the client itself.
	 */
	public synchronized void updateDevice(String cid, String setClause) {
		SQLiteDatabase d = open();
		if (d == null) {
			return;
		}
		d.execSQL("UPDATE " + TABLE + " SET " + setClause + " WHERE cid=?", new Object[] { cid });
	}

	private void remember(Context ctx) {
		if (ctx == null) {
			return;
		}
		appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		if (uuid == null) {
			SharedPreferences sp = appContext.getSharedPreferences("glink_database", Context.MODE_PRIVATE);
			uuid = sp.getString("uuid", null);
			if (uuid == null) {
				// 32 hex digits; the link sends the first 16 bytes.
				uuid = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString("uuid", uuid).commit();
			}
		}
	}

	/** The database at FilePathManager.deviceDatabaseName, opened on first use. */
	private SQLiteDatabase open() {
		String path = FilePathManager.deviceDatabaseName;
		if (path == null) {
			return null;
		}
		if (db == null) {
			try {
				new File(path).getParentFile().mkdirs();
				db = SQLiteDatabase.openOrCreateDatabase(path, null);
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
						+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT NOT NULL UNIQUE, name TEXT, pwd TEXT)");
			} catch (RuntimeException e) {
				Log.e(TAG, "open " + path, e);
				db = null;
			}
		}
		return db;
	}

	private SSUDPClient findClient(String cid) {
		for (SSUDPClient client : SSUDPClientGroup.getInstance().clientArrayList) {
			if (client.clientCfg.strcid != null && client.clientCfg.strcid.equals(cid)) {
				return client;
			}
		}
		return null;
	}

	private SSUDPClient newClient(String cid, String name, String pwd) {
		ClientConfig cfg = new ClientConfig();
		cfg.strcid = cid;
		cfg.strpwd = pwd;
		cfg.struuid = uuid;
		SSUDPClient client = new SSUDPClient(cfg, appContext);
		client.device.strcid = cid;
		client.device.name = name;
		client.device.strpwd = pwd;
		return client;
	}
}
