/*
 * Keeps delivery evidence captured during an outage in a local SQLite file under the no-backup
 * directory, scoped by actor, backend and data URL. capture validates the scope and the JSON
 * payload, then, inside one transaction, either returns an identical earlier capture or inserts a
 * new row stamped with the current time. list returns a scope's rows as event objects marked
 * local-only and not server-recorded; a backend equal to LEGACY returns an inventory marker array
 * instead. list and capture are synchronized on the instance, so they never interleave.
 */
package dev.togo.rider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OutageEvidenceStore extends SQLiteOpenHelper {
  private static final String LEGACY = "new-20261110";
  private final Context app;

  public OutageEvidenceStore(Context context) {
    // The database is opened by absolute path at schema version 1; the application context is kept
    // rather than the caller's context.
    super(context, new File(context.getNoBackupFilesDir(), "outage-evidence-v1.db").getAbsolutePath(), null, 1);
    app = context.getApplicationContext();
  }
  public Context appContext() { return app; }
  /**
   * FULL synchronous mode has SQLite sync the file at each commit, so an acknowledged capture is
   * on disk before capture returns.
   */
  @Override public void onConfigure(SQLiteDatabase db) { db.execSQL("PRAGMA synchronous=FULL"); }
  /**
   * Within one actor, backend and URL scope, the primary key allows one row per event id and the
   * unique constraint allows one row per order id.
   */
  @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE evidence(actor TEXT NOT NULL,backend TEXT NOT NULL,data_url TEXT NOT NULL,event_id TEXT NOT NULL,order_id TEXT NOT NULL,exact TEXT NOT NULL,saved_at INTEGER NOT NULL,PRIMARY KEY(actor,backend,data_url,event_id),UNIQUE(actor,backend,data_url,order_id))"); }
  /**
   * Any version change throws instead of dropping or rewriting the table, so stored evidence is
   * never discarded by an upgrade.
   */
  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { throw new IllegalStateException("NO_DESTRUCTIVE_MIGRATION"); }
  /**
   * Accepts only backend "test" or "old", a non-empty actor of at most 256 characters, and an
   * https URL of at most 1024 characters; anything else throws EVIDENCE_SCOPE.
   */
  private static void scope(String actor,String backend,String url) {
    if(actor==null||actor.isEmpty()||actor.length()>256||(!"test".equals(backend)&&!"old".equals(backend))||url==null||!url.startsWith("https://")||url.length()>1024) throw new IllegalArgumentException("EVIDENCE_SCOPE");
  }
  /**
   * The stored exact text is parsed again into payload, so a row whose text is not a JSON object
   * makes this throw JSONException.
   */
  private static JSONObject event(String id,String order,String exact,long saved) throws JSONException { return new JSONObject().put("id",id).put("order_id",order).put("exact",exact).put("payload",new JSONObject(exact)).put("saved_at",saved).put("state","local_evidence_only").put("server_recorded",false); }
  /**
   * Column positions must match the SELECT lists used by list and capture: event_id, order_id,
   * exact, saved_at.
   */
  private static JSONObject row(Cursor c) throws JSONException { return event(c.getString(0),c.getString(1),c.getString(2),c.getLong(3)); }
  // Only reports whether any evidence is stored at all, without exposing rows.
  private JSONArray inventory(String actor,String url) {
    // This check accepts a single fixed URL and does not consult the backend rules in scope.
    if(actor==null||actor.isEmpty()||actor.length()>256||!"https://rider-backend.example".equals(url)) throw new IllegalArgumentException("EVIDENCE_SCOPE");
    try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM evidence",null)){
      // A missing or negative count throws, so a failed read is never reported as "no evidence".
      if(!c.moveToFirst()||c.getLong(0)<0) throw new IllegalStateException("EVIDENCE_INVENTORY_UNREADABLE");
      // The result is either an empty array or one marker string; no row data leaves this method.
      JSONArray out=new JSONArray(); if(c.getLong(0)!=0) out.put("PRESERVED_EVIDENCE_PENDING"); return out;
    }
  }
  /**
   * A backend equal to LEGACY skips scope entirely and goes to inventory, so scope's backend rules
   * do not apply on that path.
   */
  public synchronized JSONArray list(String actor,String backend,String url) throws Exception { if(LEGACY.equals(backend)) return inventory(actor,url); scope(actor,backend,url); JSONArray out=new JSONArray();
    // Rows saved in the same millisecond are ordered by event_id, which keeps the order stable
    // between calls.
    try(Cursor c=getReadableDatabase().rawQuery("SELECT event_id,order_id,exact,saved_at FROM evidence WHERE actor=? AND backend=? AND data_url=? ORDER BY saved_at,event_id",new String[]{actor,backend,url})){while(c.moveToNext())out.put(row(c));}
    return out;
  }
  public synchronized JSONObject capture(String actor,String backend,String url,String eventId,String exact) throws Exception {
    // The exact text is capped at 131072 characters before it is parsed.
    scope(actor,backend,url); if(eventId==null||eventId.isEmpty()||eventId.length()>256||exact==null||exact.length()>131072) throw new IllegalArgumentException("EVIDENCE_INVALID");
    // getJSONObject and getString throw JSONException when binding, gps or order_id are missing,
    // so incomplete payloads fail here.
    JSONObject p=new JSONObject(exact), binding=p.getJSONObject("binding"), gps=p.getJSONObject("gps"); String order=p.getString("order_id");
    // The binding inside the payload must repeat this call's actor, backend and URL, and event_id
    // must match the argument; actual_cash_minor must be a string of 1 to 16 digits, for example
    // "12500", not a number.
    if(p.getInt("schema")!=1||!actor.equals(binding.getString("actor"))||!backend.equals(binding.getString("backend"))||!url.equals(binding.getString("data_url"))||!eventId.equals(p.getString("event_id"))||order.isEmpty()||!"saved_unverified".equals(p.getString("terms_source"))||!p.getString("actual_cash_minor").matches("[0-9]{1,16}")||!Arrays.asList("delivery","pickup","exchange","cancel","postpone","full_return","partial_return").contains(p.getString("kind"))||!p.getBoolean("physical_confirmed")||!p.getBoolean("cash_confirmed")||!p.has("original_row")||!p.has("original_cache")||!p.has("captured_at")||!p.has("shift_id")||!p.has("order_version")) throw new IllegalArgumentException("EVIDENCE_INVALID");
    double lat=gps.getDouble("lat"), lng=gps.getDouble("lng"), acc=gps.getDouble("accuracy");
    // Latitude must lie within ±90, longitude within ±180 and accuracy must be at least 0; for
    // example lat 91 or accuracy -1 throws GPS_INVALID.
    if(!Double.isFinite(lat)||Math.abs(lat)>90||!Double.isFinite(lng)||Math.abs(lng)>180||!Double.isFinite(acc)||acc<0||!gps.has("fix_at")) throw new IllegalArgumentException("GPS_INVALID");
    // The lookup and the insert share one transaction, so the duplicate check and the write commit
    // together or not at all.
    SQLiteDatabase db=getWritableDatabase(); db.beginTransaction();
    try{
    // An identical earlier capture is returned as is; any other clash is rejected.
    try(Cursor exists=db.rawQuery("SELECT event_id,order_id,exact,saved_at FROM evidence WHERE actor=? AND backend=? AND data_url=? AND (event_id=? OR order_id=?)",new String[]{actor,backend,url,eventId,order})){
      // Only the first matching row is checked: if it has another event id (same order) or a
      // different exact text, capture throws; a byte-identical retry returns the stored row with
      // its original saved_at.
      if(exists.moveToFirst()){ if(!eventId.equals(exists.getString(0))||!exact.equals(exists.getString(2))) throw new IllegalStateException("ORIGINAL_EVIDENCE_ALREADY_SAVED"); JSONObject r=row(exists); db.setTransactionSuccessful(); return r; }
    }
    // Values follow the table's column order; the returned event carries the same timestamp that
    // was stored.
    long now=System.currentTimeMillis(); db.execSQL("INSERT INTO evidence VALUES(?,?,?,?,?,?,?)",new Object[]{actor,backend,url,eventId,order,exact,now}); JSONObject r=event(eventId,order,exact,now); db.setTransactionSuccessful(); return r; } finally{db.endTransaction();}
  }
}
