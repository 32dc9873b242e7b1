/*
 * Writes SDK records as JSON lines into text files in the image folder and reads them back; frames
 * are stored as JPEG files beside them. Most records are appended, while the session record and
 * saveRemaining rewrite their file whole. Appends, rewrites, reads and entry deletes all lock the
 * class, so within one process a read never sees a half-written line.
 */
package app.screenshot;

import android.graphics.Bitmap;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import pro.userx.ServerConfig;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.ScreenNameRequest;
import pro.userx.server.model.request.SingleCrashRequest;
import pro.userx.server.model.request.SingleImageRequest;

/**
 * The SDK's local store, read back by the upload workers. Each entry is a text file in
 * ServerConfig's folder, one JSON record a line: "activity&lt;session&gt;" (the session record),
 * "image", "click", "swipe", "client_params" and "screen_name" + session id, "crash&lt;uuid&gt;";
 * the frames are "&lt;hash&gt;.jpg" beside them.
 */
public class Uploader {
    private static final Gson JSON = new Gson();

    /**
     * The result of processFrame: hash names the JPEG file, signature is the hex MD5 of the JPEG
     * bytes, and size is the number of bytes written, 0 when the frame was skipped.
     */
    public static class FrameResult {
        public final String hash;
        public final String signature;
        public final long size;

        public FrameResult(String hash, String signature, long size) {
            this.hash = hash;
            this.signature = signature;
            this.size = size;
        }
    }

    /**
     * Each entry name maps to one fixed .txt file, so append, readFiles and deleteEntries reach
     * the same file for the same name.
     */
    private static File entry(String name) {
        return new File(ServerConfig.getImageDir(), name + ".txt");
    }

    public static synchronized void append(String name, Object record) {
        write(entry(name), true, Collections.singletonList(JSON.toJson(record)));
    }

    /**
     * With append false the file is truncated first. An IOException is only logged, so the file
     * may keep only part of the lines.
     */
    private static synchronized void write(File file, boolean append, List<String> lines) {
        try (OutputStream out = new FileOutputStream(file, append)) {
            for (String line : lines) {
                out.write((line + "\n").getBytes("UTF-8"));
            }
        } catch (IOException e) {
            Logger.logError("Uploader", e);
        }
    }

    /** Stores the session record with its end time moved to now. */
    public static void send(ActivityRequest request) {
        if (request != null) {
            request.resetEndTimes();
            saveActivity(request);
        }
    }

    public static void saveActivity(ActivityRequest request) {
        // There is one file per session id, and each later save overwrites it, so it holds the
        // latest state.
        saveActivity("activity" + request.getUniqueId(), request);
    }

    public static void saveActivity(String name, ActivityRequest request) {
        write(entry(name), false, Collections.singletonList(JSON.toJson(request)));
    }

    public static void sendParams(String sessionId, ClientParamsRequest request) {
        append("client_params" + sessionId, request);
    }

    public static void sendScreenName(String sessionId, ScreenNameRequest request) {
        append("screen_name" + sessionId, request);
    }

    public static void sendImage(String sessionId, SingleImageRequest request) {
        append("image" + sessionId, request);
    }

    public static void sendCrash(String crashId, SingleCrashRequest request) {
        append("crash" + crashId, request);
    }

    /**
     * Saves the frame as a JPEG under a new hash. With compare set, a frame whose pixels match
     * the last one (same signature) is not saved: the last hash comes back with size 0.
     */
    public static FrameResult processFrame(Bitmap bitmap, boolean compare, String lastHash, String lastSignature) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The signature is taken over these compressed bytes at quality 60, not over the raw
        // pixels.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, jpeg);
        byte[] bytes = jpeg.toByteArray();
        // BigInteger(1, ...) reads the digest as positive, so the hex has no sign but loses
        // leading zeros: a digest starting with byte 0x0a gives 31 digits, not 32. The same digest
        // always gives the same text, so equals still works.
        String signature = new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16);
        if (compare && signature.equals(lastSignature)) {
            return new FrameResult(lastHash, signature, 0);
        }
        // A random UUID names the file, so a frame equal to one before the last is stored again
        // under a new name.
        String hash = UUID.randomUUID().toString();
        // A failed write throws to the caller, while the text entries only log their errors.
        try (OutputStream out = new FileOutputStream(new File(ServerConfig.getImageDir(), hash + ".jpg"))) {
            out.write(bytes);
        }
        return new FrameResult(hash, signature, bytes.length);
    }

    public static List<File> listSessionFiles(String excludedSessionId) {
        return list("activity", excludedSessionId);
    }

    public static List<File> listCrashFiles(String excludedSessionId) {
        return list("crash", excludedSessionId);
    }

    private static List<File> list(String prefix, String excludedId) {
        List<File> files = new ArrayList<>();
        // listFiles gives null for a missing or unreadable folder, and that case yields an empty
        // list.
        File[] all = new File(ServerConfig.getImageDir()).listFiles();
        for (File file : all == null ? new File[0] : all) {
            String name = file.getName();
            // With prefix crash and id abc, crash123.txt is listed and crashabc.txt is not. A null
            // id turns into the text null inside the compared name.
            if (name.startsWith(prefix) && name.endsWith(".txt") && !name.equals(prefix + excludedId + ".txt")) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * A missing file gives an empty list; an I/O error midway is logged, and the lines read so far
     * come back.
     */
    public static synchronized List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                Logger.logError("Uploader", e);
            }
        }
        return lines;
    }

    public static List<String> readFiles(String name) {
        return readLines(entry(name));
    }

    public static List<String> readEvents(String sessionId) {
        return readFiles("click" + sessionId);
    }

    public static synchronized void deleteEntries(String name) {
        // File.delete returns false rather than throwing for an absent file; the result is ignored
        // here and in deleteImage.
        entry(name).delete();
    }

    public static void deleteImage(String hash) {
        new File(ServerConfig.getImageDir(), hash + ".jpg").delete();
    }

    /** Keeps only the frames not uploaded yet in the session's image entry. */
    public static void saveRemaining(String sessionId, List<String> lines) {
        // Truncates the file and rewrites it; an empty list leaves an empty file instead of
        // deleting it.
        write(entry("image" + sessionId), false, lines);
    }

    /** The bytes the stored recordings take. */
    public static long folderSize() {
        // Counts only the folder's direct entries; a missing folder gives 0.
        long size = 0;
        File[] all = new File(ServerConfig.getImageDir()).listFiles();
        for (File file : all == null ? new File[0] : all) {
            size += file.length();
        }
        return size;
    }
}
