/*
 * A line of recognized characters whose bounding Rect is the union of their rects and whose text
 * is their codes joined in order, cached until the next addCharacter. Clones copy each character
 * but share the source's Rect; serialization stores the characters and four Rect coordinates.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class MocrTextLine implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;
	private String text = null;
	private ArrayList<MocrCharacter> characters = new ArrayList<MocrCharacter>();
	private Rect lineRect = new Rect();
	
	MocrTextLine() {
	}
	
	public List<MocrCharacter> getCharacters() {
		return characters;
	}
	
	public Rect getRect() {
		return lineRect;
	}
	
	public String getText() {
		if(text == null) {
			text = new String();
			for(MocrCharacter character : characters) {
				// No separator goes between characters; for 'a' then 'b' the line text is ab.
				text += character.getUnicode();
			}
		}
		return text;
	}
	
	void addCharacter(MocrCharacter character) {
		characters.add(character);
		// Characters with empty rects leave the bounds unchanged, since Rect.union ignores an
		// empty argument.
		lineRect.union(character.getRect());
		text = null;
	}
	
	void setRect(Rect newRect) {
		lineRect = newRect;
	}
	
	void setRect(int left, int top, int right, int bottom) {
		lineRect = new Rect(left, top, right, bottom);
	}

	public String toString() {
		return getText();
	}

	@Override
	public Object clone() {
		MocrTextLine clone = new MocrTextLine();
		for(MocrCharacter character : characters) {
			clone.addCharacter((MocrCharacter)character.clone());
		}
		clone.setRect(lineRect);
		return clone;
	}
	
    private void writeObject(ObjectOutputStream out) throws IOException {
    	out.writeObject(characters);
    	out.writeInt(lineRect.left);
    	out.writeInt(lineRect.top);
    	out.writeInt(lineRect.right);
    	out.writeInt(lineRect.bottom);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	characters = (ArrayList<MocrCharacter>) in.readObject();
    	// Field initializers do not run on deserialization, so the Rect must be created here
    	// before its coordinates are read.
    	lineRect = new Rect();
		lineRect.left = in.readInt();
		lineRect.top = in.readInt();
		lineRect.right = in.readInt();
		lineRect.bottom = in.readInt();
    }
}
