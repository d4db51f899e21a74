/*
 * Text input that, while a sticker listener is set, offers GIF, PNG, JPEG and WebP content to the
 * keyboard and hands each committed content URI to the listener instead of inserting text. The
 * wrapping happens when the input connection is created, so the listener has to be in place by
 * then.
 */
package com.bridatra.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.MultiAutoCompleteTextView;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * A text input that also takes the stickers and GIFs a keyboard sends as content, handing their URI
 * to the {@link OnStickerSelectedListener}.
 */
public class MultiAutoCompleteTextViewWithStickers extends MultiAutoCompleteTextView {

	public interface OnStickerSelectedListener {
		void onStickerSelected(Uri stickerUri);
	}

	private static final String[] STICKER_MIME_TYPES = {"image/gif", "image/png", "image/jpeg", "image/webp"};

	private OnStickerSelectedListener stickerListener;

	public MultiAutoCompleteTextViewWithStickers(Context context) {
		super(context);
	}

	public MultiAutoCompleteTextViewWithStickers(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiAutoCompleteTextViewWithStickers(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnStickerSelectedListener(OnStickerSelectedListener listener) {
		this.stickerListener = listener;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
		InputConnection connection = super.onCreateInputConnection(editorInfo);
		// Without a base connection or a listener, the plain connection is returned and the
		// keyboard is offered no image types.
		if (connection == null || stickerListener == null)
			return connection;
		EditorInfoCompat.setContentMimeTypes(editorInfo, STICKER_MIME_TYPES);
		return InputConnectionCompat.createWrapper(connection, editorInfo, new InputConnectionCompat.OnCommitContentListener() {
			@Override
			public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, android.os.Bundle opts) {
				// When the keyboard grants temporary read access, the permission is requested
				// first; if that throws, returning false tells the keyboard the content was not
				// taken.
				if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
					try {
						inputContentInfo.requestPermission();
					} catch (Exception e) {
						return false;
					}
				}
				// The listener is read again here because it may have been cleared after the
				// connection was made.
				if (stickerListener == null)
					return false;
				stickerListener.onStickerSelected(inputContentInfo.getContentUri());
				return true;
			}
		});
	}
}
