/*
 * Enumerates name, phone and address parts as labels for pieces of recognized text.
 */
package com.mitavik.mobile.ocr4.layout;

public enum MocrBcrComponentType {
	FirstName, MiddleName, LastName, ExtraName, PhonePrefix, PhoneCountryCode, PhoneCode, PhoneBody, PhoneExtension,
	ZipCode, Country, City, StreetAddress, StateUS
}
