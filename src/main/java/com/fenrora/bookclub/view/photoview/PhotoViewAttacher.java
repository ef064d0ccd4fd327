package com.fenrora.bookclub.view.photoview;

/**
 * Holds the listener types that PhotoViewApi's setters take; nothing calls their members.
 */
public class PhotoViewAttacher {

	public interface OnMatrixChangedListener {
	}

	public interface OnPhotoTapListener {
	}

	public interface OnViewTapListener {
	}
}
