/*
 * Shows one image from a url, preferring a locally cached copy from MediaCacheManager. On a cache
 * miss it downloads on a private single-thread executor. Back on the UI thread it shows the
 * downloaded file or, if the download failed, lets Glide fetch the url itself with its disk cache.
 * The Glide request and the executor are released in onDestroyView.
 */
package com.peldero.gxmtv;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peldero.gxmtv.util.MediaCacheManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDisplayFragment extends Fragment {

    private static final String TAG = "ImageDisplayFragment";
    private static final String ARG_URL = "url";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String mediaUrl;
    private ImageView imageView;
    private ProgressBar loadingView;

    public static ImageDisplayFragment newInstance(@NonNull String url) {
        ImageDisplayFragment fragment = new ImageDisplayFragment();
        Bundle args = new Bundle();
        // The url travels in the arguments, so it survives when the fragment is recreated.
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_image_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = view.findViewById(R.id.image_view);
        loadingView = view.findViewById(R.id.image_loading);

        // Missing arguments or an empty url load nothing and leave the loading view as the layout
        // sets it.
        if (getArguments() == null) {
            return;
        }
        mediaUrl = getArguments().getString(ARG_URL);
        if (TextUtils.isEmpty(mediaUrl)) {
            return;
        }

        loadImage();
    }

    private void loadImage() {
        showLoading(true);
        Context context = requireContext();
        MediaCacheManager cacheManager = MediaCacheManager.getInstance(context);
        // A cache hit binds at once on the UI thread, with no executor work.
        File cached = cacheManager.getCachedFile(mediaUrl);
        if (cached != null) {
            bindImage(cached);
            return;
        }

        executor.execute(() -> {
            File file = null;
            try {
                // A download exception is logged and leaves file null, which leads to the remote
                // fallback below.
                file = cacheManager.getOrDownload(mediaUrl);
            } catch (Exception e) {
                Log.e(TAG, "图片下载失败: " + mediaUrl, e);
            }
            File resolved = file;
            // Checked on the background thread because requireActivity throws once the fragment is
            // detached.
            if (!isAdded()) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                // The fragment may have been removed while this waited for the main thread.
                if (!isAdded() || getView() == null) {
                    return;
                }
                if (resolved != null) {
                    bindImage(resolved);
                } else {
                    bindRemoteImage(mediaUrl);
                }
            });
        });
    }

    private void bindImage(@NonNull File file) {
        showLoading(false);
        // Local files skip Glide's disk cache, while bindRemoteImage caches everything.
        Glide.with(this)
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    private void bindRemoteImage(@NonNull String url) {
        showLoading(false);
        Glide.with(this)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    private void showLoading(boolean show) {
        if (loadingView != null) {
            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        if (imageView != null) {
            Glide.with(this).clear(imageView);
        }
        // shutdownNow interrupts a download in progress and discards queued work.
        executor.shutdownNow();
        super.onDestroyView();
    }
}
