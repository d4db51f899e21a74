package com.bridatra.touiteur.pictures;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridatra.touiteur.R;

/**
 * Shows the picture attached to a message being written (the path in the "file" extra) with a
 * button to remove it. Removing answers the caller with result code 42210 and the path in the
 * "mediakey" extra.
 */
public class ComposerMediaPreviewDialogFragment extends Activity {

	/**
	 * The caller removes the picture only on this code. Leaving with back gives RESULT_CANCELED
	 * and keeps it.
	 */
	private static final int RESULT_REMOVE_MEDIA = 42210;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String path = getIntent().getStringExtra("file");

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);

		ImageView picture = new ImageView(this);
		picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Without a path the picture stays empty. An unreadable file decodes to null, which also
		// leaves it empty.
		if (path != null)
			picture.setImageBitmap(BitmapFactory.decodeFile(path));
		// Height 0 with weight 1 gives the picture all the height the button leaves.
		content.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		Button remove = new Button(this);
		remove.setText(R.string.delete_title);
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The path received is sent back, so the caller finds the media by it. It is null
				// when there was no "file" extra.
				setResult(RESULT_REMOVE_MEDIA, new Intent().putExtra("mediakey", path));
				finish();
			}
		});
		content.addView(remove, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(content);
	}
}
