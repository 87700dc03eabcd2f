/*
 * Holds one recognized character: its code, small-letter height, bounding Rect and a bit set of
 * style flags that the is... methods test. Package code builds and fills instances, while public
 * callers may only change the character code. Custom serialization writes the Rect as four ints
 * instead of as an object.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class MocrCharacter implements Cloneable, Serializable {
	
	private static final long serialVersionUID = 1L;
	private char unicode;
	private int smallLetterHeight;
	private Rect charRect;
	private int attributes;

	/**
	 * Bit masks over attributes; the int is widened to long for each test, so attributes 0x03
	 * reads as both italic and bold.
	 */
	private static final long FINE_ATTR_ITALIC = 0x01;
	private static final long FINE_ATTR_BOLD = 0x02;
	private static final long FINE_ATTR_UNDERLINED = 0x04;
	private static final long FINE_ATTR_STRIKETHROUGH = 0x08;
	private static final long FINE_ATTR_SMALLCAPS = 0x10;
	private static final long FINE_ATTR_SUPERSCRIPT = 0x20;
	/**
	 * Sits at bit 16, apart from the low style bits.
	 */
	private static final long FINE_ATTR_UNCERTAIN = 0x10000;
	
	/**
	 * Starts with an empty Rect so that setRect(left, top, right, bottom) has an instance to write
	 * into.
	 */
	MocrCharacter() {
		unicode = 0;
		smallLetterHeight = 0;
		charRect = new Rect();
		attributes = 0;
	}
	
	MocrCharacter(char _unicode, int _smallLetterHeight, Rect _charRect, int _attributes) {
		unicode = _unicode;
		smallLetterHeight = _smallLetterHeight;
		charRect = _charRect;
		attributes = _attributes;
	}
	
	public char getUnicode() {
		return unicode;
	}
	
	public void setUnicode(char newValue) {
		unicode = newValue;
	}

	public int getSmallLetterHeight() {
		return smallLetterHeight;
	}

	void setSmallLetterHeight(int newValue) {
		smallLetterHeight = newValue;
	}

	public Rect getRect() {
		return charRect;
	}

	void setRect(Rect newRect) {
		charRect = newRect;
	}
	
	void setRect(int left, int top, int right, int bottom) {
		charRect.left = left;
		charRect.top = top;
		charRect.right = right;
		charRect.bottom = bottom;
	}

	public int getAttributes() {
		return attributes;
	}

	void setAttributes(int newValue) {
		attributes = newValue;
	}
	
	public boolean isBold() {
		return (attributes & FINE_ATTR_BOLD) != 0;
	}
	
	public boolean isItalic() {
		return (attributes & FINE_ATTR_ITALIC) != 0;
	}
	
	public boolean isUnderlined() {
		return (attributes & FINE_ATTR_UNDERLINED) != 0;
	}
	
	public boolean isSmallcaps() {
		return (attributes & FINE_ATTR_SMALLCAPS) != 0;
	}
	
	public boolean isStrikethrough() {
		return (attributes & FINE_ATTR_STRIKETHROUGH) != 0;
	}
	
	public boolean isSuperscript() {
		return (attributes & FINE_ATTR_SUPERSCRIPT) != 0;
	}
	
	public boolean isUncertain() {
		return (attributes & FINE_ATTR_UNCERTAIN) != 0;
	}

	@Override
	public Object clone() {
		// The copy shares the same Rect instance, so calling setRect with four ints on either
		// object moves both.
		return new MocrCharacter(unicode, smallLetterHeight, charRect, attributes);
	}

    /**
     * Fields are written in a fixed order, and readObject must read them back in exactly that
     * order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeChar(unicode);
		out.writeInt(smallLetterHeight);
		out.writeInt(charRect.left);
		out.writeInt(charRect.top);
		out.writeInt(charRect.right);
		out.writeInt(charRect.bottom);
    	out.writeInt(attributes);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	unicode = in.readChar();
    	smallLetterHeight = in.readInt();
    	// A fresh Rect is needed because deserialization does not run the field setup that the
    	// constructors do, leaving charRect null until here.
    	charRect = new Rect();
		charRect.left = in.readInt();
		charRect.top = in.readInt();
		charRect.right = in.readInt();
		charRect.bottom = in.readInt();
    	attributes = in.readInt();
    }
}
