/*
 * Shows the results of one question round. It parses the score JSON passed in the Intent and
 * builds one row per player with their answer, the points they earned and whom they fooled, plus
 * one row from the entries keyed "-20". It also fills the header with bluffbucks, the question
 * number, the opponents, the question text and an optional image. The buttons either finish the
 * activity or first set the "Go Home" or "Go Rankings" flag in the "Bluff Wars" preferences, and
 * onResume finishes whenever "Go Home" is set. In how_to_play mode the local player is fixed to
 * "3", chat is dimmed, and tutorial overlays are stacked on the screen frame.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;
import com.flurry.android.FlurryAgent;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluffedActivity extends Activity {
	
	private final String TAG = "BluffedActivity";	
	
	/**
	 * While true, changeChatColor keeps rescheduling itself. The chat click and onDestroy clear
	 * it, which ends the loop at its next step.
	 */
	private boolean mChatFlash = true;
	/**
	 * Chooses which drawable the next changeChatColor step shows, and is flipped on every step so
	 * the flash and normal images alternate.
	 */
	private boolean mChatInvert = true;
	
	private ImageButton chatButton;
	private ImageView image;
	/**
	 * Only assigned in how_to_play mode, and onWindowFocusChanged only touches it in that mode.
	 */
	private FrameLayout bridge_slide;
	
	private LayoutInflater inflater;
	/**
	 * Stays null if setContentView throws, since the early return comes before it is assigned.
	 */
	private SharedPreferences savedGame;
	
	private Typeface font;
	private boolean how_to_play;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState); 
		
		// If the layout cannot be inflated, goHome flags the return home and finishes, and the
		// return skips the rest of onCreate. Every findViewById below would otherwise find
		// nothing.
		try
		{
			setContentView(R.layout.bluffed_screen);
		} catch (Exception e) {
			Log.e(TAG, "Failed to Load Screen: " + e.toString());
			goHome();
			return;
		}
				
		//Get the extras from the Intent
		Intent intent = getIntent();				
		
		how_to_play = intent.getBooleanExtra("how_to_play", false);
		String score_json = intent.getStringExtra("SCORE_JSON");
		Log.v(TAG, score_json);
	
		savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		String player_id;
		if(!how_to_play)
		{
			// An empty default matches no player key, so no row is moved to the top and the
			// bluffbucks header is left unset.
			player_id = savedGame.getString("Player ID", "");			
		} else {
			// The tutorial treats the player keyed "3" as the local player.
			player_id = "3";
		}
			
		// Defaults to true and is handed to every SoundOnClickListener below, which take it as a
		// constructor argument.
		boolean saved_sfx = savedGame.getBoolean("Sound Effects", true);
		boolean chat = false;
		
		// Stays -1 if parsing fails before "game_id" is read, and that value is what the chat
		// button then sends to ChatActivity.
		int game_id = -1;
		
		font = CommonUtilities.getCustomFont(getAssets());
		
		TextView title = (TextView)findViewById(R.id.title);		
		title.setTypeface(font, Typeface.BOLD);
		
		LinearLayout bluffedOutLayout = (LinearLayout)findViewById(R.id.bluffed_out);
		
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		//Parse the JSON data
		try {
			// A missing key or a wrong type anywhere in the chain throws JSONException, and the
			// catch at the end only logs it. The screen then stays partly filled, though the
			// buttons wired after the try still work.
			JSONObject jObject = new JSONObject(score_json);
			
			JSONObject jData = jObject.getJSONObject("data");
			JSONObject jQuestion = jData.getJSONObject("question");
			JSONObject jPlayers = jData.getJSONObject("players");
			JSONObject jScores = jQuestion.getJSONObject("scores");
			JSONArray jOptions = jQuestion.getJSONArray("answer_options");
			
			// Points earned for each other player who picked this player's bluff.
			int bluffPoints = jData.getInt("points_for_bluff");			
			
			//Add a box for each player
			String players = "";			
			Iterator<?> keys = jPlayers.keys();
			
			String avatar_username = "";
			// Stays true only while at most one opponent is seen, because the header shows a
			// single avatar.
			boolean displayAvatar = true;
			long avatar_id = 0;
			
			game_id = jData.getInt("game_id");
			chat = jData.getBoolean("new_messages");
		
	        // One pass per player key: pick a display name, update the header fields, total the
	        // bluff points, find the player's answer, then add a row.
	        while( keys.hasNext() ) {
	        	
	            String playerID = (String)keys.next();
	            JSONObject jPlayer = jPlayers.getJSONObject(playerID);
	            
	            boolean myPlayer = false;	            
	            // compareTo returning 0 means the strings are equal, so this marks the local
	            // player.
	            if(player_id.compareTo(playerID) == 0)
	            {
	            	myPlayer = true;
	            }	            
	            
	            String facebook_name = jPlayer.getString("facebook_display_name");
	            
	            String name;
	            // The Facebook display name wins when it is non-empty, otherwise the username is
	            // used. The same rule is applied to bluffed players below.
	            if(facebook_name.length() > 0)
	            {
	            	name = facebook_name;
	            } else {
	            	name = jPlayer.getString("username");
	            }		
	            	            
	            if(!myPlayer)
	            {
	            	// The first opponent supplies the header avatar and username, and any later
	            	// opponent turns the header avatar off. With opponents A then B, players
	            	// becomes "A" and then "A, B", and displayAvatar ends false.
	            	if(players.length() > 0)
	            	{
	            		displayAvatar = false;
	            	} else {
	            		String avatarString = jPlayer.getString("avatar_id");
	            		// An empty avatar_id leaves avatar_id at 0, which selects a built-in
	            		// avatar later.
	            		if(avatarString.length() > 0)
	            		{
	            			avatar_id = Long.parseLong(avatarString);
	            		}
	            		avatar_username = jPlayer.getString("username");
	            	}	
	            	
	            	players += players.length() > 0 ? ", " + name : name;	            	
	            } else {
	            	
	            	// Only the local player's entry sets the bluffbucks header.
	            	TextView txt_bluffbucks = (TextView)findViewById(R.id.bb_top);	
	    			txt_bluffbucks.setTypeface(font);
	    			
	    			txt_bluffbucks.setText(CommonUtilities.localeFormat(getResources(), jPlayer.getInt("bluffbucks")));	
	            }
	            
	            int points = 0;
	            String bluffedOut = "";
	            
	            // Scans every other player's score. Each one whose "bluffed_out_by_id" names this
	            // player adds bluffPoints and appends that player's name. For example, with 500
	            // points per bluff and two fooled players, the row shows "+1000" and "A, B".
	            Iterator<?> scoresKeys = jScores.keys();
	            
	            while( scoresKeys.hasNext() ) {
		        	
		            String scorePlayerID = (String)scoresKeys.next();
		            
		            // Skips the player's own score entry, so bluffing oneself never counts.
		            if(playerID.equals(scorePlayerID))
		            {
		            	continue;
		            }
		            
		            JSONObject score = jScores.getJSONObject(scorePlayerID);
		            
		            if(playerID.equals(score.getString("bluffed_out_by_id")))
		            {
		            	points += bluffPoints;
		            	
		            	JSONObject jBluffedPlayer = jPlayers.getJSONObject(scorePlayerID);
		            	
		            	String fb_name = jBluffedPlayer.getString("facebook_display_name");
		            	
		            	String bluffedName;
			            if(fb_name.length() > 0)
			            {
			            	bluffedName = fb_name;
			            } else {
			            	bluffedName = jBluffedPlayer.getString("username");
			            }		
		            	
			            if(bluffedOut.length() > 0)
			            {
			            	bluffedOut += ", " + bluffedName;
			            } else {
			            	bluffedOut = bluffedName;
			            }
		            }
	            }
		            
	            String answer = "";
	            // If several options carry this pid, the last one found wins. With none, the
	            // answer stays empty.
	            for(int i = 0; i < jOptions.length(); i++)
	            {
	            	JSONObject jOption = jOptions.getJSONObject(i);
	            	
	            	if(playerID.equals(jOption.getString("pid")))
	            	{
	            		answer = jOption.getString("bluff");
	            	}
	            }
	            
	            // The local player's row is inserted at index 0 so it comes first. Other rows are
	            // appended in the order keys() returns them.
	            if(myPlayer)
	            {
	            	// An empty avatar_id is passed as 0, which createBluffBox handles in its
	            	// built-in avatar branch.
	            	bluffedOutLayout.addView(createBluffBox(name, "+" + points, jPlayer.getString("avatar_id").length() > 0 ? jPlayer.getLong("avatar_id") : 0, answer, bluffedOut), 0);
	            } else {
	            	bluffedOutLayout.addView(createBluffBox(name, "+" + points, jPlayer.getString("avatar_id").length() > 0 ? jPlayer.getLong("avatar_id") : 0, answer, bluffedOut));
	            }
	        }
	        
	        // Put the Real Answer
	        String bluffedOut = "";
            
            // A second pass collects the names of every player whose "bluffed_out_by_id" is "-20",
            // for the row added after the player rows.
            Iterator<?> scoresKeys = jScores.keys();
            
            while( scoresKeys.hasNext() ) {
	        	
	            String scorePlayerID = (String)scoresKeys.next();
	            
	            // The "-20" entry itself is skipped, the same way each player skips its own score
	            // above.
	            if(!"-20".equals(scorePlayerID))
	            {
	            	JSONObject score = jScores.getJSONObject(scorePlayerID);
		            
		            if("-20".equals(score.getString("bluffed_out_by_id")))
		            {
		            	JSONObject jBluffedPlayer = jPlayers.getJSONObject(scorePlayerID);
		            	
		            	String fb_name = jBluffedPlayer.getString("facebook_display_name");
		            	
		            	String bluffedName;
			            if(fb_name.length() > 0)
			            {
			            	bluffedName = fb_name;
			            } else {
			            	bluffedName = jBluffedPlayer.getString("username");
			            }		
		            	
			            if(bluffedOut.length() > 0)
			            {
			            	bluffedOut += ", " + bluffedName;
			            } else {
			            	bluffedOut = bluffedName;
			            }
		            }
	            }
            }
            
            String answer = "";
            for(int i = 0; i < jOptions.length(); i++)
            {
            	JSONObject jOption = jOptions.getJSONObject(i);
            	
            	// Takes the text of the option whose pid is "-20", keeping the last match.
            	if("-20".equals(jOption.getString("pid")))
            	{
            		answer = jOption.getString("bluff");
            	}
            }		            
	            
	            
            // The row is titled with the flubb string and shows an empty points text. An avatar_id
            // of -8 falls into the built-in avatar branch, since it is at most 5.
            bluffedOutLayout.addView(createBluffBox(getString(R.string.flubb), "", -8, answer, bluffedOut));
            
			TextView txt_number = (TextView)findViewById(R.id.number);
			txt_number.setTypeface(font);		
			// The int addition runs before the string concatenation, so a question_number of 0 is
			// shown as "1".
			txt_number.setText(jQuestion.getInt("question_number") + 1 + "");
			
			TextView txt_opponents = (TextView)findViewById(R.id.opponents);
			txt_opponents.setTypeface(font);		
			txt_opponents.setText(players);
			
			if(displayAvatar)
			{
				// Values up to 5 pick a bundled avatar drawable. Larger values are used as a
				// Facebook profile id for a ProfilePictureView that replaces the holder's
				// contents.
				if(avatar_id <= 5)
				{
					ImageButton avatar = (ImageButton)findViewById(R.id.avatar_top);
					
					avatar.setImageResource(CommonUtilities.getPlayerAvatarButton(avatar_id));			
					
					// The listener is an anonymous class, so the username it needs is copied into
					// a final local.
					final String avatarUsername = avatar_username;
					
					avatar.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
		    		    @Override
		    		    public void onClick(View arg0) {
		    		         super.onClick(arg0);	
		    		         
		    		         Intent statsScreen = new Intent(BluffedActivity.this, StatsActivity.class);
		    				 statsScreen.putExtra("username", avatarUsername);	    		    		    		         
		    				 startActivity(statsScreen);
		    		    }
		    		});
				} else {				
					
					LinearLayout avatarLayout = (LinearLayout)findViewById(R.id.avatar_holder);
					avatarLayout.removeAllViews();				
					
					ProfilePictureView profilePic = new ProfilePictureView(this);
					profilePic.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));	
					profilePic.setProfileId(avatar_id + "");
					avatarLayout.addView(profilePic);
					
					final String avatarUsername = avatar_username;					
					
					profilePic.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON){
		    		    @Override
		    		    public void onClick(View arg0) {
		    		         super.onClick(arg0);	
		    		         
		    		         Intent statsScreen = new Intent(BluffedActivity.this, StatsActivity.class);
		    				 statsScreen.putExtra("username", avatarUsername);	    		    		    		         
		    				 startActivity(statsScreen);
		    		    }
		    		});
				}	
			} else {
				// With no header avatar, the opponents text gets zero height and weight 40 so its
				// parent LinearLayout sizes it by weight. The emptied avatar holder then shows
				// nothing.
				txt_opponents.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 40.0f));
				
				LinearLayout avatarLayout = (LinearLayout)findViewById(R.id.avatar_holder);
				avatarLayout.removeAllViews();	
			}
			
			TextView txt_title = (TextView)findViewById(R.id.txt_title);
			txt_title.setTypeface(font, Typeface.BOLD);		
			txt_title.setText(jQuestion.getString("lead_in"));
			
			TextView txt_question = (TextView)findViewById(R.id.txt_question);
			txt_question.setTypeface(font);	
			String question = jQuestion.getString("body");
			// When the body is empty, the question view is removed from the layout, and the
			// lead-in is centered with its parent stretched to full height.
			if(question.length() > 0)
			{
				txt_question.setText(question);
			} else {
				txt_title.setGravity(Gravity.CENTER);
				txt_question.setVisibility(View.GONE);
				((LinearLayout) txt_title.getParent()).getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
			}			
			
			final ImageView txtbar_image = (ImageView)findViewById(R.id.txtbar_image);
			
			FrameLayout image_layout = (FrameLayout)findViewById(R.id.image_layout);			
			
			final ImageView image_top = (ImageView)findViewById(R.id.image_top);
			final ImageView image_top_arrow = (ImageView)findViewById(R.id.image_top_arrow);					
			
			final FrameLayout image_frame = (FrameLayout)findViewById(R.id.image_frame);
			image = (ImageView)findViewById(R.id.image);				
			
			ImageView image_bottom_arrow = (ImageView)findViewById(R.id.image_bottom_arrow);
			
			String media_url = jQuestion.getString("media_url");			
			
			TextView loadingImageText = (TextView)findViewById(R.id.loading_image_text);
			loadingImageText.setTypeface(font);
			
			// Maps a non-empty media_url to case 1 and an empty one to case 0.
			switch(media_url.length() > 0 ? 1 : 0)
			{
			case 0:
				txtbar_image.setImageResource(R.drawable.txtbar);
				
				image_layout.setVisibility(View.GONE);
				
				// With no image panel, the padding around the rows is dropped.
				bluffedOutLayout.setPadding(0, 0, 0, 0);
								
				break;
			case 1:				
				txtbar_image.setImageResource(R.drawable.txtbar_img);
				
				image_layout.setVisibility(View.VISIBLE);			
				
				// The top arrow swaps the collapsed image bar for the full image frame, and the
				// bottom arrow registered below swaps it back. The frame starts GONE.
				image_top_arrow.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
	    		    @Override
	    		    public void onClick(View arg0) {
	    		         super.onClick(arg0);	
	    		         image_top.setVisibility(View.INVISIBLE);					
	    		         image_top_arrow.setVisibility(View.GONE);
	    		         image_frame.setVisibility(View.VISIBLE);
	    		    }
	    		});
			
				image_frame.setVisibility(View.GONE);	
				
				// A URL equal to CommonUtilities.lastImageURL reuses
				// CommonUtilities.lastImageBitmap and hides the loading view. Any other URL starts
				// a download into the image view.
				if(!media_url.equals(CommonUtilities.lastImageURL))
		    	{
					// The width of the image's grandparent view and the loading indicator are both
					// passed to the download task.
					View parent = (View)((View)image.getParent()).getParent();
			    	new DownloadImageTask(image, true, parent.getWidth(), parent.findViewById(R.id.loading_image)).execute(new String[] {media_url});
		    	} else {
		    		Log.v(TAG, "Use Cached Image: " + media_url);			        
		    		
		    		image.setImageBitmap(CommonUtilities.lastImageBitmap);
		    		
		    		image_layout.findViewById(R.id.loading_image).setVisibility(View.GONE);
		    	}					
				
				image_bottom_arrow.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
	    		    @Override
	    		    public void onClick(View arg0) {
	    		         super.onClick(arg0);
	    		         
	    		         image_top.setVisibility(View.VISIBLE);					
	    		         image_top_arrow.setVisibility(View.VISIBLE);
	    		         image_frame.setVisibility(View.GONE);    		    
	    		    }
	    		});
				
				break;
			}
						
			
		  } catch (JSONException e) {
			  Log.e(TAG, "Error parsing json: " + e.toString());
		  }
		
		// Back finishes without writing any flag, so the previous screen is shown as is.
		ImageButton btn_back = (ImageButton)findViewById(R.id.back);
		btn_back.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
		    @Override
		    public void onClick(View arg0) {
		         super.onClick(arg0);		         
		         finish();
		    }
		});
		
		ImageButton btn_next = (ImageButton)findViewById(R.id.next);		
		btn_next.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
		    @Override
		    public void onClick(View arg0) {
		        super.onClick(arg0);
		        
		        // In the tutorial, Next lays a second overlay over the screen, and tapping that
		        // overlay goes home. Otherwise Next commits "Go Rankings" and finishes.
		        if(how_to_play)
		        {
		        	final FrameLayout bridge_2 = (FrameLayout)inflater.inflate(R.layout.bridge_2, null);		        	
		        	
			        TextView txtBubbleTitle = (TextView)bridge_2.findViewById(R.id.txt_bubble_thanks);	
					txtBubbleTitle.setTypeface(font);
					txtBubbleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
									
					txtBubbleTitle.setText(getString(R.string.that_should_do_it));
					
					TextView txtBubble = (TextView)bridge_2.findViewById(R.id.txt_bubble);	
					txtBubble.setTypeface(font);
					txtBubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
									
					txtBubble.setText(getString(R.string.now_lets_start));					
					
					bridge_2.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
					    @Override
					    public void onClick(View arg0) {
					        super.onClick(arg0);
					        
					        // The listener is removed so a second tap cannot run goHome again. The
					        // overlay stays clickable, so taps are not passed to the views beneath
					        // it.
					        bridge_2.setClickable(true);
					        bridge_2.setOnClickListener(null);
					        
					        goHome();					        	
					    }
					});
					
					((FrameLayout) findViewById(R.id.screen)).addView(bridge_2);
		        } else {
		        	SharedPreferences.Editor editor = savedGame.edit();					
					editor.putBoolean("Go Rankings", true);					
			        editor.commit();					
					
					finish();
		        }				        
		    }
		});
		
		ImageButton homeButton = (ImageButton)findViewById(R.id.home);
		homeButton.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
		    @Override
		    public void onClick(View arg0) {
		         super.onClick(arg0);
		         goHome();
		    }
		});
		
		// The game id is copied into a final local so the chat listener can capture it.
		final int gID = game_id;
		
		chatButton = (ImageButton)findViewById(R.id.chat);
		if(how_to_play)
		{
			// The tutorial only dims the chat icon and attaches no click listener to it.
			chatButton.getDrawable().setAlpha(150);
		} else {		
		
			// When the server reports new messages, the flashing loop starts after one second.
			if(chat)
			{
				chatButton.postDelayed(new Runnable() {
			        public void run() {	            
			            changeChatColor();
			        }
			    }, 1000);
			}
			
			chatButton.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			    @Override
			    public void onClick(View arg0) {
			         super.onClick(arg0);
			         // Stops the flash loop and restores the normal icon before opening the chat.
			         // A step already posted will find mChatFlash false and do nothing.
			         mChatFlash = false;
			         chatButton.setImageResource(R.drawable.button_chat);
			         
			         Intent chatScreen = new Intent(BluffedActivity.this, ChatActivity.class);
			         chatScreen.putExtra("game_id", gID);		         
			         startActivity(chatScreen);
			    }
			});
		}
		
		if(how_to_play)
		{
			// The overlay is created disabled, so it ignores taps until onWindowFocusChanged
			// enables it once the window has focus.
			bridge_slide = (FrameLayout)inflater.inflate(R.layout.bridge_slide, null);
			bridge_slide.setEnabled(false);
			
			final LinearLayout bridgeTop = (LinearLayout)bridge_slide.findViewById(R.id.top);
			
			TextView txtBubble = (TextView)bridge_slide.findViewById(R.id.txt_bubble);	
			txtBubble.setTypeface(font);
			txtBubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
							
			txtBubble.setText(getString(R.string.see_your_opponents));		

			ImageView flubb = (ImageView)bridge_slide.findViewById(R.id.flubb);
			flubb.setImageResource(R.drawable.flubb_bridge_left);
			
			ImageView bubble = (ImageView)bridge_slide.findViewById(R.id.bubble);
			bubble.setImageResource(R.drawable.bubble_large_left);
			
			final TextView bridgeBottom = (TextView)bridge_slide.findViewById(R.id.bottom);
			bridgeBottom.setTypeface(font);
			
			final Animation slideTop = AnimationUtils.loadAnimation(this, R.anim.slide_top);
			final Animation slideBottom = AnimationUtils.loadAnimation(this, R.anim.slide_bottom);
			
			bridge_slide.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			    @Override
			    public void onClick(View arg0) {
			        super.onClick(arg0);
			        
			        // Same guard as the second overlay: the tap is handled once, and the overlay
			        // keeps swallowing touches until it is hidden.
			        bridge_slide.setClickable(true);
			        bridge_slide.setOnClickListener(null);
			        
			        bridgeTop.startAnimation(slideTop);
			        bridgeBottom.startAnimation(slideBottom);
			        
			        // Only the end of the top slide hides the whole overlay. The bottom slide is
			        // assumed to finish alongside it.
			        slideTop.setAnimationListener(new AnimationListener()
			        {
			            @Override public void onAnimationStart(Animation arg0) {}
			            @Override public void onAnimationRepeat(Animation arg0) {}

			            @Override
			            public void onAnimationEnd(Animation arg0) 
			            {
			                // When the animation end, set the visibility of the Panel to Gone.
			                bridge_slide.setVisibility(View.GONE);
			            }
			        });
			    }
			});
			
			((FrameLayout) findViewById(R.id.screen)).addView(bridge_slide);
		}
	}	
	
	/**
	 * Inflates one result row. The background is red when nobody was fooled and green otherwise.
	 * avatar_id at most 5 selects a bundled avatar, and anything larger becomes a Facebook profile
	 * picture. The name gets the "wrote" string appended. An empty players string shows the
	 * no_bluffouts text on one line at 14sp.
	 */
	private FrameLayout createBluffBox(String name, String points, long avatar_id, String bluff, String players)
	{
		FrameLayout bluffedFrame = (FrameLayout)inflater.inflate(R.layout.inflate_bluffed, null);
		
		ImageView fieldImage = (ImageView)bluffedFrame.findViewById(R.id.bluffed_out_bg);
		if(players.length() <= 0)
		{
			fieldImage.setImageResource(R.drawable.field_red);
		} else {
			fieldImage.setImageResource(R.drawable.field_green);
		}
		
		if(avatar_id <= 5)
		{
			ImageView avatar = (ImageView)bluffedFrame.findViewById(R.id.avatar);
			
			avatar.setImageResource(CommonUtilities.getPlayerAvatar(avatar_id));
		} else {			
			
			LinearLayout avatarLayout = (LinearLayout)bluffedFrame.findViewById(R.id.avatar_layout);
			avatarLayout.removeAllViews();				
			
			ProfilePictureView profilePic = new ProfilePictureView(this);
			profilePic.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));	
			profilePic.setProfileId(avatar_id + "");
			avatarLayout.addView(profilePic);				
		}		
		
		TextView nameText = (TextView)bluffedFrame.findViewById(R.id.name);		
		nameText.setTypeface(font);	
		nameText.setText(name + getString(R.string.wrote));		
		
		TextView pointsText = (TextView)bluffedFrame.findViewById(R.id.points);
		pointsText.setTypeface(font);
		pointsText.setText(points);
		
		TextView bluffText = (TextView)bluffedFrame.findViewById(R.id.bluff);
		bluffText.setTypeface(font);		
		bluffText.setText(bluff);
		
		TextView bluffedOutText = (TextView)bluffedFrame.findViewById(R.id.bluffed_out);
		bluffedOutText.setTypeface(font);	
		
		bluffedOutText.setText(players.length() > 0 ? players : getString(R.string.no_bluffouts));			
	
		if(players.length() <= 0) 
		{
			bluffedOutText.setSingleLine(true);
			bluffedOutText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
		
		return bluffedFrame;
	}
	
	/**
	 * Runs one step of the chat blink loop and posts the next step. The flash image stays up for
	 * 500 ms and the normal image for 1000 ms, so each cycle takes 1.5 s. Once mChatFlash is
	 * false, nothing is posted and the loop ends.
	 */
	private void changeChatColor()
	{
		if(mChatFlash)
		{
			if(mChatInvert)
			{
				chatButton.setImageResource(R.drawable.button_chat_flash);
				
				chatButton.postDelayed(new Runnable() {
			        public void run() {							            
			            changeChatColor();
			        }
			    }, 500);
			    
			} else {
				chatButton.setImageResource(R.drawable.button_chat);
				chatButton.postDelayed(new Runnable() {
			        public void run() {							            
			            changeChatColor();
			        }
			    }, 1000);
			}						
			
			mChatInvert = !mChatInvert;
		}
	}
	
	/**
	 * commit writes the "Go Home" flag synchronously, before finish is called.
	 */
	public void goHome()
	{
		// Read here, as savedGame is not set yet when the layout fails to load.
		SharedPreferences.Editor editor = getSharedPreferences("Bluff Wars", MODE_PRIVATE).edit();
		editor.putBoolean("Go Home", true);				
        editor.commit();		
		
		finish();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();			
		
		// The flag is never cleared here. Once any screen sets it, this activity closes each time
		// it resumes.
		boolean goHome = getSharedPreferences("Bluff Wars", MODE_PRIVATE).getBoolean("Go Home", false);
		if(goHome)
		{
			finish();			
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {		
	    if(hasFocus)
	    {
	    	// Runs on every gain of focus, not just the first.
	    	CommonUtilities.fixBackgroundRepeat(findViewById(R.id.screen));
	    	
	    	if(how_to_play)
	    	{
	    		// Enables the slide overlay that was disabled when it was built, which is only
	    		// done in tutorial mode where bridge_slide exists.
	    		bridge_slide.setEnabled(true);
	    	}
	    }
	}
	
	@Override
	public void onStart()
	{
		super.onStart();		
		// Each analytics session is opened in onStart and closed in the matching onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}
	 
	@Override
	public void onStop()
	{
		super.onStop();		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds the drawables of the whole view tree under the screen root.
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
		
		// Any blink step still posted will now see false and return before it touches chatButton,
		// which is set to null just below.
		mChatFlash = false;
		  
		image = null;
		
		chatButton = null;
		bridge_slide = null;
		
		inflater = null;
		savedGame = null;
		
		// Only asks the VM to collect garbage after the references above are released. The VM may
		// not act on it.
		System.gc();
	}
}
