/*
 * Holds no state and can be created only from inside its own package.
 */
package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;

/**
 * Result of a business card recognition.
 */
public final class MocrBusinessCard implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	MocrBusinessCard() {
	}
}
