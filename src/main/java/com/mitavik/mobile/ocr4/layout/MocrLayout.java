/*
 * Root of a recognized page: an ordered list of text blocks whose text is joined on demand and
 * cached. Cloning copies every block deeply.
 */
package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class MocrLayout implements Cloneable, Serializable {
	
	private static final long serialVersionUID = 1L;
	private String text = null;
	private ArrayList<MocrTextBlock> textBlocks = new ArrayList<MocrTextBlock>();
	
	MocrLayout() {
	}
	
	public List<MocrTextBlock> getTextBlocks() {
		return textBlocks;
	}
	
	public String getText() {
		// Each block's text already ends every line with a newline, so one block with lines ab and
		// cd yields ab\ncd\n\n.
		if(text == null) {
			text = new String();
			for(MocrTextBlock textBlock : textBlocks) {
				text += textBlock.toString();
				text += "\n";
			}
		}
		return text;
	}
	
	void addTextBlock(MocrTextBlock newTextBlock) {
		textBlocks.add(newTextBlock);
	}
	
	public String toString() {
		return getText();
	}

	@Override
	public Object clone() {
		MocrLayout clone = new MocrLayout();
		for(MocrTextBlock textBlock : textBlocks) {
			clone.addTextBlock((MocrTextBlock)textBlock.clone());
		}
		return clone;
	}
}
