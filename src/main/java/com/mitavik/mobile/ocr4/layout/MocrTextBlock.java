/*
 * A block of recognized text lines with a bounding Rect that grows as lines are added, and a
 * lazily built text cache that adding clears. Clone and serialization keep the lines and the Rect
 * but not the cached text, which is rebuilt from the lines on the next getText.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class MocrTextBlock implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;
	private String text = null;
	private ArrayList<MocrTextLine> textLines = new ArrayList<MocrTextLine>();
	private Rect blockRect = new Rect();
	
	MocrTextBlock() {
	}
	
	public List<MocrTextLine> getTextLines() {
		return textLines;
	}
	
	public Rect getRect() {
		return blockRect;
	}
	
	public String getText() {
		if(text == null) {
			text = new String();
			for(MocrTextLine textLine : textLines) {
				text += textLine.getText();
				text += "\n";
			}
		}
		return text;
	}
	
	void addTextLine(MocrTextLine newTextLine) {
		textLines.add(newTextLine);
		// Rect.union sets an empty rect to the added one, so the initial empty Rect does not pull
		// the bounds toward the origin.
		blockRect.union(newTextLine.getRect());
		text = null;
	}
	
	void setRect(Rect newBlockRect) {
		blockRect = newBlockRect;
	}
	
	void setRect(int left, int top, int right, int bottom) {
		blockRect = new Rect(left, top, right, bottom);
	}

	public String toString() {
		return getText();
	}

	@Override
	public Object clone() {
		MocrTextBlock clone = new MocrTextBlock();
		for(MocrTextLine textLine : textLines) {
			clone.addTextLine((MocrTextLine)textLine.clone());
		}
		// Replaces the union built by addTextLine with the source's own Rect instance, which both
		// blocks then share.
		clone.setRect(blockRect);
		return clone;
	}
	
    private void writeObject(ObjectOutputStream out) throws IOException {
    	out.writeObject(textLines);
		out.writeInt(blockRect.left);
    	out.writeInt(blockRect.top);
    	out.writeInt(blockRect.right);
    	out.writeInt(blockRect.bottom);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	// The text field is not stored; it stays null after reading, so getText rebuilds it.
    	textLines = (ArrayList<MocrTextLine>) in.readObject();
    	blockRect = new Rect();
		blockRect.left = in.readInt();
		blockRect.top = in.readInt();
		blockRect.right = in.readInt();
		blockRect.bottom = in.readInt();
    }
}
