/*
 * Holds a series as its base item data plus a list of episodes. Each episode has season and
 * episode numbers, audio, subtitle and combined language options, and a preferred download
 * location that starts at 0.
 */
package com.ralvora.privilege3.network.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SeriesItem extends BaseItem implements Serializable {

    private static final long serialVersionUID = -5429500613819364747L;

    public List<EpisodeItem> mEpisodes = new ArrayList<EpisodeItem>();

    public static class EpisodeItem implements Serializable {

        private static final long serialVersionUID = -4150499351801735499L;

        public int mEpisode;

        public int mSeason;

        public BaseItem.LanguageOption mAudioOptions = new BaseItem.LanguageOption();

        public BaseItem.LanguageOption mSubtitleOptions = new BaseItem.LanguageOption();

        public BaseItem.LanguageOption mBothOptions = new BaseItem.LanguageOption();
        
        public int mPrefDownloadLocation = 0;

    }
}
