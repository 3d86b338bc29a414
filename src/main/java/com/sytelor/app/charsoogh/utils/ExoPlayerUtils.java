/*
 * Builds ExoPlayer instances for media at a URL and hands them back prepared but paused. Both
 * methods follow the same steps: parse the URL, build a player with a default track selector and
 * load control, wrap the URI in a progressive (single-file) media source, prepare, then set
 * play-when-ready to false. They differ only in how bytes are fetched and in error logging. The
 * caller owns each returned player and must release it when done.
 */
package com.sytelor.app.charsoogh.utils;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.sytelor.app.charsoogh.R;

public class ExoPlayerUtils {

    /**
     * Fetches through a general data source factory, so the URL may be a network address or a
     * local or content URI.
     */
    public ExoPlayer prepareExoPlayerFromURL(Context context, String url) {

        Uri myUri = Uri.parse(url);

        // Create a default TrackSelector
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultLoadControl loadControl = new DefaultLoadControl();
        ExoPlayer player;

        // 2. Create the player
        player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

        // This is the MediaSource representing the media to be played.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "com.example.mediaapp.android"), null);
        // The extractors factory probes the loaded bytes to detect the container format, so no
        // file type has to be given.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(myUri);

        // Prepare the player with the source.
        player.prepare(videoSource);

        // Preparation still buffers in the background, but playback waits until the caller sets
        // play-when-ready to true.
        player.setPlayWhenReady(false);

        return player;
    }


    /**
     * Fetches through an HTTP-only data source, so the URL must be an http or https address.
     */
    public ExoPlayer prepareExoPlayerForVideoUrl(Context context, String videoUrl) {

        Uri myUri = Uri.parse(videoUrl);
        ExoPlayer player;

        // 1. Create a default TrackSelector
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultLoadControl loadControl = new DefaultLoadControl();

        // 2. Create the player
        player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        // The user agent combines the app name string resource with device and library details.
        String userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
        // The final true permits redirects that switch protocol, such as http to https.
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(
                userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true
        );

        // This is the MediaSource representing the media to be played.
        MediaSource videoSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory).createMediaSource(myUri);

        // Prepare the player with the source.
        player.prepare(videoSource);

        player.setPlayWhenReady(false);

        // Playback errors are only printed; the player is neither released nor retried here.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                error.printStackTrace();
            }
        });

        return player;
    }
}
