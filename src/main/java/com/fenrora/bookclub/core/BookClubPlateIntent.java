/*
 * Serializable plate holding an id, name and description, filled by setters or copied from any
 * IPostsPlate, so it can travel as an intent extra.
 */
package com.fenrora.bookclub.core;

import com.fenrora.library.BookClubBanner;

import java.io.Serializable;

public class BookClubPlateIntent implements BookClubBanner.IPostsPlate, Serializable {

	public static final String ALL_PLATE_LIST_KEY = "all_plate_list";
	String postsPlateId;
	String postsPlateName;
	String  postsPlateDescription;

	public BookClubPlateIntent() {
	}

	/**
	 * Copies the three values from another plate, so later changes to that plate don't reach this
	 * one.
	 */
	public BookClubPlateIntent(BookClubBanner.IPostsPlate plate) {
		this.postsPlateId = plate.getPostsPlateId();
	   this.postsPlateName = plate.getPostsPlateName();
	   this.postsPlateDescription=plate.getPostsPlatedescription();
	}

	public void setPostsPlateId(String postsPlateId) {
		this.postsPlateId = postsPlateId;
	}

	public void setPostsPlateName(String postsPlateName) {
		this.postsPlateName = postsPlateName;
	}
	public void setPostsPlateDescription(String postsPlateDescription) {
		this.postsPlateDescription = postsPlateDescription;
	}

	/**
	 * The getters return the stored fields as they are, null when never set.
	 */
	@Override
	public String getPostsPlateId() {
		return postsPlateId;
	}

	@Override
	public String getPostsPlateName() {
		return postsPlateName;
	}

	@Override
	public String getPostsPlatedescription() {
		return postsPlateDescription;
	}

}
