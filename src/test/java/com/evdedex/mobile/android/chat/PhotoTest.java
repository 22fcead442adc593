/*
 * Turns photo sharing on through the delegate, opens the plus menu from the input row and picks
 * Choose photo. The test then plays the gallery's part itself: the host goes to the background, a
 * small JPEG is registered under a content URI in the shadow content resolver, and the pick result
 * is delivered to the chat screen before it comes back to the front. After the visitor confirms,
 * the test checks the server's photo message and that the image shows in the chat, found by
 * photo() through its content description.
 */
package com.evdedex.mobile.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdedex.mobile.android.service.LPMobileDelegateBase;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Job 5: with photo sharing on, the plus menu lets the visitor pick a photo; confirmed, it is sent
 * and shown in the chat.
 */
public class PhotoTest extends ChatTest
{
	@Test
	public void pickedPhotoIsSent() throws Exception
	{
		// Set before startChat so the plus menu offers the photo items.
		ChatServiceFactory.getInstance().setDelegateAPI(new LPMobileDelegateBase()
		{
			@Override
			public boolean shouldEnablePhotoSharing()
			{
				return true;
			}
		});
		// The first child of the input field's parent is the plus button clicked next.
		ChatMainActivity screen = startChat();
		((ViewGroup) screen.findViewById(5).getParent()).getChildAt(0).performClick();
		waitFor("the plus menu", () -> dialog() != null);
		assertEquals("[Take photo, Choose photo]", Arrays.toString(shadowOf(dialog()).getItems()));
		// Item 1 is Choose photo, per the list checked just above.
		shadowOf(dialog()).clickOnItem(1);
		// The started intent is kept so the result delivered later answers this same request.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, shadowOf(host.app).getNextStartedActivity().getAction());
		waitFor("the plus menu closed", () -> fragment("PlusMenuFragment") == null);

		// the gallery covers the chat, then returns the photo
		host.toBackground();
		Uri photo = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// An 80 by 60 bitmap compressed at quality 90 gives real JPEG bytes; the supplier hands
		// out a fresh stream each time the photo is read.
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		host.toForeground();

		waitFor("the confirmation", () -> dialog() != null && shows(dialog().getWindow().getDecorView(), "Send this photo to the agent?"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the photo sent", () -> server.received("photo").size() == 1);
		// The photo field carries the image as text, and the prefix check identifies JPEG data in
		// it.
		assertTrue("a JPEG", server.received("photo").get(0).getString("photo").startsWith("/9j/"));
		waitFor("the photo in the chat", () -> photo(screen()) != null);
	}

	/**
	 * Non-null when a visible ImageView whose description ends in "You: photo" lies anywhere under
	 * view. For a group it returns the group itself rather than the image, so callers can use the
	 * result only as a yes-or-no test.
	 */
	private static View photo(View view)
	{
		if (view instanceof ImageView && String.valueOf(view.getContentDescription()).endsWith("You: photo") && view.isShown())
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (photo(((ViewGroup) view).getChildAt(i)) != null)
					return view;
		return null;
	}
}
