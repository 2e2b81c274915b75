/*
 * Serializable description of a popup's text: header, positive and negative buttons as
 * StringManager IDs with optional extra parts, plus lists of body IDs, body parts and languages
 * and an optional ready-made body.
 */
package com.ralvora.privilege3;

import java.io.Serializable;
import java.util.ArrayList;

public class PopupInfo implements Serializable {
	private static final long serialVersionUID = 5853602851159753482L;
	
	/**
	 * COUNT_ALWAYS_LAST is the starting value each ID field keeps until it is set.
	 */
	public StringManager.ID mHeaderId = StringManager.ID.COUNT_ALWAYS_LAST;
	public String mHeaderPart = null;
	
	public StringManager.ID mPositiveId = StringManager.ID.COUNT_ALWAYS_LAST;
	public String mPositivePart = null;
	
	public StringManager.ID mNegativeId = StringManager.ID.COUNT_ALWAYS_LAST;
	
	public ArrayList<StringManager.ID> mBodyIds = new ArrayList<StringManager.ID>();
	public ArrayList<String> mBodyParts = new ArrayList<String>();
	public ArrayList<String> mLanguage = new ArrayList<String>();
	public String mBody = null;
}
