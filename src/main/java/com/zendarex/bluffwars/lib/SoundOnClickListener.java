/*
 * Click listener that passes its stored sound flag and index to CommonUtilities.playSound;
 * subclasses call super.onClick before their own action, so the sound comes first.
 */
package com.zendarex.bluffwars.lib;

import android.content.Context;
import android.view.View;

public class SoundOnClickListener implements View.OnClickListener {
	private Context mContext = null;
	private boolean canPlay = true;
	private int sound = 0;
	
	public SoundOnClickListener(Context appContext, boolean canPlay, int sound)
	{
		this.mContext = appContext;
		this.canPlay = canPlay;
		this.sound = sound;
	}

	@Override
	public void onClick(View view) {
		CommonUtilities.playSound(mContext, canPlay, sound);

	}
}
