/*
 * Shows the help text in a scrolling TextView built in code. The padding is 10 dp turned into
 * pixels, for example 20 px on each side at density 2.
 */
package com.qualevik.torrentsearcher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView help = new TextView(this);
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		help.setPadding(padding, padding, padding, padding);
		help.setText(R.string.help_content);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(help);
		setContentView(scroll);
	}
}
