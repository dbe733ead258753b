// Stand-in for audio_service's com.ryanheise.audioservice.AudioService: a media browser service with its own
// media session. Its transport controls change its playback state; its metadata names the book that plays.
package com.ryanheise.audioservice;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

public class AudioService extends MediaBrowserServiceCompat {
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_FAST_FORWARD
            | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED
            | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
    /** How far fast forward and rewind move, as audio_service's default intervals. */
    private static final long SKIP_INTERVAL_MS = 10000;

    private static volatile AudioService instance;

    private MediaSessionCompat session;
    /**
     * Unlike audio_service, whose session callback hands each transport control on to the Dart
     * handler and changes no state itself, this stub's callback moves its own playback state, so
     * play, pause, stop, skips, seeks, speed and shuffle take effect here at once.
     */
    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            if (queueSize > 0) publish(PlaybackStateCompat.STATE_PLAYING, currentPosition());
        }

        @Override
        public void onPause() {
            if (state == PlaybackStateCompat.STATE_PLAYING) publish(PlaybackStateCompat.STATE_PAUSED, currentPosition());
        }

        @Override
        public void onStop() {
            publish(PlaybackStateCompat.STATE_STOPPED, 0);
        }

        @Override
        public void onSkipToNext() {
            skipTo(queueItem + 1);
        }

        @Override
        public void onSkipToPrevious() {
            skipTo(queueItem - 1);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            skipTo(id);
        }

        @Override
        public void onSeekTo(long pos) {
            publish(state, pos);
        }

        @Override
        public void onFastForward() {
            publish(state, currentPosition() + SKIP_INTERVAL_MS);
        }

        @Override
        public void onRewind() {
            publish(state, currentPosition() - SKIP_INTERVAL_MS);
        }

        @Override
        public void onSetPlaybackSpeed(float newSpeed) {
            long now = currentPosition();
            speed = newSpeed;
            publish(state, now);
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            session.setShuffleMode(shuffleMode);
        }
    };
    private int state = PlaybackStateCompat.STATE_NONE;
    private long position;
    private long updateTime;
    private float speed = 1.0f;
    private long queueItem = MediaSessionCompat.QueueItem.UNKNOWN_ID;
    private int queueSize;

    /** The running service, or null when none runs. */
    public static AudioService getInstance() {
        return instance;
    }

    /** The transport controls the session runs; the Dart side, which owns playback, drives them directly. */
    public MediaSessionCompat.Callback getSessionCallback() {
        return sessionCallback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "AudioService");
        session.setCallback(sessionCallback);
        publish(PlaybackStateCompat.STATE_NONE, 0);
        session.setActive(true);
        setSessionToken(session.getSessionToken());
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        session.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("root", null);
    }

    /**
     * Always sends an empty list, where audio_service asks the Dart handler for the children of
     * parentId.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }

    /** Loads a book, its chapters as the queue, and plays the given chapter from its start. */
    public void playBook(String guid, String title, String author, List<String> chapters, int chapter) {
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, guid)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, author)
                .build());
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for (int i = 0; i < chapters.size(); i++) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(guid + "/" + i).setTitle(chapters.get(i)).build();
            queue.add(new MediaSessionCompat.QueueItem(description, i));
        }
        session.setQueue(queue);
        queueSize = chapters.size();
        queueItem = chapter;
        publish(PlaybackStateCompat.STATE_PLAYING, 0);
    }

    private void skipTo(long item) {
        if (item >= 0 && item < queueSize) {
            queueItem = item;
            publish(state, 0);
        }
    }

    /** While playing, the position runs on from the last update at the current speed. */
    private long currentPosition() {
        if (state != PlaybackStateCompat.STATE_PLAYING) return position;
        return position + (long) ((SystemClock.elapsedRealtime() - updateTime) * speed);
    }

    private void publish(int newState, long newPosition) {
        state = newState;
        position = Math.max(0, newPosition);
        updateTime = SystemClock.elapsedRealtime();
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, position, speed, updateTime)
                .setActiveQueueItemId(queueItem)
                .build());
    }
}
