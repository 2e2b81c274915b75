/*
 * A BaseItem for a single film, holding separate language options for audio, subtitles and both,
 * all created up front so parsers can add to them without null checks.
 */
package com.ralvora.privilege3.network.data;

import java.io.Serializable;

public class MovieItem extends BaseItem implements Serializable
{	
	private static final long serialVersionUID = -263535417842478450L;
	
	public int mPrefDownloadLocation = 0;
	public LanguageOption mAudioOptions;
	public LanguageOption mSubtitleOptions;
	public LanguageOption mBothOptions;
	
	public MovieItem()
	{
		this.mAudioOptions = new LanguageOption();
		this.mSubtitleOptions = new LanguageOption();
		this.mBothOptions = new LanguageOption();
	}
}
