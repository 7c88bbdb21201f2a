/*
 * Extends MediaPlayer so that callers may call start and stop before the player is prepared. One
 * factory builds a player from a stream URL, which is prepared asynchronously. The other builds
 * one from a media file, prepared synchronously from local storage or else from the bundled
 * assets. While the player is unprepared, start only sets mPlayWhenReady and stop only sets
 * mCancel. The prepared listener installed by prepareAsync reads these flags and then either
 * starts playback or stops and releases the player. Once mIsPrepared is true, start and stop go
 * straight to MediaPlayer and log IllegalStateException rather than throw it.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.models.AppData;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SimpleMediaPlayer extends MediaPlayer {

    /**
     * Set by the asset factory after prepare() and by the prepared listener after async
     * preparation. start and stop branch on it.
     */
    public boolean mIsPrepared = false;
    public boolean mPlayWhenReady = false;
    /**
     * Set by stop() on an unprepared player so that the prepared listener releases it instead of
     * playing it.
     */
    private boolean mCancel = false;

    public static SimpleMediaPlayer createMediaPlayerForStream(final String pStreamUrl) {
        Logger.i("aetrace.audio","SimpleMediaPlayer creating player for stream: " + pStreamUrl);

        if (pStreamUrl == null) {
            return null;
        }

        final SimpleMediaPlayer lStreamPlayer = new SimpleMediaPlayer();

        // setDataSource and prepareAsync run on a separate thread, and the caller waits at most
        // 500 ms for them. A timeout, an interruption or an exception from either call lands in
        // the catch below, which reports to Flurry, stops the executor, releases the player and
        // returns null.
        ExecutorService ex= Executors.newSingleThreadExecutor();

        Future<Void> myFuture = ex.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                lStreamPlayer.setDataSource(pStreamUrl);
                lStreamPlayer.prepareAsync();
                return null;
            }
        });

        try {
            myFuture.get(500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            FlurryAgent.onError("Stream music problem", "", e);
            ex.shutdownNow();
            lStreamPlayer.release();
            return null;
        }

        // Only the setup call was time-bounded; preparation itself carries on asynchronously, and
        // a start requested meanwhile fires in onPrepared.
        ex.shutdownNow();

        return lStreamPlayer;
    }

    public static SimpleMediaPlayer createMediaPlayerForAsset(Context pContext,String pAssetName) {

        Logger.i("aetrace.audio","SimpleMediaPlayer creating player for asset: "+pAssetName);

        SimpleMediaPlayer mSimpleMediaPlayer =null;

        if (pAssetName==null || pAssetName.length()==0) {
            return mSimpleMediaPlayer;
        }

        // A file with this name under the storage directory takes priority over the bundled asset
        // of the same name.
        File file = new File(GlobalHelper.getStorageDir() + "/" + pAssetName);

        if (file!=null && file.exists()) {
            try {
                mSimpleMediaPlayer = new SimpleMediaPlayer();
                mSimpleMediaPlayer.setDataSource(ActivityMain.getInstance(), Uri.parse(file.toString()));
                mSimpleMediaPlayer.prepare();
                mSimpleMediaPlayer.mIsPrepared = true;

                return mSimpleMediaPlayer;

            } catch (IOException e){
                e.printStackTrace();
                // If the local file fails to load, that player is released and the code falls
                // through to the bundled copy.
                mSimpleMediaPlayer.release();
            }
        }

        AssetManager assetMngr = AppData.getCurrentActivity().getAssets();
        AssetFileDescriptor descriptor = null;

        try {
            mSimpleMediaPlayer = new SimpleMediaPlayer();
            // Bundled media sit under the assets' media/ folder. The start offset and length are
            // passed because the descriptor points into the packaged file rather than at a
            // separate file.
            descriptor = assetMngr.openFd("media/" + pAssetName);
            mSimpleMediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            mSimpleMediaPlayer.prepare();

            mSimpleMediaPlayer.mIsPrepared = true;

        } catch (IOException e) {
            // On failure the method returns null, so callers must check the result.
            mSimpleMediaPlayer.release();
            mSimpleMediaPlayer =null;
            Logger.e("GlobalHelper","unable to play asset:"+pAssetName);
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mSimpleMediaPlayer;
    }

    @Override
    public void prepareAsync() {
        // Installed on every async prepare, replacing any earlier prepared listener, so the flags
        // are always read when preparation finishes.
        this.setOnPreparedListener(new OnPreparedListener() {

            public void onPrepared(MediaPlayer play) {
                Log.i("aetrace.audio","media player is prepared");
                if (mCancel) {
                    stop();
                    release();
                }
                else {
                    mIsPrepared = true;
                    if (mPlayWhenReady) {
                        start();
                    }
                }
            }
        });

        super.prepareAsync();
    }

    @Override
    public void stop() {
        Logger.i("aetrace.audio","stopping player, prepared: "+mIsPrepared);

        // Stopping a prepared player also releases it.
        if (mIsPrepared) {
            try {
                super.stop();
                super.release();
            } catch (IllegalStateException e) {
                Logger.e("aetrace.audio","Error, stopping audio:"+e.getMessage());
                e.printStackTrace();
            }
        }
        else {
            // Before preparation the call cannot reach MediaPlayer, so it cancels instead.
            // Clearing mPlayWhenReady keeps a pending start from firing.
            mCancel =true;
            mPlayWhenReady =false;
        }
    }

    @Override
    public void pause() {
        try {
            // An IllegalStateException from pausing in a state that does not allow it is printed
            // and swallowed.
            super.pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        Logger.i("aetrace.audio","starting player, prepared: "+mIsPrepared);
        // Only stream players can reach this branch, since the asset factory marks its player
        // prepared before returning. The request is recorded, and the prepared listener calls
        // start again once mIsPrepared is set.
        if (!mIsPrepared) {
            mPlayWhenReady = true;
        }
        else {
            try {
                super.start();
            } catch (IllegalStateException e ) {
                Logger.e("aetrace.audio","Error, starting audio:"+e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
