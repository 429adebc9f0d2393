/*
 * Holds a SoundPool with one loaded clip and plays it at a volume scaled to the current music
 * stream level, only when the sound effects flag is true. Index 0 is the only valid index.
 */
package com.zendarex.bluffwars.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundLibrary {
	private SoundPool mSoundPool;
	private AudioManager mAudioManager;
	private Context mContext;
	private int[] sounds;

	public SoundLibrary(Context theContext) {
		mContext = theContext;
		// Allows up to six sounds at once on the music stream.
		mSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		sounds = new int[1];

		// Stores the id returned by SoundPool.load at index 0; loading is asynchronous, so an
		// immediate play may stay silent.
		sounds[0] = mSoundPool.load(mContext, R.raw.button, 1);
	}
	
	public void playSound(boolean soundFX, int index)
	{
		if (soundFX) {
			float streamVolume = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
			
			// Turns the stream level into a 0 to 1 fraction; for example, 7 of 15 gives about
			// 0.467.
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mSoundPool.play(sounds[index], streamVolume, streamVolume, 1, 0, 1f);
		}
	}
	
	public void playSound(boolean soundFX, int index, float percentVolume)
	{
		if (soundFX) {
			float streamVolume = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
			
			// Scales the fraction again by percentVolume; for example, 0.467 × 0.5 gives about
			// 0.233.
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percentVolume;
			mSoundPool.play(sounds[index], streamVolume, streamVolume, 1, 0, 1f);
		}
	}
	
	public void playLoopedSound(boolean soundFX, int index)
	{
		if (soundFX) {
			float streamVolume = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
			
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// A loop count of -1 repeats the sound until it is stopped, but the stream id is not
			// kept here.
			mSoundPool.play(sounds[index], streamVolume, streamVolume, 1, -1, 1f);
		}
	}
}
