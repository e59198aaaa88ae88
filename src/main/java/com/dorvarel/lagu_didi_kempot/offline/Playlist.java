/*
 * Holds a playlist's metadata and its ordered AudioItem tracks, plus two helpers. PlaylistBuilder
 * collects tracks from parallel arrays and produces a Playlist, or null when the arrays differ in
 * length or it was cancelled; its step and cancel flag are volatile so other threads can poll
 * them. PlaylistFile reads or writes one playlist as a JSON object in the app's private files. It
 * records a timestamp and moves through states that a cancel from another thread freezes.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String artwork;
    public String author;
    public String category;
    /**
     * The list reference is final but the list is mutable; the builder and the file reader add
     * tracks after construction.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Package-private, so other packages create playlists only through the builder or
     * PlaylistFile.
     */
    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Builds a playlist from parallel arrays, one track per file. Arrays of unequal length, or a
     * cancel, make build return null.
     */
    public static class PlaylistBuilder {
        private enum Step {
            NEW,
            STARTED,
            RUNNING,
            DONE
        }

        public String description;
        public String artwork;
        public String author;
        public String category;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private boolean unequal;
        private volatile Step step = Step.NEW;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Each call appends, so tracks from several calls accumulate in order.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            step = Step.STARTED;
            // Example: three files with two titles sets unequal and adds nothing from this call;
            // the flag never resets, so build then always returns null.
            if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
                unequal = true;
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // isRunning is true only while build executes; the step ends at DONE even when null is
            // returned.
            step = Step.RUNNING;
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            // Copies the builder's list, so later addTracks calls do not change this playlist.
            playlist.tracks.addAll(tracks);
            step = Step.DONE;
            // A cancel is honoured even when it arrives after the playlist is assembled, up to
            // this check.
            return (cancelled || unequal) ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            // True only between addTracks and build; the step is NEW before either.
            return step == Step.STARTED;
        }

        public boolean isRunning() {
            return step == Step.RUNNING;
        }
    }

    /**
     * A playlist kept as JSON in the app's private files, together with the time it was written.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            STARTED,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from other threads; an open or write that then finishes leaves it so.
         */
        public volatile PlaylistFileState state = PlaylistFileState.STARTED;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null after the no-arg constructor until open succeeds.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file. A missing file throws FileNotFoundException, one that is not a
         * playlist throws IOException; both leave the state FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            // advance keeps CANCELLED, while the failure paths below assign FAILED directly and so
            // override it.
            advance(PlaylistFileState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                // All bytes are collected before decoding, so multi-byte UTF-8 characters split
                // across reads decode correctly.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // optString with a null fallback gives null for keys that write left out.
                Playlist read = new Playlist(json.optString("id", null), json.optString("title", null));
                read.description = json.optString("description", null);
                read.artwork = json.optString("artwork", null);
                read.author = json.optString("author", null);
                read.category = json.optString("category", null);
                // getJSONArray and getLong throw JSONException when tracks or timestamp are
                // missing; that becomes an IOException with state FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("location", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                // The field is replaced only after a full parse, so a failed open keeps the
                // previous playlist.
                playlist = read;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
            advance(PlaylistFileState.DONE);
        }

        /**
         * The context is unused; returns whatever open or the constructor last set.
         */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp, replacing the file.
         */
        public void write(Context context, String filename) throws IOException {
            advance(PlaylistFileState.RUNNING);
            // The same value goes into the file and into the timestamp field.
            long now = System.currentTimeMillis();
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("location", track.location).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // JSONObject.put with a null value removes the key, so null fields are left out
                // and read back as null by open.
                text = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("author", playlist.author)
                        .put("category", playlist.category).put("tracks", tracks).toString();
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
            // timestamp changes only after a successful write.
            timestamp = now;
            advance(PlaylistFileState.DONE);
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isStarted() {
            return state == PlaylistFileState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        private void advance(PlaylistFileState next) {
            // Once CANCELLED, advance never leaves it.
            if (state != PlaylistFileState.CANCELLED) {
                state = next;
            }
        }
    }
}
