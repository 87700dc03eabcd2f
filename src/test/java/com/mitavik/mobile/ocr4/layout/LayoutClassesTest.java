/*
 * Builds a small OCR layout tree, from layout to text block to lines to characters, and checks
 * that text and bounding rects are combined upward through it. It also checks that clone gives an
 * independent copy of the blocks and that Java serialisation keeps both text and rects.
 */
package com.mitavik.mobile.ocr4.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Rect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class LayoutClassesTest {

	/**
	 * Character i gets the rect (10*i, top, 10*i+8, top+12), so "ab" at top 0 yields (0,0,8,12)
	 * and (10,0,18,12), whose union is (0,0,18,12).
	 */
	private static MocrTextLine line(String text, int top) {
		MocrTextLine line = new MocrTextLine();
		for (int i = 0; i < text.length(); i++) {
			line.addCharacter(new MocrCharacter(text.charAt(i), 10, new Rect(10 * i, top, 10 * i + 8, top + 12), 0));
		}
		return line;
	}

	/**
	 * The line "cde" at top 20 ends with (20,20,28,32), so the block's union is (0,0,28,32).
	 */
	private static MocrLayout layout() {
		MocrTextBlock block = new MocrTextBlock();
		block.addTextLine(line("ab", 0));
		block.addTextLine(line("cde", 20));
		MocrLayout layout = new MocrLayout();
		layout.addTextBlock(block);
		return layout;
	}

	@Test
	public void textOfLinesBlocksAndLayouts() {
		MocrLayout layout = layout();
		MocrTextBlock block = layout.getTextBlocks().get(0);
		assertEquals("ab", block.getTextLines().get(0).getText());
		// Each line ends in a newline, and the layout adds one more after each block: "ab\ncde\n"
		// plus "\n"; a layout with no blocks gives "".
		assertEquals("ab\ncde\n", block.getText());
		assertEquals("ab\ncde\n\n", layout.getText());
		assertEquals("", new MocrLayout().getText());
	}

	@Test
	public void rectsAreTheUnionOfTheirParts() {
		MocrTextBlock block = layout().getTextBlocks().get(0);
		assertEquals(new Rect(0, 0, 18, 12), block.getTextLines().get(0).getRect());
		assertEquals(new Rect(0, 0, 28, 32), block.getRect());
	}

	@Test
	public void cloneCopiesTheTree() {
		MocrLayout layout = layout();
		MocrLayout clone = (MocrLayout) layout.clone();
		// The block objects must differ, so clone copies the tree below the layout instead of
		// sharing it.
		assertNotSame(layout.getTextBlocks().get(0), clone.getTextBlocks().get(0));
		assertEquals(layout.getText(), clone.getText());
		assertEquals(layout.getTextBlocks().get(0).getRect(), clone.getTextBlocks().get(0).getRect());
	}

	@Test
	public void serialisationKeepsTextAndRects() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(layout());
		out.close();
		MocrLayout copy = (MocrLayout) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("ab\ncde\n\n", copy.getText());
		MocrTextBlock block = copy.getTextBlocks().get(0);
		assertEquals(new Rect(0, 0, 28, 32), block.getRect());
		// The second character of "cde" (i = 1, top 20) must keep its rect (10,20,18,32) through
		// serialisation.
		assertEquals(new Rect(10, 20, 18, 32), block.getTextLines().get(1).getCharacters().get(1).getRect());
	}
}
