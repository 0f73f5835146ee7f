/*
 * Draws a harmonica with a draw button and a chord button, turns multi-touch input into chamber
 * and button state, and asks a sound engine to fade out or play notes. Touches go through
 * handleTouchDown, handleTouchUp and handleTouchMove, which change draw, chord and
 * activeChamberIndex and then call processHarmonicaStateChanges. That method rebuilds up to three
 * note numbers, compares them with the previous ones to choose which sounds to stop and start, and
 * calls invalidate so onDraw repaints. scaleFactor is set only in onDraw, so hit-testing and ad
 * placement depend on a draw having run first. The view also places an AdMob AdView below the
 * buttons, removes it 30 s later through a Handler, and, when auto-refresh is on, builds a
 * replacement on a later draw.
 */
package com.weltevex.android.harmonicaads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdView;

/**
 * Ad placement needs the activity given to setHarmonicaActivity to hold a RelativeLayout with id
 * main_layout, because the ad view is added to and removed from that layout.
 */
public class HarmonicaView extends View {
	// Main view properties
	private Bitmap harmonicaBitmap;
	/**
	 * The up bitmaps' sizes set the touch areas of both buttons and the ad's top offset, whichever
	 * image is drawn.
	 */
	private Bitmap drawButtonUpBitmap, drawButtonDownBitmap, chordButtonUpBitmap, chordButtonDownBitmap;
	/**
	 * Ratio of canvas width to harmonica bitmap width, 0 until the first onDraw; a 480 px wide
	 * canvas with a 1024 px bitmap gives 0.46875.
	 */
	private float scaleFactor;

	// Harmonica properties
	private boolean draw, chord;
	/**
	 * -1 while no finger is on the harmonica, otherwise a chamber from 0 to 9.
	 */
	private int activeChamberIndex;
	/**
	 * True makes each tap flip a button; false keeps a button down only while its finger stays
	 * down. init sets it to true and nothing here changes it.
	 */
	private boolean stickyButtons;
	/**
	 * Slots hold the primary note, the left neighbour and the right neighbour; -1 marks an empty
	 * slot.
	 */
	private int[] activeNote;
	
	// View touch tracking
	private int harmonicaPointerId, drawButtonPointerId, chordButtonPointerId;
	
	// Secondary controller & activity
	private Harmonica harmonicaActivity;
	/**
	 * Assigned from outside; while it is null, state and drawing still change but no sound is
	 * requested.
	 */
	public HarmonicaSoundEngine harmonicaSoundEngine;
	private AdView adView;
	/**
	 * A Handler built with no Looper argument binds to the creating thread's Looper, so the
	 * delayed ad removal runs on that thread.
	 */
	private Handler adRefreshHandler;
	/**
	 * Read only in onDraw, so a change takes effect on the next repaint.
	 */
	private boolean shouldAutoRefreshAdView = false;
		

	/***************************************************************************************
	 * 
	 * Initializers
	 * 
	 **************************************************************************************/
	
	public HarmonicaView(Context context)
	{
		super(context);
		
		// Each constructor calls init after the superclass has set up the view, so every inflation
		// path gets the same starting state and bitmaps.
		init();
	}
	
