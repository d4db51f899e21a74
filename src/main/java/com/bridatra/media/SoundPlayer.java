/*
 * Plays one sound at a time. play releases any current player, creates a new one for the URI and
 * starts it, and the completion listener releases it when playback ends. MediaPlayer.create
 * returns null when it cannot prepare the source, which leaves player null and plays nothing.
 */
package com.bridatra.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public final class SoundPlayer {
    public MediaPlayer player;

    public final void release() {
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            this.player = null;
        }
    }

    public final void play(Context context, Uri uri) {
        release();
        MediaPlayer create = MediaPlayer.create(context, uri);
        this.player = create;
        if (create != null) {
            create.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer mediaPlayer) {
                    SoundPlayer.this.release();
                }
            });
            this.player.start();
        }
    }
}
