/*
 * Each call creates its own MediaPlayer, prepares it synchronously and starts it. The completion
 * listener releases the player, so nothing is kept between calls.
 */
package com.obrolio.android.nfcservice.dialogs;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the feedback sound of a read tag once, from a file or from the app's assets.
 */
public class SoundPlayer {

    public static void playSoundFile(Context context, String path) {
        try {
            MediaPlayer player = new MediaPlayer();
            // path may be a file path or a URL, as MediaPlayer.setDataSource accepts; a failure
            // here is only logged.
            player.setDataSource(path);
            play(player);
        } catch (IOException e) {
            Log.e(SoundPlayer.class.getName(), "Cannot play " + path, e);
        }
    }

    /**
     * @return false if the asset is missing or cannot be played
     */
    public static boolean playAssetSound(Context context, String assetName) {
        try {
            AssetFileDescriptor descriptor = context.getAssets().openFd(assetName);
            MediaPlayer player = new MediaPlayer();
            // openFd returns a descriptor of the whole package file, so the offset and length
            // select the asset inside it.
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
            // closed before playback.
            descriptor.close();
            play(player);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void play(MediaPlayer player) throws IOException {
        // The listener is set before prepare and start, so the player is released even when a
        // sound ends at once.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.prepare();
        player.start();
    }
}