	public HarmonicaView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		init();
	}
	
	public HarmonicaView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		init();
	}

	private void init()
	{
		// Harmonica sound engine
		harmonicaSoundEngine = null;
		
		// Init drawing elements
		scaleFactor = 0;
		initDrawingInstruments();
		
		// Harmonica state
		activeChamberIndex = -1;
		draw = false;
		chord = false;		
		
		// Initial touch states
		stickyButtons = true;
		harmonicaPointerId = -1;
		drawButtonPointerId = -1;
		chordButtonPointerId = -1;
		activeNote = new int[] {-1, -1, -1}; // -1 = no note, primary note, notes for chord
		
		// AdMob ad refreshing
		class AdRefreshHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				// Expects msg.obj to be the view, as createAndPositionAdView sets it; removing the
				// ad leaves adView null, which lets onDraw build a new one.
				HarmonicaView hView = (HarmonicaView)msg.obj;
				hView.removeAdView();
			}
		}
		adRefreshHandler = new AdRefreshHandler();
	}
	
	private void initDrawingInstruments()
	{
		BitmapFactory.Options bo = new BitmapFactory.Options();
		// RGB_565 keeps 16 bits per pixel and no alpha channel, half the memory of ARGB_8888.
		bo.inPreferredConfig = Bitmap.Config.RGB_565;

		Resources resources = getContext().getResources();
		harmonicaBitmap = BitmapFactory.decodeResource(resources, R.drawable.harmonica_graphic, bo);
		drawButtonUpBitmap = BitmapFactory.decodeResource(resources, R.drawable.draw_up, bo);
		drawButtonDownBitmap = BitmapFactory.decodeResource(resources, R.drawable.draw_down, bo);
		chordButtonUpBitmap = BitmapFactory.decodeResource(resources, R.drawable.chord_up, bo);
		chordButtonDownBitmap = BitmapFactory.decodeResource(resources, R.drawable.chord_down, bo);
	}
	
	
	/***************************************************************************************
	 * 
	 * Drawing
	 * 
	 **************************************************************************************/	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Determine scale factor (all in proportion to canvas)
	    scaleFactor = (float)canvas.getClipBounds().width() / harmonicaBitmap.getWidth();
		
		// Draw harmonica
	    drawHarmonica(canvas);
	    
		// Draw buttons
		drawButtons(canvas);
		
		// Draw glow
		if (activeChamberIndex >= 0 && activeChamberIndex <= 9) {
			drawChamberGlow(canvas);
		}
		
		// AdMob auto-refreshing
		if (shouldAutoRefreshAdView) {
			// adView is null after the handler removed the last ad, so a fresh one is built here.
			if (adView == null) {
				createAndPositionAdView();
			} 
			// Repositions when the ad sits more than 1 px above where it belongs, as after the
			// scale grows: button height 100 and scale 0.5 give a margin of 51; at scale 0.75 adY
			// is 76 and 51 < 75, so it moves. An existing ad only gets new layout params, with no
			// new removal message.
			float adY = 1.0f + (drawButtonUpBitmap.getHeight() * scaleFactor);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)adView.getLayoutParams();
			float currentAdY = params.topMargin;
			if (currentAdY < (adY - 1.0f)) {
				createAndPositionAdView();
			}
		}
	}
	
	protected void drawHarmonica(Canvas canvas)
	{
		// save and restore keep the scale from leaking into later drawing on the same canvas.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(scaleFactor, scaleFactor);
		// After scaling, the clip bounds are in bitmap units, so this y puts the bitmap's bottom
		// edge on the view's bottom edge.
		canvas.drawBitmap(harmonicaBitmap, 0, canvas.getClipBounds().height() - harmonicaBitmap.getHeight(), null);
		canvas.restore();
	}
	
	protected void drawButtons(Canvas canvas)
	{
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(scaleFactor, scaleFactor);
		
		// Draw button
		if (draw)
			canvas.drawBitmap(drawButtonDownBitmap, 0, 0, null);
		else
			canvas.drawBitmap(drawButtonUpBitmap, 0, 0, null);
		
		// Chord button
		if (chord) {
			// In scaled units the clip width equals the harmonica bitmap width, so the chord
			// button sits flush with the right edge.
			canvas.drawBitmap(chordButtonDownBitmap, canvas.getClipBounds().width() - chordButtonUpBitmap.getWidth(), 0, null);
		} else {
			canvas.drawBitmap(chordButtonUpBitmap, canvas.getClipBounds().width() - chordButtonUpBitmap.getWidth(), 0, null);
		}
		
		canvas.restore();
	}
	
	protected void drawChamberGlow(Canvas canvas)
	{
		// Glow size uses a fixed 1024-unit reference width instead of the bitmap: a 512 px canvas
		// gives 0.5, a radius of 40 px and a centre 5 px above the bottom.
		float chamberScaleFactor = (float)canvas.getClipBounds().width() / 1024;
		int chamberScaledWidth = (int)(80 * chamberScaleFactor);
		int x = (int)(canvas.getClipBounds().width() * harmonicaChamberNormalizedXCoordinateCenterPoint(activeChamberIndex));
		int y = canvas.getClipBounds().height() - (int)(10 * chamberScaleFactor);
		
		// Draw active chamber
		Paint circlePaint = new Paint();
		// The gradient runs from opaque white at the centre to fully transparent white at the
		// radius, so each circle fades into the harmonica.
		RadialGradient radGrad = new RadialGradient(x, y, chamberScaledWidth,
						Color.WHITE, Color.argb(0, 255, 255, 255),
						Shader.TileMode.MIRROR);
		circlePaint.setShader(radGrad);
		canvas.drawCircle(x, y, chamberScaledWidth, circlePaint);
		
		// With chord on, the neighbours glow too, limited to chambers 0 to 9 in the same way as
		// the chord notes.
		if (chord) {
			// Draw chord partial chambers (if on the harmonica)
			int leftActiveChamberIndex = activeChamberIndex - 1;
			if (leftActiveChamberIndex >= 0 && leftActiveChamberIndex <= 9) {
				x = (int)(canvas.getClipBounds().width() * harmonicaChamberNormalizedXCoordinateCenterPoint(leftActiveChamberIndex));
				radGrad = new RadialGradient(x, y, chamberScaledWidth,
							Color.WHITE, Color.argb(0, 255, 255, 255),
							Shader.TileMode.MIRROR);
				circlePaint.setShader(radGrad);
				canvas.drawCircle(x, y, chamberScaledWidth, circlePaint);
			}
			int rightActiveChamberIndex = activeChamberIndex + 1;
			if (rightActiveChamberIndex >= 0 && rightActiveChamberIndex <= 9) {
				x = (int)(canvas.getClipBounds().width() * harmonicaChamberNormalizedXCoordinateCenterPoint(rightActiveChamberIndex));
				radGrad = new RadialGradient(x, y, chamberScaledWidth,
							Color.WHITE, Color.argb(0, 255, 255, 255),
							Shader.TileMode.MIRROR);
				circlePaint.setShader(radGrad);
				canvas.drawCircle(x, y, chamberScaledWidth, circlePaint);
			}
		}
	}
	
	
	/***************************************************************************************
	 * 
	 * Touch Input
	 * 
	 **************************************************************************************/
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// For pointer down and up events the upper bits give the index of the pointer that
		// changed; state is keyed by pointer id, which stays fixed for a finger across events
		// while its index can change.
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int pointerId = event.getPointerId(pointerIndex);
		
		int x = -1, y = -1;
		
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// New touch -- find primary (most significant) point
				x = (int)event.getX(pointerIndex);
				y = (int)event.getY(pointerIndex);				
				handleTouchDown(x, y, pointerId);
				break;			
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Touch removed
				x = (int)event.getX(pointerIndex);
				y = (int)event.getY(pointerIndex);
				handleTouchUp(x, y, pointerId);
				break;				
			// A move event carries every pointer, so each one is passed on; handleTouchMove acts
			// only on the harmonica finger.
			case MotionEvent.ACTION_MOVE:
				// Touch move
				int pointerCount = event.getPointerCount();
				for (int i = 0; i < pointerCount; i++) {
					pointerIndex = i;
					pointerId = event.getPointerId(pointerIndex);
					x = (int)event.getX(pointerIndex);
					y = (int)event.getY(pointerIndex);
					handleTouchMove(x, y, pointerId);
				}
				break;
		}
		
		// Returning true takes the whole gesture, so later move and up events reach this view.
		return true;
	}
	
	private void handleTouchDown(float x, float y, int pointerId)
	{		
		// The harmonica area is the strip of scaled bitmap height at the bottom: view height 800,
		// bitmap height 400 and scale 0.5 give y > 600.
		if (y > (getHeight() - (harmonicaBitmap.getHeight() * scaleFactor))) {
			// Finger placed on harmonica
			if (harmonicaPointerId == -1) {
				// Only the first finger claims the harmonica; more fingers there are ignored until
				// it lifts.
				harmonicaPointerId = pointerId;
				processPotentialChangeToActiveChamber(harmonicaChamberIndexForCoordinates(x, y));
			}			
		} else if (x < (drawButtonUpBitmap.getWidth() * scaleFactor) && y < (drawButtonUpBitmap.getHeight() * scaleFactor)) {
			// Finger placed on draw button
			if (stickyButtons) {
				// In sticky mode no pointer id is recorded, so lifting the finger leaves the
				// button as it is.
				draw = !draw;
				processHarmonicaStateChanges();
			} else {
				if (drawButtonPointerId == -1) {
					// In held mode the finger's id is recorded and a second finger on the same
					// button is ignored.
					drawButtonPointerId = pointerId;
					draw = true;
					processHarmonicaStateChanges();	
				}
			}		

		} else if (x > (drawButtonUpBitmap.getWidth() * scaleFactor) && y < (drawButtonUpBitmap.getHeight() * scaleFactor)) {
			// Finger placed on chord button
			if (stickyButtons) {
				// This area covers the whole top strip right of the draw button, not just the
				// chord bitmap.
				chord = !chord;
				processHarmonicaStateChanges();
			} else {
				if (chordButtonPointerId == -1) {
					chordButtonPointerId = pointerId;
					chord = true;
					processHarmonicaStateChanges();	
				}
			}

		}
	}
	
	private void handleTouchUp(float x, float y, int pointerId)
	{
		// Button ids stay -1 in sticky mode, so a lifted button finger matches nothing and changes
		// no state.
		if (pointerId == harmonicaPointerId) {
			harmonicaPointerId = -1;
			// Turn off all harmonica voices - finger lifted
			processPotentialChangeToActiveChamber(-1);
		} else if (pointerId == drawButtonPointerId) {
			if (!stickyButtons) {
				drawButtonPointerId = -1;
				draw = false;
				processHarmonicaStateChanges();	
			}
		} else if (pointerId == chordButtonPointerId) {
			if (!stickyButtons) {
				chordButtonPointerId = -1;
				chord = false;
				processHarmonicaStateChanges();	
			}
		}		
	}
	
	private void handleTouchMove(float x, float y, int pointerId)
	{
		if (pointerId == harmonicaPointerId) {
			// Only x picks the chamber, so a finger sliding up out of the harmonica strip keeps
			// playing.
			processPotentialChangeToActiveChamber(harmonicaChamberIndexForCoordinates(x, y));
		}
	}
	
	
	/***************************************************************************************
	 * 
	 * Harmonica State Helper Methods
	 * 
	 **************************************************************************************/
	
	private int harmonicaChamberIndexForCoordinates(float x, float y)
	{
		// x becomes a fraction of the drawn harmonica width: x 200 on a 1024 px bitmap at scale
		// 0.5 gives 0.39, which falls in chamber 3; anything below 0.188 maps to 0 and anything
		// from 0.808 up maps to 9.
		float normalizedX = x / (harmonicaBitmap.getWidth() * scaleFactor);
		return normalizedX < 0.188f ? 0 :
			normalizedX < 0.265f ? 1 :
			normalizedX < 0.343f ? 2 :
			normalizedX < 0.420f ? 3 :
			normalizedX < 0.498f ? 4 :
			normalizedX < 0.575f ? 5 :
			normalizedX < 0.653f ? 6 :
			normalizedX < 0.730f ? 7 :
			normalizedX < 0.808f ? 8 :
			normalizedX >= 0.808f ? 9 : -1;
	}
	
	private float harmonicaChamberNormalizedXCoordinateCenterPoint(int chamberIndex)
	{
		// Centre fractions used for the glow; callers check the 0 to 9 range before calling.
		return chamberIndex == 0 ? 0.151f :
			chamberIndex == 1 ? 0.229f :
			chamberIndex == 2 ? 0.305f :
			chamberIndex == 3 ? 0.381f :
			chamberIndex == 4 ? 0.458f :
			chamberIndex == 5 ? 0.535f :
			chamberIndex == 6 ? 0.612f :
			chamberIndex == 7 ? 0.689f :
			chamberIndex == 8 ? 0.766f :
			chamberIndex == 9 ? 0.843f : -1;
	}
	
	private void processPotentialChangeToActiveChamber(int newActiveChamberIndex)
	{
		// Moves inside the same chamber change nothing, so sounds are not started again on every
		// move event.
		if (newActiveChamberIndex != activeChamberIndex) {
			activeChamberIndex = newActiveChamberIndex;
			processHarmonicaStateChanges();
		}
	}
	
	private void processHarmonicaStateChanges()
	{
		// Update note values (0-9: blow chambers 0-9, 10-19: draw chambers 0-9)
		int oldActiveNote[] = new int[] {activeNote[0], activeNote[1], activeNote[2]};
		activeNote[2] = activeNote[1] = activeNote[0] = -1;
		if (activeChamberIndex >= 0 && activeChamberIndex <= 9) {
			// Chamber 4 with draw and chord gives 14, 13 and 15; chamber 0 blown with chord gives
			// 0, -1 and 1.
			activeNote[0] = draw ? (activeChamberIndex + 10) : activeChamberIndex;
			if (chord) {
				int leftActiveChamberIndex = activeChamberIndex - 1;
				int rightActiveChamberIndex = activeChamberIndex + 1;
				if (leftActiveChamberIndex >= 0 && leftActiveChamberIndex <= 9) {
					activeNote[1] = draw ? (leftActiveChamberIndex + 10) : leftActiveChamberIndex;
				}
				if (rightActiveChamberIndex >= 0 && rightActiveChamberIndex <= 9) {
					activeNote[2] = draw ? (rightActiveChamberIndex + 10) : rightActiveChamberIndex;
				}
			}
		}
		// Fade out old sound and launch new sound (Note: diff between old and new determines
		// sound used so a change in state does not always launch a new sound)
		if (harmonicaSoundEngine != null) {
			// Primary note
			if (oldActiveNote[0] != -1) {
				// All fade-outs come before any play; a note found in any slot of both sets keeps
				// sounding. Sliding from chamber 4 to 5 with a blown chord turns {4, 3, 5} into
				// {5, 4, 6}: 3 fades, 6 starts, and 4 and 5 go on.
				if (oldActiveNote[0] != activeNote[0] &&
					oldActiveNote[0] != activeNote[1] &&
					oldActiveNote[0] != activeNote[2]) {
					harmonicaSoundEngine.fadeOutSound(oldActiveNote[0]);	
				}
			}
			// Secondary note 1
			if (oldActiveNote[1] != -1) {
				if (oldActiveNote[1] != activeNote[0] &&
					oldActiveNote[1] != activeNote[1] &&
					oldActiveNote[1] != activeNote[2]) {
					harmonicaSoundEngine.fadeOutSound(oldActiveNote[1]);	
				}
			}
			// Secondary note 2
			if (oldActiveNote[2] != -1) {
				if (oldActiveNote[2] != activeNote[0] &&
					oldActiveNote[2] != activeNote[1] &&
					oldActiveNote[2] != activeNote[2]) {
					harmonicaSoundEngine.fadeOutSound(oldActiveNote[2]);	
				}
			}
			// Primary note
			if (activeNote[0] != -1) {
				if (activeNote[0] != oldActiveNote[0] &&
					activeNote[0] != oldActiveNote[1] &&
					activeNote[0] != oldActiveNote[2]) {
					harmonicaSoundEngine.playSound(activeNote[0]);	
				}
			}
			// Secondary note 1
			if (activeNote[1] != -1) {
				if (activeNote[1] != oldActiveNote[0] &&
					activeNote[1] != oldActiveNote[1] &&
					activeNote[1] != oldActiveNote[2]) {
					harmonicaSoundEngine.playSound(activeNote[1]);	
				}
			}
			// Secondary note 2
			if (activeNote[2] != -1) {
				if (activeNote[2] != oldActiveNote[0] &&
					activeNote[2] != oldActiveNote[1] &&
					activeNote[2] != oldActiveNote[2]) {
					harmonicaSoundEngine.playSound(activeNote[2]);	
				}
			}
		}
		
		// The repaint is requested even when no sound engine is set.
		invalidate();
	}		
	
	
	/***************************************************************************************
	 * 
	 * Ad-Supported Operation
	 * 
	 **************************************************************************************/
	
	public void setHarmonicaActivity(Harmonica newHarmonicaActivity)
	{
		harmonicaActivity = newHarmonicaActivity;
		// If no draw has run yet, scaleFactor is 0 and the guard skips placement; the ad then
		// comes from a later onDraw, and only with auto-refresh on.
		createAndPositionAdView();
	}
	
	private void createAndPositionAdView()
	{
		// If HarmonicaView fully initialized and reasonably sized, position an ad-view below the buttons
		if (harmonicaActivity != null && drawButtonUpBitmap != null && scaleFactor > 0.01) {
			boolean didCreateAdView = false;
			if (adView == null) {
				adView = new AdView(harmonicaActivity);
				adView.setKeywords("harmonica harp hohner mouth organ music musical instrument fun funny joke entertainment laugh");
				didCreateAdView = true;
			}
			// The ad's top sits 1 px below the scaled draw button height.
			float adY = 1.0f + (drawButtonUpBitmap.getHeight() * scaleFactor);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.FILL_PARENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, (int)adY, 0, 0);
			adView.setLayoutParams(params);
			
			// Remove the ad after a period and put a new one in its place
			Message message = new Message();
			// The handler reads this view from obj when the delay runs out.
			message.obj = this;
			// A new ad queues its removal 30 s later. The handler sets adView to null, so the next
			// onDraw with auto-refresh enabled builds a fresh ad.
			if (didCreateAdView)
				adRefreshHandler.sendMessageDelayed(message, 30000);
			
			if (didCreateAdView) {
				// Add ad-view to view hierarchy
				RelativeLayout mainLayout = harmonicaActivity.findViewById(R.id.main_layout);
				mainLayout.addView(adView);
			}
		}
	}
	
	public void removeAdView()
	{
		// Needs harmonicaActivity set; the handler calls this only for ads made after that.
		RelativeLayout mainLayout = harmonicaActivity.findViewById(R.id.main_layout);
		mainLayout.removeView(adView);
		adView = null;
	}
	
	public void setAdAutoRefresh(boolean newAutoRefresh) 
	{
		// Turning it off does not remove the current ad; its pending removal still runs and no
		// replacement is built.
		shouldAutoRefreshAdView = newAutoRefresh;
	}

}
