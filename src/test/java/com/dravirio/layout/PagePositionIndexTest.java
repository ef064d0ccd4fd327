package com.dravirio.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravirio.bean.EpubPositionBean;

import org.junit.Test;

/** The page-start index the reader turns back and forth with: chains across blocks, chapters and resets. */
public class PagePositionIndexTest {

	private static void assertPair(int webPageId, int position, EpubPositionBean p) {
		assertEquals(webPageId, p.webPageId);
		assertEquals(position, p.position);
	}

	@Test
	public void forwardChainFindsNextAndPreviousAcrossBlocksAndChapters() {
		PagePositionIndex index = new PagePositionIndex();
		index.reset(0, 0);
		// 20 pages in chapter 0 (more than one block of 15), then two in chapter 1
		for (int i = 1; i < 20; i++) {
			index.recordAfter(0, (i - 1) * 100, 0, i * 100);
		}
		index.recordAfter(0, 1900, 1, 0);
		index.recordAfter(1, 0, 1, 80);

		assertPair(0, 600, index.findNext(0, 500));
		assertPair(0, 1500, index.findNext(0, 1400)); // the last pair of the first block
		assertPair(1, 0, index.findNext(0, 1900));
		assertPair(-1, -1, index.findNext(1, 80)); // nothing recorded after the end
		assertPair(-1, -1, index.findNext(0, 450)); // not a page start

		assertPair(0, 1300, index.findPrevious(0, 1400));
		assertPair(0, 1400, index.findPrevious(0, 1500));
		assertPair(0, 1900, index.findPrevious(1, 0));
		assertPair(-1, -1, index.findPrevious(0, 0)); // nothing before the first page

		assertTrue(index.contains(0, 1000));
		assertTrue(index.contains(1, 0));
		assertFalse(index.contains(0, 1050));
		assertFalse(index.contains(-1, 0));
	}

	@Test
	public void backwardChainAndJumpsRestartTheIndex() {
		PagePositionIndex index = new PagePositionIndex();
		index.reset(1, 500);
		index.recordBefore(1, 500, 1, 400);
		index.recordBefore(1, 400, 1, 300);
		assertPair(1, 400, index.findNext(1, 300));
		assertPair(1, 500, index.findNext(1, 400));
		assertPair(1, 300, index.findPrevious(1, 400));

		// a page recorded after one that is not the newest is a jump: the index starts over there
		index.recordAfter(1, 300, 0, 0);
		assertFalse(index.contains(1, 400));
		assertPair(-1, -1, index.findPrevious(1, 400));
		index.recordAfter(0, 0, 0, 90);
		assertPair(0, 90, index.findNext(0, 0));

		index.clear();
		assertFalse(index.contains(0, 0));
	}
}
