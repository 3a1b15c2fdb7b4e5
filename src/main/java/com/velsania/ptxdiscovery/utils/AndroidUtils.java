/*
 * Static helpers that play a key click, vibrate the device, show a toast or write a debug log
 * line; the first three get what they need from the given Context.
 */
package com.velsania.ptxdiscovery.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

public class AndroidUtils
{
    /**
     * Does nothing if there is no audio service, and ignores any exception thrown while playing
     * the sound.
     */
    public static void playClickSound(final Context context, final float volume)
    {
        // Get AudioManager
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Require Service
        if (audioManager != null)
        {
            try
            {
                // Play Key-Click with volume (0.0 ~ 1.0)
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, volume);
            }
            catch (Exception ex)
            {
                // Do nothing, Ignore sillent exception...
            }
        }
    }

    /**
     * Duration is in milliseconds; nothing happens if the vibrator service is missing.
     */
    public static void vibratePhone(final Context context, final int duration)
    {
        // Service of the vibrator
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Check our vibrator
        if (vibrator != null)
        {
            // Vibrate device with "duration"
            vibrator.vibrate(duration);
        }
    }

    /**
     * The flag picks Toast.LENGTH_LONG when true and Toast.LENGTH_SHORT when false.
     */
    public static void showToast(final Context context, final String message, final boolean longLengthToast)
    {
        final int duration = (longLengthToast) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast.makeText(context, message, duration).show();
    }

    /**
     * Writes at debug level under the given tag.
     */
    public static void addLogEntry(String tag, String message)
    {
        Log.d(tag, message);
    }
}
