// Stand-in for the bookstore SDK's image scale type of ImageFetcher.
package com.iss.image.core.display;

public enum ScaleType {
	NONE, EXACTLY
}
