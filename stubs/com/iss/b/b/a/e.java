// Stand-in for the bookstore SDK's image scale type.
package com.iss.b.b.a;

public enum e {
	NONE, IN_SAMPLE_POWER_OF_2, IN_SAMPLE_INT, EXACTLY, EXACTLY_STRETCHED
}
