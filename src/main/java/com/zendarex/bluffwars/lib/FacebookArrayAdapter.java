/*
 * Binds an array of Profile objects to list rows inflated from inflate_row_fb. Each row shows the
 * friend's profile picture by Facebook id, the short name and one fixed label shared by all rows.
 * Recycled rows reuse their child views through a ViewHolder stored in the row's tag.
 */
package com.zendarex.bluffwars.lib;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

class FacebookArrayAdapter extends ArrayAdapter<Profile> {
	private final Context context;
	private final Profile[] profiles;
	/**
	 * A string resource id, such as play_new_game or invite_friend, shown unchanged on every row.
	 */
	private int stringResource;
	private Typeface font;

	public FacebookArrayAdapter(Context context, Profile[] values, int stringResource) {
		super(context, R.layout.inflate_row_fb, values);
		this.context = context;
		this.profiles = values;
		this.stringResource = stringResource;
		// The custom font is loaded once per adapter rather than once per row.
		this.font = CommonUtilities.getCustomFont(context.getAssets());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads from the same array passed to the superclass, so positions match getItemAtPosition
		// in the list listeners.
		Profile profile = profiles[position];
		View rowView = convertView;
		ViewHolder viewHolder;
		// Inflation and findViewById happen only for new rows; a recycled row brings its holder
		// back from the tag.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.inflate_row_fb, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.picture = (ProfilePictureView) rowView.findViewById(R.id.picture);
			viewHolder.nameText = (TextView) rowView.findViewById(R.id.name);
			viewHolder.newGameText = (TextView) rowView.findViewById(R.id.new_game);
			
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		
		// Every field is set on each bind, because a recycled row still shows the previous
		// profile's picture and name.
		viewHolder.picture.setProfileId(profile.getFacebookID());
		viewHolder.nameText.setTypeface(font);
		viewHolder.nameText.setText(profile.getShortName());
		viewHolder.newGameText.setTypeface(font);
		viewHolder.newGameText.setText(stringResource);
		
		return rowView;
	}
	
	private static class ViewHolder {
	    public ProfilePictureView picture;
	    public TextView nameText;
	    public TextView newGameText;
	}
}
