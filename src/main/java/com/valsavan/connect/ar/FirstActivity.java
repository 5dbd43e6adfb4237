/*
 * Start screen that inflates the first layout and wires its two buttons: play starts MainActivity
 * and settings starts SettingsActivity, each through an explicit intent, without finishing this
 * screen.
 */
package com.valsavan.connect.ar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class FirstActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first);

		Button playButton = (Button) this.findViewById(R.id.play);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(FirstActivity.this, MainActivity.class));
			}
		});

		Button settingsButton = (Button) this.findViewById(R.id.settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(FirstActivity.this, SettingsActivity.class));
			}
		});
	}
}
