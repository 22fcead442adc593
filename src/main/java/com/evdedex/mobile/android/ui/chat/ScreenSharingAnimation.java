/*
 * Does two jobs for a remote agent. First, after the user agrees, it runs a background loop that
 * draws the window into a JPEG and hands it to the chat manager for sending. Second, it draws a
 * cursor image over the layout and plays it as a queue of move and click animations. Move and
 * click requests wait in animationQueue. currentlyAnimating lets only one animation run at a time,
 * and each animation's end listener polls the next request. The first request on a hidden cursor
 * is replaced by a zero-length jump that places the cursor and makes it visible. The cursor view
 * comes from cursorStart or loadCursorClickImage, and whichever assigned it last is the one
 * animated.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.chat.ChatManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

public class ScreenSharingAnimation {
	private Activity activity;
	private ChatManager chatManager;
	private RelativeLayout supportUIWrapper;
	private ImageView cursor;
	private View activeSupportView;
	private RelativeLayout layout;

	static final int IMAGE_COMPRESSION = 30;							// JPEG quality of screenshots sent from mobile to server

	/**
	 * Milliseconds for one move, and for each half of a click pulse.
	 */
	static final int CURSOR_ANIMATION_DURATION = 200;
	/**
	 * Requests wait here while an animation runs. animate sets currentlyAnimating when it posts an
	 * animation, and the animation listeners clear it when that animation ends.
	 */
	private Queue<CursorAnimationRequest> animationQueue = new LinkedList<CursorAnimationRequest>();
	private boolean currentlyAnimating = false;
	/**
	 * Last position the cursor reached. It is the start point of the next translation and changes
	 * only when a translation ends.
	 */
	protected int oldX;
	protected int oldY;
	private Context context;

	private static final int CLICK_ANIMATION = 1;
	private static final int MOVE_ANIMATION = 2;

	public ScreenSharingAnimation(Context context, Activity activity,
                                  ChatManager chatManager, RelativeLayout supportUIWrapper, View activeSupportView, RelativeLayout layout)
	{
		this.context = context;
		this.activity = activity;
		this.chatManager = chatManager;
		this.supportUIWrapper = supportUIWrapper;
		this.activeSupportView = activeSupportView;
		this.layout = layout;
	}

	/**
	 * Posts the question to the UI thread, so it may be called from any thread.
	 */
	public void screenSharingMode()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				askForScreenSharing();
			}
		});
	}

	protected void askForScreenSharing()
	{
		LPMobileLog.d("Asking for screen sharing");
		AlertDialog.Builder alt_builder = new AlertDialog.Builder(activity);
		alt_builder.setCancelable(true);
		alt_builder.setMessage("Allow remote agent to see your screen?");
		alt_builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Each pass posts a capture to the UI thread without waiting for it, so the image
				// read just after is often the one from an earlier pass. The loop stops once
				// isScreenSharingOn returns false.
				chatManager.setScreenSharing(true);
				new Thread(new Runnable()
				{
					public void run()
					{
						while (chatManager.isScreenSharingOn())
						{
							activity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									createSimpleScreenshot();
								}
							});
							Image image = chatManager.getImage();
							// A next-share time of 0 sends at once; otherwise the image is sent
							// only after the current time passes that time, or it waits for a
							// later pass.
							if (image != null && (chatManager.getNextScreenshotShareTime() == 0 || System.currentTimeMillis() > chatManager.getNextScreenshotShareTime()))
							{
								LPMobileLog.d("Going to send screenshot");
								chatManager.sendScreenshot(image);
								// Clearing the image stops the same frame from being sent twice.
								chatManager.setImage(null);
							}
							// The interval between passes is about 320 ms plus the time taken to
							// send.
							sleep(320);
						}
					}
				}).start();
			}
		});
		alt_builder.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				chatManager.setScreenSharing(false);
				// Action for 'NO' Button
				dialog.cancel();
			}
		});
		AlertDialog alert = alt_builder.create();
		// Title for AlertDialog
		alert.setTitle("Question");

		alert.show();
	}

	/**
	 * An interrupt is swallowed, so the loop simply goes on.
	 */
	private void sleep(int i)
	{
		try
		{
			Thread.sleep(i);
		} catch (InterruptedException e)
		{
		}
	}

	/**
	 * Needs the UI thread, because it draws the decor view. The bitmap is recycled after its size
	 * is read, and the Image covers the whole display from 0,0.
	 */
	protected void createSimpleScreenshot()
	{
		DisplayMetrics metrics = new DisplayMetrics();

		// Reading display height and width
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// For example, a 1080 by 1920 display at 4 bytes per pixel needs 8,294,400 bytes per
		// capture before JPEG compression.
		Bitmap render = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(render);
		View view = activity.getWindow().getDecorView();
		view.draw(canvas);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		render.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESSION, baos);

		byte[] imageBytes = baos.toByteArray();
		int width = render.getWidth();
		int height = render.getHeight();

		render.recycle();
		chatManager.setImage(new Image(0, 0, width, height, imageBytes));
	}

	/**
	 * Decodes the image on the calling thread. On the UI thread it adds an invisible view to
	 * supportUIWrapper and closes the stream there. cursor is set only when that posted runnable
	 * runs, and animate returns early until then.
	 */
	public void cursorStart()
	{
		final InputStream is = LPMobileResource.class.getResourceAsStream("control_button.png");
		if (is != null)
		{
			final Bitmap bitmap = BitmapFactory.decodeStream(is);
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					ImageView i = new ImageView(activity);
					i.setImageBitmap(bitmap);
					i.setAdjustViewBounds(true);
					i.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					i.setVisibility(View.INVISIBLE);
					// These fixed 32 by 32 pixel params are the ones addView uses, so they replace
					// the wrap_content params set above.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(32, 32);

					DisplayMetrics metrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					params.addRule(RelativeLayout.ALIGN_LEFT);
					params.addRule(RelativeLayout.ALIGN_TOP);


					supportUIWrapper.addView(i, params);
					closeQuietly(is);
					cursor = i;
				}
			});
		}

	}

	public void cursorStop()
	{
		// The cursor may sit in either parent: layout after loadCursorClickImage, supportUIWrapper
		// after cursorStart. The cursor field itself is kept.
		layout.removeView(cursor);
		supportUIWrapper.removeView(cursor);

	}

	public void cursorMove(final int x, final int y)
	{
		LPMobileLog.d("Cursor = " + cursor);
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				move(x, y);
			}
		});
	}

	/**
	 * Scales the cursor from 1.0 to 1.5 around its centre and back again (REVERSE with one
	 * repeat), while a zero-length translation pins it at oldX,oldY. When it ends, the flag is
	 * cleared and the next queued request plays.
	 */
	Animation createCursorAnimation()
	{
		// Click animation: pulse the cursor in place
		AnimationSet set = new AnimationSet(false);

		// From and to are the same point, so the cursor holds its last position; without this, the
		// new animation would drop the fill of the previous translation.
		TranslateAnimation t = new TranslateAnimation(Animation.ABSOLUTE, oldX, Animation.ABSOLUTE, oldX, Animation.ABSOLUTE, oldY, Animation.ABSOLUTE, oldY);

		ScaleAnimation sa = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		sa.setRepeatMode(Animation.REVERSE);
		sa.setRepeatCount(1);
		set.addAnimation(sa);
		set.addAnimation(t);
		set.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				currentlyAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				currentlyAnimating = false;
				nextAnimation();
			}
		});
		set.setRepeatCount(10);
		set.setDuration(CURSOR_ANIMATION_DURATION);
		set.setFillAfter(true);
		set.setFillEnabled(true);

		return set;
	}

	/**
	 * One queued request. type is CLICK_ANIMATION or MOVE_ANIMATION.
	 */
	private static class CursorAnimationRequest
	{
		int x;
		int y;
		int type;
	}

	/**
	 * Queues a move and then a click at the same point. For example, a click at 100,200 with the
	 * cursor at 0,0 first slides to 100,200 and then pulses there.
	 */
	public void cursorClick(int x, final int y)
	{
		// Move first
		CursorAnimationRequest request = new CursorAnimationRequest();
		request.x = x;
		request.y = y;
		request.type = MOVE_ANIMATION;
		animationQueue.add(request);

		LPMobileLog.d("Cursor click");
		request = new CursorAnimationRequest();
		request.x = x;
		request.y = y;
		request.type = CLICK_ANIMATION;
		animationQueue.add(request);

		startAnimation();
	}

	public void move(int x, final int y)
	{
		CursorAnimationRequest request = new CursorAnimationRequest();
		request.x = x;
		request.y = y;
		request.type = MOVE_ANIMATION;
		animationQueue.add(request);

		startAnimation();
	}

	private void startAnimation()
	{
		// When an animation is running, the request just waits; the end listener of that animation
		// will poll it.
		if (currentlyAnimating == false)
		{
			animate(animationQueue.poll());
		}
	}

	/**
	 * Called from end listeners. An empty queue leaves the cursor idle with currentlyAnimating
	 * false.
	 */
	private void nextAnimation()
	{
		if (animationQueue.size() > 0)
		{
			animate(animationQueue.poll());
		}
	}

	protected void animate(final CursorAnimationRequest task)
	{
		// poll returns null when the queue is empty. Without its image there is no cursor to move.
		if (task == null || cursor == null)
		{
			return;
		}
		// Set now, not when the posted animation starts, so a request arriving meanwhile queues.
		currentlyAnimating = true;
		
		// A hidden cursor is always placed first, whatever the task type.
		if(cursor.getVisibility() == View.INVISIBLE)
		{
			 cursor.post(new Runnable()
			{
				@Override
				public void run()
				{
					cursor.startAnimation(positionCursor(task));
				}
			});
		}
		else if (task.type == CLICK_ANIMATION)
		{
			cursor.post(new Runnable()
			{
				@Override
				public void run()
				{
					cursor.startAnimation(createCursorAnimation());
				}
			});
		}
		else if (task.type == MOVE_ANIMATION)
		{
			cursor.post(new Runnable()
			{
				@Override
				public void run()
				{
					cursor.startAnimation(createMoveAnimation(task.x, task.y));
				}
			});
		}
	}

	/**
	 * A zero-length jump to task.x,task.y. When it ends, it records the position and makes the
	 * cursor visible. A click task is then replayed, and this time it takes the click branch; after
	 * a move the next queued request is played.
	 */
	private Animation positionCursor(final CursorAnimationRequest task)
	{
		TranslateAnimation t = new TranslateAnimation(Animation.ABSOLUTE, oldX, Animation.ABSOLUTE, task.x, Animation.ABSOLUTE, oldY, Animation.ABSOLUTE, task.y);
		t.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				currentlyAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Runs only after the zero-length jump, so the cursor becomes visible already at
				// its new position.
				oldX = task.x;
				oldY = task.y;
				cursor.setVisibility(View.VISIBLE);
				currentlyAnimating = false;
				if (task.type != MOVE_ANIMATION)
				{
					animate(task);
				}
				else
				{
					nextAnimation();
				}
			}
		});
		t.setDuration(0);
		t.setRepeatCount(0);
		t.setFillAfter(true);
		t.setFillEnabled(true);

		return t;
	}

	/**
	 * Swaps the cursor for a 46 by 46 pixel view at a 10,10 margin inside layout, starting hidden.
	 * This replaces any cursor set earlier by cursorStart.
	 */
	public void loadCursorClickImage()
	{
		final InputStream is = LPMobileResource.class.getResourceAsStream("click_indicator.png");
		if (is != null)
		{
			ImageView i = new ImageView(context);
			i.setImageBitmap(BitmapFactory.decodeStream(is));
			closeQuietly(is);
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			i.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(46, 46);
			params.leftMargin = 10;
			params.topMargin = 10;
			layout.addView(i, params);
			cursor = i;
		}
	}

	/**
	 * Moving from 100,200 to 300,50 translates x from 100 to 300 and y from 200 to 50 over 200 ms,
	 * and then records 300,50 as the new start point.
	 */
	Animation createMoveAnimation(final int newX, final int newY)
	{
		LPMobileLog.d("Animating cursor from " + oldX + "," + oldY + " to " + newX + "," + newY);
		TranslateAnimation t = new TranslateAnimation(Animation.ABSOLUTE, oldX, Animation.ABSOLUTE, newX, Animation.ABSOLUTE, oldY, Animation.ABSOLUTE, newY);
		t.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				currentlyAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				oldX = newX;
				oldY = newY;
				currentlyAnimating = false;
				nextAnimation();
			}
		});
		t.setDuration(CURSOR_ANIMATION_DURATION);
		t.setRepeatCount(0);
		t.setFillAfter(true);
		t.setFillEnabled(true);

		return t;
	}

	/**
	 * Close failures are ignored, because the bitmap has already been decoded.
	 */
	protected void closeQuietly(InputStream is)
	{
		if (is != null)
		{
			try
			{
				is.close();
			} catch (IOException e)
			{
			}
		}
	}
}
