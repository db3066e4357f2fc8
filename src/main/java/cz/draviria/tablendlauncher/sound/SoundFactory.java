/*
 * Plays short bundled sounds, each through a new MediaPlayer that releases itself when playback
 * completes. Callers pick a sound by passing a constant: 0 to 9 select the digit tones and 10 or
 * 11 the padlock sounds, while any other code plays nothing. The zone-left alert also raises the
 * music stream to its maximum level and restores the earlier level once playback completes.
 */
package cz.draviria.tablendlauncher.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import cz.draviria.tablendlauncher.R;

public class SoundFactory
{
    /**
     * Each value equals its digit, so a pressed digit from 0 to 9 can be passed unchanged to
     * playNumKeySound.
     */
    public static final int NUM_KEY_0_SOUND = 0;
    public static final int NUM_KEY_1_SOUND = 1;
    public static final int NUM_KEY_2_SOUND = 2;
    public static final int NUM_KEY_3_SOUND = 3;
    public static final int NUM_KEY_4_SOUND = 4;
    public static final int NUM_KEY_5_SOUND = 5;
    public static final int NUM_KEY_6_SOUND = 6;
    public static final int NUM_KEY_7_SOUND = 7;
    public static final int NUM_KEY_8_SOUND = 8;
    public static final int NUM_KEY_9_SOUND = 9;

    /**
     * Only playPadlockSound accepts these two codes; playNumKeySound treats them as unknown and
     * stays silent.
     */
    public static final int PADLOCK_LOCK_SOUND = 10;
    public static final int PADLOCK_UNLOCK_SOUND = 11;

    public static void playWifiZoneLeftAlertSound(Context context)
    {
        final AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Saved before the volume is forced to its maximum, so the completion listener can put it
        // back.
        final int originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Flag 0 changes the level without showing the volume panel or playing a feedback sound.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        // MediaPlayer.create returns a player that is already prepared, so start can follow
        // directly.
        MediaPlayer mp = MediaPlayer.create(context, R.raw.wifi_zone_left_alert);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                mp.release();
                // The volume is restored only here, so the earlier level returns only after
                // playback has completed.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            }
        });
        mp.start();
    }

    public static void playBeepSound(Context context)
    {
        // Plays at the current stream volume, unlike the alert above.
        MediaPlayer mp = MediaPlayer.create(context, R.raw.beep);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                mp.release();
            }
        });
        mp.start();
    }

    public static void playPadlockSound(Context context, int padlockSoundCode)
    {
        // -1 marks an unknown code; resource IDs are positive, so the check below skips playback
        // for it.
        int soundCode = -1;

        // Example: 11 selects padlock_unlock, while 5 matches no case, stays -1 and plays nothing.
        switch(padlockSoundCode)
        {
            case PADLOCK_LOCK_SOUND:
                soundCode = R.raw.padlock_lock;
                break;
            case PADLOCK_UNLOCK_SOUND:
                soundCode = R.raw.padlock_unlock;
                break;
        }

        if(soundCode > -1)
        {
            MediaPlayer mp = MediaPlayer.create(context, soundCode);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion(MediaPlayer mp)
                {
                    mp.release();
                }
            });
            mp.start();
        }
    }

    public static void playNumKeySound(Context context, int numKeyCode)
    {
        int soundCode = -1;

        // Example: 7 selects dtmf_7, while 12 matches no case, leaves -1 and so plays nothing.
        switch(numKeyCode)
        {
            case NUM_KEY_0_SOUND:
                soundCode = R.raw.dtmf_0;
                break;
            case NUM_KEY_1_SOUND:
                soundCode = R.raw.dtmf_1;
                break;
            case NUM_KEY_2_SOUND:
                soundCode = R.raw.dtmf_2;
                break;
            case NUM_KEY_3_SOUND:
                soundCode = R.raw.dtmf_3;
                break;
            case NUM_KEY_4_SOUND:
                soundCode = R.raw.dtmf_4;
                break;
            case NUM_KEY_5_SOUND:
                soundCode = R.raw.dtmf_5;
                break;
            case NUM_KEY_6_SOUND:
                soundCode = R.raw.dtmf_6;
                break;
            case NUM_KEY_7_SOUND:
                soundCode = R.raw.dtmf_7;
                break;
            case NUM_KEY_8_SOUND:
                soundCode = R.raw.dtmf_8;
                break;
            case NUM_KEY_9_SOUND:
                soundCode = R.raw.dtmf_9;
                break;
        }

        if(soundCode > -1)
        {
            // Every call builds its own player, so quick key presses can sound over each other.
            MediaPlayer mp = MediaPlayer.create(context, soundCode);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion(MediaPlayer mp)
                {
                    mp.release();
                }
            });
            mp.start();
        }
    }
}
