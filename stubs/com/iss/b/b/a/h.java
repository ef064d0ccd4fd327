// Stand-in for the bookstore SDK's task order of the image loader.
package com.iss.b.b.a;

public enum h {
	FIFO, LIFO
}
