/*
 * Plays one video URL in a PlayerView with ExoPlayer. By default it loops; in play-once mode it
 * plays a single time and reports the end to a listener. The player is built when the view is
 * created, but media is only loaded on the first onResume. A cached file plays at once; otherwise
 * a worker thread downloads it, and if that fails the URL is streamed. Errors restart playback up
 * to twice per load, and the destroyed flag and canPlay stop worker, view-queue and player
 * callbacks once the view is gone.
 */
package com.peldero.gxmtv;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.peldero.gxmtv.util.MediaCacheManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoDisplayFragment extends Fragment {
    private static final String TAG = "VideoDisplayFragment";
    private static final String ARG_URL = "url";
    private static final String ARG_PLAY_ONCE = "play_once";

    /** Reports the end of a play-once video: failed is true once the error retries are used up. */
    public interface OnPlaybackFinishedListener {
        void onPlaybackFinished(boolean failed);
    }
    /**
     * On API 23 and lower the player's repeat mode is off, and the end of the video triggers a
     * manual restart from position 0.
     */
    private static final boolean USE_MANUAL_LOOP = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private PlayerView playerView;
    private ProgressBar loadingView;
    private ExoPlayer player;
    private String mediaUrl;

    /**
     * Atomic because the download thread reads it as well as the main thread.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * playerPrepared is set once a media item is given, so onResume knows it may start playback.
     * errorRetryCount counts restarts after errors since the last load. mediaRequested keeps
     * loadVideo to one run until a reload or view destruction clears it.
     */
    private boolean playerPrepared;
    private int errorRetryCount;
    private boolean mediaRequested;
    private boolean playOnce;
    private OnPlaybackFinishedListener playbackFinishedListener;

    public static VideoDisplayFragment newInstance(String url) {
        return newInstance(url, false);
    }

    /**
     * playOnce plays the video a single time and reports its end, instead of looping.
     */
    public static VideoDisplayFragment newInstance(String url, boolean playOnce) {
        VideoDisplayFragment fragment = new VideoDisplayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_PLAY_ONCE, playOnce);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnPlaybackFinishedListener(OnPlaybackFinishedListener listener) {
        playbackFinishedListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_video_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        playerView = view.findViewById(R.id.player_view);
        loadingView = view.findViewById(R.id.video_loading);
        // Without arguments or with an empty URL, no player is built. player then stays null, and
        // later calls return early.
        if (getArguments() == null) {
            return;
        }
        mediaUrl = getArguments().getString(ARG_URL);
        playOnce = getArguments().getBoolean(ARG_PLAY_ONCE);
        if (TextUtils.isEmpty(mediaUrl)) {
            return;
        }

        preparePlayer();
    }

    private void preparePlayer() {
        // Decoder fallback lets ExoPlayer try another decoder when the first one fails to
        // initialize.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(requireContext())
                .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(requireContext(), renderersFactory).build();
        if (USE_MANUAL_LOOP || playOnce) {
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        } else {
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
        }
        // Playback waits until media is loaded and the fragment is resumed.
        player.setPlayWhenReady(false);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (destroyed.get() || player == null) {
                    return;
                }
                // playOnce is checked first, so on API 23 and lower a play-once video reports its
                // end instead of restarting.
                if (playOnce && state == Player.STATE_ENDED) {
                    notifyPlaybackFinished(false);
                } else if (USE_MANUAL_LOOP && state == Player.STATE_ENDED) {
                    restartPlaybackSafely();
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.e(TAG, "视频播放错误: " + mediaUrl, error);
                if (destroyed.get() || player == null || !isAdded()) {
                    return;
                }
                // Trace: the first error moves 0→1 and restarts, the second moves 1→2 and
                // restarts, and the third goes to the else branch. A looping video then stays in
                // its error state, while a play-once video reports failure.
                if (errorRetryCount < 2) {
                    errorRetryCount++;
                    restartPlaybackSafely();
                } else if (playOnce) {
                    notifyPlaybackFinished(true);
                }
            }
        });
        playerView.setPlayer(player);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume starts loading. Later resumes only restart a player that already has
        // media.
        ensureMediaLoaded();
        if (player != null && playerPrepared) {
            player.setPlayWhenReady(true);
        }
    }

    private void ensureMediaLoaded() {
        if (mediaRequested || TextUtils.isEmpty(mediaUrl) || destroyed.get()) {
            return;
        }
        mediaRequested = true;
        loadVideo();
    }

    private void loadVideo() {
        if (destroyed.get() || player == null || !isAdded()) {
            return;
        }
        // A cache hit plays immediately on the main thread. A miss downloads on the worker.
        showLoading(true);
        MediaCacheManager cacheManager = MediaCacheManager.getInstance(requireContext());
        File cachedFile = cacheManager.getCachedFile(mediaUrl);
        if (cachedFile != null) {
            playLocal(cachedFile);
            return;
        }
        executor.execute(() -> {
            File downloaded = null;
            try {
                downloaded = cacheManager.getOrDownload(mediaUrl);
            } catch (Exception e) {
                Log.e(TAG, "视频下载失败: " + mediaUrl, e);
            }
            File finalLocal = downloaded;
            // Checked before requireActivity, which throws once the fragment is detached. It is
            // checked again on the UI thread because the view may be destroyed in between.
            if (destroyed.get() || !isAdded()) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                if (destroyed.get() || player == null || !isAdded()) {
                    return;
                }
                if (finalLocal != null) {
                    playLocal(finalLocal);
                } else {
                    playRemote(mediaUrl);
                }
            });
        });
    }

    private void playLocal(File local) {
        if (!canPlay()) {
            return;
        }
        showLoading(false);
        playerPrepared = true;
        // Each new load resets the retry count, so a reload gives two more error retries.
        errorRetryCount = 0;
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(local)));
        player.prepare();
        // A load that finishes while paused prepares without playing, and onResume starts it
        // later.
        player.setPlayWhenReady(isResumed());
    }

    private void playRemote(String url) {
        if (!canPlay()) {
            return;
        }
        showLoading(false);
        playerPrepared = true;
        errorRetryCount = 0;
        player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        player.prepare();
        player.setPlayWhenReady(isResumed());
    }

    private void restartPlaybackSafely() {
        if (!canPlay()) {
            return;
        }
        // Posted to the view's queue so the restart runs after the current player callback
        // returns. canPlay is checked again because the view may be gone by then.
        playerView.post(() -> {
            if (!canPlay()) {
                return;
            }
            try {
                // After an error the player is idle and replays nothing until prepared again;
                // prepare does nothing in any other state.
                player.prepare();
                player.seekTo(0);
                player.setPlayWhenReady(true);
            } catch (Exception e) {
                Log.e(TAG, "视频循环重播失败，尝试重新加载: " + mediaUrl, e);
                reloadCurrentMedia();
            }
        });
    }

    private void reloadCurrentMedia() {
        if (!canPlay() || TextUtils.isEmpty(mediaUrl)) {
            return;
        }
        // Drops the current item and clears both flags, so ensureMediaLoaded goes through the
        // cache and download path again.
        player.stop();
        player.clearMediaItems();
        playerPrepared = false;
        mediaRequested = false;
        ensureMediaLoaded();
    }

    private void notifyPlaybackFinished(boolean failed) {
        if (playbackFinishedListener != null) {
            playbackFinishedListener.onPlaybackFinished(failed);
        }
    }

    private boolean canPlay() {
        return !destroyed.get() && player != null && isAdded() && getView() != null;
    }

    private void showLoading(boolean loading) {
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Only pauses; the player and its media stay, so onResume can continue.
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Set first so pending download results and posted restarts return early. shutdownNow
        // interrupts the worker thread of a running download.
        destroyed.set(true);
        executor.shutdownNow();
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared together with the released player, so a later ensureMediaLoaded is not blocked
        // by mediaRequested.
        playerPrepared = false;
        mediaRequested = false;
        super.onDestroyView();
    }
}
