/*
 * Shows one of two chat dialogs, chosen by the chat lifecycle state: a menu that offers to take a
 * photo with the camera or to pick one from the gallery, or a confirmation that previews the last
 * thumbnail and lets the visitor send it or drop it. The state comes from the saved bundle when
 * there is one, otherwise from StateHandler, and onSaveInstanceState writes it back so a recreated
 * fragment rebuilds the same dialog. The camera path first creates an empty file in the public
 * pictures folder and records its path with the chat manager before launching the camera. The
 * lifecycle is put back to IN_CHAT on a menu click, on cancel, and as soon as the confirmation
 * dialog is built.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.PxDpConverter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlusMenuFragment extends DialogFragment
{

	/**
	 * Bundle key under which chatAlertState is saved and restored.
	 */
	private final String DIALOG_STATE = "dialog_state_name";
	private PxDpConverter pxDp;
	/**
	 * Worked out once, when the class loads; createImageFile creates the folder if it is missing.
	 */
	public static final String publicStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/LPMobile";
	/**
	 * Which dialog this fragment shows. It stays null until onCreateDialog resolves it.
	 */
	StateHandler.ChatLifeCycle chatAlertState = null;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// pxDp is built again in onCreateDialog, so missing it here does not break the dialogs.
		if (getActivity() != null)
			pxDp = new PxDpConverter(getActivity());
	}


    public Dialog onCreateDialog(Bundle savedInstanceState){

		// The saved state must win. Building the photo alert already resets the global lifecycle
		// to IN_CHAT, so after a rotation StateHandler would no longer say SHOW_PHOTO_ALERT.
		if(savedInstanceState != null){
			chatAlertState = (StateHandler.ChatLifeCycle)savedInstanceState.getSerializable(DIALOG_STATE);
		}

		if (chatAlertState == null)
			chatAlertState = StateHandler.getChatLifecycle();
		pxDp = new PxDpConverter(getActivity());

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		// Stays null for any state other than the two handled below, and when no thumbnail can be
		// found.
		Dialog alertView = null;

		if (chatAlertState == ChatLifeCycle.SHOW_PLUS_MENU)
		{
			alertView = buildPlusAlert(alertDialogBuilder);

		} else if(chatAlertState == ChatLifeCycle.SHOW_PHOTO_ALERT){
			if(LPMobileLog.isDebug())
				LPMobileLog.d("<START CHAT ALERT DIALOG> Handle photo sharing alert");
			// The cast assumes the host is a ChatMainActivity; any other host throws
			// ClassCastException.
			Bitmap thumbnail = ((ChatMainActivity)getActivity()).getChatManager().getLastThumbnailToShare();

			if(thumbnail!=null){

				alertView = showPhotoSharingAlert(alertDialogBuilder, thumbnail);

			} else {
				if(LPMobileLog.isDebug())
					LPMobileLog.d("<ChatAlertFragment.onCreateDialog> Failed to retrieved the photo for sharing, from path: " + ((ChatMainActivity)getActivity()).getChatManager().getCurrentPhotoPath());
				String errorToShow = LocalizedStringsHandler.getStringMsg("PhotoSharing.AttachFailedAlert");
				UIHelper.showValidationErrorMsg(getActivity(), errorToShow, "photo_sharing", Toast.LENGTH_LONG);
				// With no thumbnail, a toast is shown instead, and setShowsDialog(false) stops the
				// fragment from showing the null dialog.
				StateHandler.setChatLifecycle(ChatLifeCycle.IN_CHAT);
				super.setShowsDialog(false);
			}
		}

		if(alertView != null){
			alertView.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
                public void onDismiss(DialogInterface dialog) {
					StateHandler.setChatLifecycle(ChatLifeCycle.IN_CHAT);
		        }
		    });
		}

	    return alertView;
	}

	private Dialog buildPlusAlert(AlertDialog.Builder alertDialogBuilder)
	{
		// The item order fixes the index passed to onClick: 0 opens the camera and 1 opens the
		// gallery.
		final CharSequence[] items =
			{LocalizedStringsHandler.getStringMsg("PhotoSharing.PlusMenuButtonTakePhoto"),
					LocalizedStringsHandler.getStringMsg("PhotoSharing.PlusMenuButtonUploadPhoto")};

		alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// If the user selected take photo.. open camera
				if (which == 0)
				{
					// Check for camera activity
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// resolveActivity returns null when no app handles image capture. Nothing is
					// launched then, but the lifecycle is still reset below.
					if (takePictureIntent.resolveActivity(getActivity().getApplicationContext().getPackageManager()) != null)
					{
						File photoFile = null;
						// A failed file creation leaves photoFile null, so the camera is not
						// started.
						try
						{
							photoFile = createImageFile();		// Saving image to public Pictures folder - public storage
						} catch (IOException ex)
						{
							// Error occurred while creating the File
						}
						// Continue only if the File was successfully created
						if (photoFile != null)
						{
							// EXTRA_OUTPUT makes the camera write the full image into this file,
							// whose path createImageFile has already recorded.
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
							// Started from the activity, not the fragment, so the result is
							// delivered to the activity's onActivityResult under this request
							// code.
							getActivity().startActivityForResult(takePictureIntent, ChatMainActivity.ACTIVITY_CAMERA_CODE);

							StateHandler.setMoveToHelperApp(true);
						}
					}
				}
				// Pick photo from the gallery
				else if (which == 1)
				{
					Intent pickPictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					getActivity().startActivityForResult(pickPictureIntent, ChatMainActivity.ACTIVITY_SELECT_IMAGE_CODE);

					StateHandler.setMoveToHelperApp(true);
				}
				// Runs for either item, including when no camera app was found or the file could
				// not be created.
				StateHandler.setChatLifecycle(ChatLifeCycle.IN_CHAT);
			}
		});

		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				StateHandler.setChatLifecycle(ChatLifeCycle.IN_CHAT);
			}
		});

		return alertDialogBuilder.create();
	}


	/**
	 * Stacks a centred header text above the thumbnail in a vertical LinearLayout and uses it as
	 * the dialog's custom view.
	 */
	private Dialog showPhotoSharingAlert(AlertDialog.Builder alertDialogBuilder, final Bitmap thumbnail)
	{
		if (LPMobileLog.isDebug())
			LPMobileLog.d("<ChatAlertFragment.showPhotoSharingAlert> Show alert for sending photo sharing");

		String photoAlert = LocalizedStringsHandler.getStringMsg("PhotoSharing.AttachConfirmationBody");
		String positiveButtonText = LocalizedStringsHandler.getStringMsg("PhotoSharing.AttachConfirmationSend");
		String negativeButtonText = LocalizedStringsHandler.getStringMsg("PhotoSharing.AttachConfirmationDontSend");

		TextView header = new TextView(getActivity());
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		header.setText(photoAlert);
		header.setGravity(Gravity.CENTER);
		// pxDp is always set by onCreateDialog before this is called, so it is not null here.
		pxDp.setPaddingDp(header, 25, 20, 25, 20);

		ImageView photoView = new ImageView(getActivity());
		photoView.setImageBitmap(thumbnail);
		pxDp.setPaddingDp(photoView, 10, 10, 10, 25);

		LinearLayout photoAlertView = new LinearLayout(getActivity());
		photoAlertView.setOrientation(LinearLayout.VERTICAL);
		photoAlertView.addView(header);
		photoAlertView.addView(photoView);
		alertDialogBuilder.setView(photoAlertView);

		// Sends the thumbnail Bitmap held by the dialog, not the file at the recorded path.
		alertDialogBuilder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (LPMobileLog.isDebug())
					LPMobileLog.d("<ChatAlertFragment.showPhotoSharingAlert> Send photo sharing");

				((ChatMainActivity)getActivity()).chatWindowManager.sendVisitorPhoto(thumbnail);
			}
		});

		alertDialogBuilder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				//Remove the current thumbnail
				((ChatMainActivity)getActivity()).getChatManager().setCurrentPhotoPath("");
				// Both refusal paths clear the recorded photo path and call
				// deleteExternalStoragePublicFolder.
				ServiceHelper.deleteExternalStoragePublicFolder();
			}
		});

		// Define what to do when user cancel out of the attach pic dialog
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				//Removing the current thumbnail
				((ChatMainActivity)getActivity()).getChatManager().setCurrentPhotoPath("");
				ServiceHelper.deleteExternalStoragePublicFolder();
			}
		});

		// Reset while the dialog is still being built, before the visitor chooses.
		StateHandler.setChatLifecycle(ChatLifeCycle.IN_CHAT);

		return alertDialogBuilder.create();
	}

	/**
	 * Builds names like JPEG_yyyyMMdd_HHmmss_ followed by digits that createTempFile adds, then
	 * .jpg, so two photos taken in the same second still get distinct files. It also records the
	 * absolute path with the chat manager.
	 */
	private File createImageFile() throws IOException
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDirFile = new File(publicStorageDir);
		// The result of mkdirs is ignored. If the folder still cannot be used, createTempFile
		// throws IOException, and buildPlusAlert catches it.
		if (!storageDirFile.exists())
			storageDirFile.mkdirs();
		File image = File.createTempFile(imageFileName, /* prefix */
		".jpg", /* suffix */
		storageDirFile /* directory */
		);
		((ChatMainActivity)getActivity()).getChatManager().setCurrentPhotoPath(image.getAbsolutePath());

		if (LPMobileLog.isDebug())
			LPMobileLog.d("<PlusMenuFragment.createImageFile> Current Photo Path: " + image.getAbsolutePath());

		return image;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// The dialog's own cancel listener is replaced by this fragment, so the photo is dropped here
		if (chatAlertState == ChatLifeCycle.SHOW_PHOTO_ALERT)
		{
			((ChatMainActivity)getActivity()).getChatManager().setCurrentPhotoPath("");
			ServiceHelper.deleteExternalStoragePublicFolder();
		}
		// Runs for both dialog kinds, so any cancel returns the chat to IN_CHAT.
		StateHandler.setChatLifecycle(ChatLifeCycle.IN_CHAT);
	}

	@Override
	public void onDestroyView()
	{
		if (LPMobileLog.isDebug())
			LPMobileLog.d("<PlusMenuFragment.onDestroyView> Destroy alert dialog for chat state: " + chatAlertState);
		// For a retained instance, clearing the dismiss message keeps the dialog from being
		// dismissed when its view is torn down during recreation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreateDialog, where it takes priority over StateHandler.
		outState.putSerializable(DIALOG_STATE, chatAlertState);
	}

}
