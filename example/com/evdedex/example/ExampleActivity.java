/*
 * Shows one full-screen button that opens the chat through EvdeDex.beginChat, and initialises the
 * SDK at the end of onCreate, after the content view is set.
 */
package com.evdedex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evdedex.mobile.android.EvdeDex;

/**
 * The example host's main activity: starts the SDK and opens the chat from its one button.
 */
public class ExampleActivity extends Activity
{
	/**
	 * Package-private so ExampleRun, in the same package, can read its text and click it.
	 */
	Button chatButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		chatButton = new Button(this);
		chatButton.setText("Chat with us");
		chatButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ExampleActivity.this is needed because a plain this here would be the anonymous
				// click listener, not the activity.
				EvdeDex.beginChat(ExampleActivity.this);
			}
		});
		setContentView(chatButton);
		EvdeDex.init(this);
	}
}
