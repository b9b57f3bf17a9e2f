/*
 * Keeps the break state as one JSON document in an AtomicFile. Every call reads and rewrites the
 * whole file while locked on the class. initialize marks first run, and bind records subject,
 * backend and generation. prepareAttested stores a ticket under a sequence watermark that only
 * moves forward, and pause sets paused. endSigned or manualEnd clear the pause and queue a
 * retirement for an unconsumed watermark ticket; confirmRetired removes it. When state cannot be
 * read, snapshot reports paused rather than failing.
 */
package dev.togo.rider.alarm;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdminBreakStore {
  private final AtomicFile file;
  public AdminBreakStore(Context context) {
    // The no-backup directory keeps this state out of automatic backups.
    file = new AtomicFile(new File(context.getNoBackupFilesDir(), "admin-break-v1.json"));
  }

  private JSONObject read() throws Exception {
    // Running out of memory while reading becomes an IOException with the message STATE_RESOURCE,
    // which snapshot and manualEnd tell apart from corruption.
    try { return read0(); } catch (OutOfMemoryError e) { throw new IOException("STATE_RESOURCE"); }
  }
  private JSONObject read0() throws Exception {
    // AtomicFile stages writes in a ".new" sibling, so a ".new" with no base file means the first
    // save never finished; this is an error, not fresh state.
    if (!file.getBaseFile().exists()
        && new File(file.getBaseFile().getPath() + ".new").exists())
      throw new IOException("INCOMPLETE_INITIAL_WRITE");
    // With no base or backup file, a default unpaused state with a new random installation id is
    // returned unsaved, so each such read yields a different id until some caller saves.
    if (!file.getBaseFile().exists()
        && !new File(file.getBaseFile().getPath() + ".bak").exists())
      return new JSONObject().put("v", 1).put("paused", false)
          .put("installation", UUID.randomUUID().toString()).put("generation", 1);
    try (FileInputStream input = file.openRead()) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
      JSONObject state = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      // A single legacy "pending_retire" object is merged into the "pending_retires" array unless
      // an entry with the same break_id and installation_id already exists, and the old key is
      // dropped.
      if (state.has("pending_retire")) {
        JSONArray pending = state.optJSONArray("pending_retires");
        if (pending == null) pending = new JSONArray();
        JSONObject legacy = state.getJSONObject("pending_retire");
        boolean present = false;
        for (int item = 0; item < pending.length(); item++)
          if (pending.getJSONObject(item).optString("break_id").equals(legacy.optString("break_id"))
              && pending.getJSONObject(item).optString("installation_id").equals(legacy.optString("installation_id")))
            present = true;
        if (!present) pending.put(legacy);
        state.put("pending_retires", pending).remove("pending_retire");
      }
      // optInt yields 0 for a missing "v", so state without a version fails, as does a non-boolean
      // paused, an empty installation or a negative generation.
      if (state.optInt("v") != 1 || !(state.opt("paused") instanceof Boolean)
          || state.optString("installation").isEmpty() || state.optInt("generation") < 0)
        throw new IOException("INVALID_STATE");
      return state;
    }
  }
  private void save(JSONObject state) throws Exception {
    // Serializing before startWrite means a JSON failure never leaves a write open.
    byte[] bytes = state.toString().getBytes(StandardCharsets.UTF_8);
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(bytes);
      file.finishWrite(output);
    } catch (Exception e) {
      // failWrite discards the partial write and keeps the previous file, and the exception is
      // rethrown to the caller.
      if (output != null) file.failWrite(output);
      throw e;
    }
  }
  public JSONObject snapshot() {
    synchronized (AdminBreakStore.class) {
      try {
        JSONObject state = read();
        // Saving even on a status read persists fresh defaults and the legacy migration, so the
        // installation id is fixed from here on.
        save(state);
        JSONObject current = new JSONObject(state.toString());
        JSONArray pending = current.optJSONArray("pending_retires");
        // The returned copy also mirrors the first queued retirement under the singular key
        // "pending_retire".
        if (pending != null && pending.length() > 0) current.put("pending_retire", pending.getJSONObject(0));
        return current;
      } catch (Exception e) {
        try {
          // For example, a corrupt file gives paused true, corrupt true and state_resource false,
          // while an OutOfMemoryError gives corrupt false and state_resource true.
          boolean resource = "STATE_RESOURCE".equals(e.getMessage());
          return new JSONObject().put("paused", true).put("corrupt", !resource)
              .put("state_resource", resource).put("remote_available", false);
        } catch (Exception same) { throw new IllegalStateException(same); }
      }
    }
  }

  public JSONObject initialize(boolean legacyPaused) throws Exception {
    synchronized (AdminBreakStore.class) {
      JSONObject state = read();
      // Only the first call changes and saves anything; later calls return the stored state
      // unchanged.
      if (!state.optBoolean("initialized", false)) {
        state.put("initialized", true);
        // legacyPaused pauses only state where no ticket was ever ended and no command was
        // applied.
        if (legacyPaused && !state.has("last_ticket") && !state.has("last_command")) {
          state.put("paused", true);
        }
        save(state);
      }
      return state;
    }
  }

  public JSONObject bind(String subject, String backend, int generation) throws Exception {
    synchronized (AdminBreakStore.class) {
      if (subject == null || subject.isEmpty() || backend == null || backend.isEmpty()
          || backend.length() > 256 || generation < 0) throw new IllegalArgumentException("BINDING");
      JSONObject state = read();
      // Any change to subject, backend or generation clears the held ticket and the last applied
      // command id; the watermark fields and last_ticket stay.
      if (!subject.equals(state.optString("subject")) || !backend.equals(state.optString("backend"))
          || generation != state.optInt("generation", -1)) {
        state.put("generation", generation).put("subject", subject).put("backend", backend);
        state.remove("ticket");
        state.remove("last_command");
      }
      // State is saved even when the binding is unchanged.
      save(state);
      return state;
    }
  }

  void prepare(String ticket, String subject, String backend, int generation, long sequence) throws Exception {
    synchronized (AdminBreakStore.class) {
      JSONObject state = read();
      // A ticket cannot be prepared during a break, so the ticket must be held before pause for a
      // later endSigned to match it.
      if (state.getBoolean("paused")) throw new IllegalStateException("PAUSED");
      // The ticket must be UUID-shaped in either case, and the binding must equal the stored one.
      // A null subject or backend throws here as well.
      if (ticket == null || !ticket.matches("(?i)^[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}$")
          || !subject.equals(state.optString("subject")) || !backend.equals(state.optString("backend"))
          || generation != state.getInt("generation") || sequence < 1)
        throw new IllegalArgumentException("BINDING");
      // Example: with watermark 5 set by ticket A and unconsumed, sequence 4 and sequence 5 with
      // ticket B are rejected, while sequence 5 with A is accepted again. After A is consumed, 5
      // is rejected, and 6 is always accepted. A ticket equal to last_ticket is always rejected.
      long watermark = state.optLong("ticket_watermark", 0L);
      if (sequence < watermark || (sequence == watermark
          && (!ticket.equals(state.optString("watermark_ticket"))
              || state.optBoolean("watermark_consumed", true)))
          || ticket.equals(state.optString("last_ticket")))
        throw new IllegalArgumentException("TICKET_REUSED");
      // Re-preparing at the same sequence only restores the held ticket; a higher sequence records
      // a new unconsumed watermark along with its binding.
      if (sequence == watermark) {
        save(state.put("ticket", ticket));
      } else {
        save(state.put("ticket", ticket).put("ticket_watermark", sequence)
            .put("watermark_ticket", ticket)
            .put("watermark_subject", subject).put("watermark_backend", backend)
            .put("watermark_generation", generation).put("watermark_consumed", false));
      }
    }
  }

  public void prepareAttested(JSONObject envelope, byte[] publicKey, String keyVersion) throws Exception {
    // The signature is checked before taking the lock; the nested lock in prepare is reentrant.
    JSONObject ticket = new AdminBreakTicketVerifier(publicKey, keyVersion).verify(envelope);
    if (ticket == null) throw new IllegalArgumentException("TICKET_SIGNATURE");
    synchronized (AdminBreakStore.class) {
      JSONObject state = read();
      // The ticket must have been issued for this installation's stored id.
      if (!ticket.getString("installation_id").equals(state.optString("installation")))
        throw new IllegalArgumentException("INSTALLATION");
      prepare(ticket.getString("break_id"), ticket.getString("subject"),
          ticket.getString("backend"), ticket.getInt("account_generation"),
          Long.parseLong(ticket.getString("ticket_sequence")));
    }
  }

  public void pause(long wall, long elapsed) throws Exception {
    synchronized (AdminBreakStore.class) {
      JSONObject state = read();
      // A repeated pause is a no-op, so the first start times are kept.
      if (state.getBoolean("paused")) return;
      save(state.put("paused", true).put("started_wall", wall).put("started_elapsed", elapsed));
    }
  }

  public boolean endSigned(JSONObject command) throws Exception {
    synchronized (AdminBreakStore.class) {
      JSONObject state = read();
      if (!state.getBoolean("paused")) return false;
      // Every binding field must match, break_id must equal the held ticket, and the command id
      // must differ from the last applied one, so replaying the same command returns false.
      if (!command.getString("subject").equals(state.optString("subject"))
          || !command.getString("backend").equals(state.optString("backend"))
          || !command.getString("installation_id").equals(state.optString("installation"))
          || command.getInt("account_generation") != state.getInt("generation")
          || !command.getString("break_id").equals(state.optString("ticket"))
          || command.getString("command_id").equals(state.optString("last_command")))
        return false;
      // The retirement is queued before the ticket fields change, because addPending reads the
      // unconsumed watermark.
      addPending(state);
      // Marking the watermark consumed stops that sequence from being prepared again, and the
      // ended ticket is kept as last_ticket.
      state.put("paused", false).put("last_command", command.getString("command_id"))
          .put("last_ticket", state.optString("ticket"))
          .put("watermark_consumed", true).remove("ticket");
      save(state);
      return true;
    }
  }

  private void addPending(JSONObject state) throws Exception {
    // Nothing is queued without an unconsumed watermark. Each entry gets a random request_key and
    // is deduplicated by break_id and installation_id.
    if (!state.has("ticket_watermark") || state.optBoolean("watermark_consumed", true)) return;
    JSONObject pendingRetire = new JSONObject()
        .put("request_key", UUID.randomUUID().toString())
        .put("break_id", state.getString("watermark_ticket"))
        .put("subject", state.getString("watermark_subject"))
        .put("backend", state.getString("watermark_backend"))
        .put("generation", state.getInt("watermark_generation"))
        .put("installation_id", state.getString("installation"));
    JSONArray pending = state.optJSONArray("pending_retires");
    if (pending == null) { pending = new JSONArray(); state.put("pending_retires", pending); }
    for (int item = 0; item < pending.length(); item++)
      if (pending.getJSONObject(item).optString("break_id")
          .equals(pendingRetire.getString("break_id"))
          && pending.getJSONObject(item).optString("installation_id")
          .equals(pendingRetire.getString("installation_id")))
        return;
    pending.put(pendingRetire);
  }

  public void confirmRetired(String key, String ticket, String subject, String backend,
                             String installation, int generation) throws Exception {
    synchronized (AdminBreakStore.class) {
      JSONObject state = read();
      JSONArray pending = state.optJSONArray("pending_retires");
      // Retirements are not confirmed during a break or when none are queued.
      if (state.getBoolean("paused") || pending == null) throw new IllegalArgumentException("RETIREMENT_MISMATCH");
      JSONArray retained = new JSONArray();
      boolean consumed = false;
      for (int item = 0; item < pending.length(); item++) {
        JSONObject pendingRetire = pending.getJSONObject(item);
        // The !consumed guard removes at most one matching entry and keeps all others in order.
        boolean match = !consumed && pendingRetire.getString("request_key").equals(key)
            && pendingRetire.getString("break_id").equals(ticket)
            && pendingRetire.getString("subject").equals(subject)
            && pendingRetire.getString("backend").equals(backend)
            && pendingRetire.getString("installation_id").equals(installation)
            && pendingRetire.getInt("generation") == generation;
        if (match) consumed = true; else retained.put(pendingRetire);
      }
      if (!consumed) throw new IllegalArgumentException("RETIREMENT_MISMATCH");
      // The key is removed when the queue is empty, so snapshot no longer exposes
      // "pending_retire".
      if (retained.length() == 0) state.remove("pending_retires");
      else state.put("pending_retires", retained);
      save(state);
    }
  }

  public void manualEnd() throws Exception {
    synchronized (AdminBreakStore.class) {
      JSONObject state;
      try {
        state = read();
      } catch (Exception e) {
        // A resource failure is rethrown so state is not overwritten; any other read failure is
        // replaced with fresh state lacking "paused", which the next check treats as paused and
        // saves unpaused.
        if ("STATE_RESOURCE".equals(e.getMessage())) throw e;
        state = new JSONObject().put("v", 1).put("installation", UUID.randomUUID().toString())
            .put("generation", 1);
      }
      // State that is already unpaused is left untouched and not saved.
      if (!state.has("paused") || state.getBoolean("paused")) {
        addPending(state);
        state.put("initialized", true)
            .put("paused", false);
        // Any watermark is marked consumed, and a held ticket moves to last_ticket so it cannot be
        // prepared again.
        if (state.has("ticket_watermark")) state.put("watermark_consumed", true);
        if (state.has("ticket")) state.put("last_ticket", state.getString("ticket")).put("watermark_consumed", true);
        state.remove("ticket");
        save(state);
      }
    }
  }
}
