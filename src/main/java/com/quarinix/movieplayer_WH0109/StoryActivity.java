/*
 * Shows the story screen for the movie number in the "id" extra: a storyNN_bg background with a
 * storyNN_back button over it. If either drawable is missing, the activity finishes at once. The
 * button position comes from the background's size plus the screen's spare space, so the button
 * lands on the same spot of the centered image on any screen size, and tapping it closes the
 * screen.
 */
package com.quarinix.movieplayer_WH0109;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class StoryActivity extends Activity {
	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	private static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.story);
        
        int id = getIntent().getExtras().getInt("id");
        int backgroundId = getResId(id, "bg");
        int backId = getResId(id, "back");
        
        // Both drawables are required; without them the screen closes before any layout is built.
        if(0 == backgroundId || 0 == backId){
        	finish();
        	return;
        }
        
        LinearLayout toplayout = (LinearLayout)findViewById(R.id.story_contents);
        RelativeLayout layout = new RelativeLayout(this);
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();
		Resources r = getResources();
		Bitmap image = BitmapFactory.decodeResource(r, backgroundId);
		int imgwidth = image.getWidth();
		int imgheight = image.getHeight();
		int wdiff = 0, hdiff=0;
		// Offsets match the centered image: a 480x800 screen and a 400x600 image give wdiff 40 and
		// hdiff 100.
		if(width - imgwidth > 0) wdiff = (width - imgwidth) / 2;
		if(height - imgheight > 0) hdiff = (height - imgheight) / 2;
		
		int px = imgwidth/2;
		int py = imgheight/2;
		
		ImageView background = new ImageView(this);
		background.setImageResource(backgroundId);
		// CENTER draws the image at native size without scaling, which the offset arithmetic
		// assumes.
		background.setScaleType(ImageView.ScaleType.CENTER);
		RelativeLayout.LayoutParams bg = new RelativeLayout.LayoutParams(FP, FP);
		layout.addView(background, bg);
		
		ImageView back = new ImageView(this);
		back.setImageResource(backId);
		back.setScaleType(ImageView.ScaleType.CENTER);
		RelativeLayout.LayoutParams bbtn = new RelativeLayout.LayoutParams(WC, WC);
		// With px 200 and py 300 from that image, the margins are left 268+40 = 308 and top
		// 504+100 = 604.
		bbtn.setMargins((int)(px*1.34) + wdiff, (int)(py*1.68) + hdiff, 0, 0);
		layout.addView(back, bbtn);
		final StoryActivity activity = this;
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
        
        toplayout.addView(layout);
    }
    
    public int getResId(int id, String suffix){
    	// Id 2 with suffix "bg" looks up story02_bg; a missing drawable gives 0.
    	return getResources().getIdentifier(String.format("story%02d_%s", id, suffix), "drawable", getApplicationContext().getPackageName());
    }
}
