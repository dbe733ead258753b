// Stand-in for the app's Dart side (its Flutter code, not in this repository): started once per engine by its
// Dart entrypoint, it answers the app's method channels from library.json and from what it was asked before.
package ca.prirato.mantooqapp.dart;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.ryanheise.audioservice.AudioService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public class DartSide implements BinaryMessenger {
    private static final Map<DartExecutor, DartSide> RUNNING = Collections.synchronizedMap(new WeakHashMap<>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final JSONObject library;
    private final Map<String, JSONObject> books = new LinkedHashMap<>();
    private final List<String> recent;
    private final Map<String, Double> speeds = new HashMap<>();
    private volatile boolean hasPremium;

    public DartSide(DartExecutor executor) {
        try (InputStream in = DartSide.class.getResourceAsStream("library.json")) {
            library = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray all = library.getJSONArray("books");
            for (int i = 0; i < all.length(); i++) {
                books.put(all.getJSONObject(i).getString("guid"), all.getJSONObject(i));
            }
            recent = strings(library.getJSONArray("recent"));
        } catch (Exception e) {
            throw new IllegalStateException("library.json unreadable", e);
        }
        RUNNING.put(executor, this);
    }

    /** The Dart side running in this engine, or null before its entrypoint ran. */
    public static DartSide of(FlutterEngine engine) {
        return RUNNING.get(engine.getDartExecutor());
    }

    /** What a purchase would change; only tests call it. */
    public void setHasPremium(boolean hasPremium) {
        this.hasPremium = hasPremium;
    }

    /** Handles each call on the main looper, where Flutter runs platform channel handlers and replies. */
    @Override
    public void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        // Flutter's BinaryMessenger.send takes an encoded ByteBuffer and a BinaryReply, while this
        // send gets the method name and decoded arguments and replies through
        // MethodChannel.Result, so no message codec runs between the two sides.
        mainHandler.post(() -> {
            try {
                answer(channel + "/" + method, arguments, reply);
            } catch (Exception e) {
                // A throwing Dart handler reaches the platform as an error reply.
                reply.error("DART_EXCEPTION", e.toString(), null);
            }
        });
    }

    private void answer(String call, Object args, MethodChannel.Result reply) throws JSONException {
        switch (call) {
            case "com.mantooq.home/home_recent_books":
                reply.success(ok(bookMaps(recent)));
                break;
            case "com.mantooq.home/home_downloaded_books":
                List<String> downloaded = new ArrayList<>();
                for (JSONObject book : books.values()) {
                    if (book.optBoolean("downloaded")) downloaded.add(book.getString("guid"));
                }
                reply.success(ok(bookMaps(downloaded)));
                break;
            case "com.mantooq.home/play_book":
                reply.success(play((String) args, 0));
                break;
            case "com.mantooq.home/play_chapter":
                Map<?, ?> chapter = (Map<?, ?>) args;
                reply.success(play((String) chapter.get("uid"), ((Number) chapter.get("index")).intValue()));
                break;
            case "com.mantooq.home/has_getHasPremium":
                reply.success(hasPremium);
                break;
            case "com.mantooq.home/get_book_details":
                if (books.containsKey(args)) {
                    reply.success(bookMaps(Collections.singletonList((String) args)).get(0));
                } else {
                    reply.error("BOOK_NOT_FOUND", "No book " + args, null);
                }
                break;
            case "com.mantooq.categories/loadCategories":
                reply.success(categories());
                break;
            case "com.mantooq.categories/loadCategoryBooks":
                JSONObject category = findCategory((String) args);
                reply.success(category == null ? fail("CATEGORY_NOT_FOUND", "No category " + args)
                        : ok(bookMaps(strings(category.getJSONArray("books")))));
                break;
            case "com.mantooq.playlists/get_playlists":
                reply.success(ok(collections("playlists")));
                break;
            case "com.mantooq.playlists/play_playlist":
                reply.success(playFirst("playlists", (String) args));
                break;
            case "com.mantooq.routines/get_routines":
                reply.success(ok(collections("routines")));
                break;
            case "com.mantooq.routines/play_routine":
                reply.success(playFirst("routines", (String) args));
                break;
            case "com.mantooq.player/getChapters":
                JSONObject book = books.get(args);
                if (book == null) {
                    reply.error("BOOK_NOT_FOUND", "No book " + args, null);
                    break;
                }
                List<Map<String, Object>> chapters = new ArrayList<>();
                JSONArray list = book.getJSONArray("chapters");
                for (int i = 0; i < list.length(); i++) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("name", list.getJSONObject(i).getString("name"));
                    map.put("duration", list.getJSONObject(i).getInt("duration"));
                    map.put("playable", list.getJSONObject(i).optBoolean("playable", true));
                    chapters.add(map);
                }
                reply.success(chapters);
                break;
            case "com.mantooq.player/setSpeed":
                Map<?, ?> speed = (Map<?, ?>) args;
                speeds.put((String) speed.get("uid"), ((Number) speed.get("speed")).doubleValue());
                reply.success(null);
                break;
            case "com.mantooq.player/getSpeed":
                Double set = speeds.get(args);
                reply.success(set != null ? set : 1.0);
                break;
            case "com.mantooq.player/resume":
                control(reply, MediaSessionCompat.Callback::onPlay);
                break;
            case "com.mantooq.player/pause":
                control(reply, MediaSessionCompat.Callback::onPause);
                break;
            case "com.mantooq.player/skipToNext":
                control(reply, MediaSessionCompat.Callback::onSkipToNext);
                break;
            case "com.mantooq.player/skipToPrevious":
                control(reply, MediaSessionCompat.Callback::onSkipToPrevious);
                break;
            case "com.mantooq.player/setPlaybackSpeed":
                control(reply, c -> c.onSetPlaybackSpeed(((Number) args).floatValue()));
                break;
            case "com.mantooq.player/setShuffleMode":
                control(reply, c -> c.onSetShuffleMode(Boolean.TRUE.equals(args)
                        ? PlaybackStateCompat.SHUFFLE_MODE_ALL : PlaybackStateCompat.SHUFFLE_MODE_NONE));
                break;
            case "com.mantooq.player/seekTo":
                control(reply, c -> c.onSeekTo(((Number) args).longValue()));
                break;
            case "com.mantooq.player/skipToQueueItem":
                control(reply, c -> c.onSkipToQueueItem(((Number) args).longValue()));
                break;
            default:
                reply.notImplemented();
        }
    }

    /** Starts a chapter of a book in the audio service, if one runs; the book becomes the latest recent one. */
    private Map<String, Object> play(String guid, int chapter) throws JSONException {
        JSONObject book = books.get(guid);
        if (book == null) return fail("BOOK_NOT_FOUND", "No book " + guid);
        JSONArray chapters = book.getJSONArray("chapters");
        if (chapter < 0 || chapter >= chapters.length() || !chapters.getJSONObject(chapter).optBoolean("playable", true)) {
            return fail("CHAPTER_NOT_PLAYABLE", "Chapter " + chapter + " of " + guid + " cannot play");
        }
        recent.remove(guid);
        recent.add(0, guid);
        AudioService service = AudioService.getInstance();
        if (service != null) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < chapters.length(); i++) names.add(chapters.getJSONObject(i).getString("name"));
            service.playBook(guid, book.getString("title"), book.getString("author"), names, chapter);
        }
        return ok(null);
    }

    private Map<String, Object> playFirst(String kind, String id) throws JSONException {
        JSONObject collection = find(library.getJSONArray(kind), id);
        if (collection == null || collection.getJSONArray("books").length() == 0) {
            return fail("NOTHING_TO_PLAY", "No books in " + id);
        }
        return play(collection.getJSONArray("books").getString(0), 0);
    }

    private void control(MethodChannel.Result reply, Consumer<MediaSessionCompat.Callback> command) {
        AudioService service = AudioService.getInstance();
        if (service == null) {
            reply.error("NO_AUDIO_SERVICE", "The audio service is not running", null);
            return;
        }
        command.accept(service.getSessionCallback());
        reply.success(ok(null));
    }

    private List<Map<String, Object>> bookMaps(List<String> guids) throws JSONException {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (String guid : guids) {
            JSONObject book = books.get(guid);
            Map<String, Object> map = new HashMap<>();
            for (String key : new String[] {"title", "author", "imageLink", "guid"}) map.put(key, book.getString(key));
            maps.add(map);
        }
        return maps;
    }

    private List<Map<String, Object>> categories() throws JSONException {
        List<Map<String, Object>> maps = new ArrayList<>();
        JSONArray all = library.getJSONArray("categories");
        for (int i = 0; i < all.length(); i++) {
            Map<String, Object> map = entry(all.getJSONObject(i));
            List<Map<String, Object>> subs = new ArrayList<>();
            JSONArray sub = all.getJSONObject(i).getJSONArray("sub");
            for (int j = 0; j < sub.length(); j++) subs.add(entry(sub.getJSONObject(j)));
            map.put("sub", subs);
            maps.add(map);
        }
        return maps;
    }

    private static Map<String, Object> entry(JSONObject category) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        map.put("id", category.getString("id"));
        map.put("name", category.getString("name"));
        map.put("order", category.getInt("order"));
        return map;
    }

    private JSONObject findCategory(String id) throws JSONException {
        JSONArray all = library.getJSONArray("categories");
        JSONObject found = find(all, id);
        for (int i = 0; i < all.length() && found == null; i++) {
            found = find(all.getJSONObject(i).getJSONArray("sub"), id);
        }
        return found;
    }

    private List<Map<String, Object>> collections(String kind) throws JSONException {
        List<Map<String, Object>> maps = new ArrayList<>();
        JSONArray all = library.getJSONArray(kind);
        for (int i = 0; i < all.length(); i++) {
            JSONObject collection = all.getJSONObject(i);
            Map<String, Object> map = new HashMap<>();
            map.put("id", collection.getString("id"));
            map.put("name", collection.getString("name"));
            map.put("bookCount", collection.getJSONArray("books").length());
            if (collection.has("completed")) map.put("isCompleted", collection.getBoolean("completed"));
            maps.add(map);
        }
        return maps;
    }

    private static JSONObject find(JSONArray all, String id) throws JSONException {
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        }
        return null;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", "SUCCESS");
        map.put("data", data);
        return map;
    }

    private static Map<String, Object> fail(String code, String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", "ERROR");
        map.put("error_code", code);
        map.put("error_message", message);
        return map;
    }
}
