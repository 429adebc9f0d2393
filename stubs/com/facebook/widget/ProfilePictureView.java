/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a plain view that keeps
 * the profile id it is given as its content description and fetches no picture.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {
	public ProfilePictureView(Context context) {
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProfileId(String profileId) {
		setContentDescription(profileId);
	}

	public void setPresetSize(int sizeType) {
	}
}
