/*
 * Builds the settings screen, where the user sets mobile-data use, subtitle and audio languages,
 * and can open the change-password screen. onCreateView reads the saved preferences, fills the
 * labels and wires the network Spinner and the two language selectors. One reusable PopupWindow
 * serves both language pickers. The isAudio flag, set when a selector is tapped, tells the grid
 * adapter which list to show and tells the click handlers which preference to write. onResume must
 * load audioLangs and subLangs before any selector is tapped, because setupLanguageWindow and the
 * click handlers index into them.
 */
package com.ralvora.privilege3.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.OptionalDialogDisplayManager;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.PopupInfo;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.SpinnerAdapter;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.StringManager.ID;
import com.ralvora.privilege3.download.DownloadManager;
import com.ralvora.privilege3.fragments.listeners.OnPopupClickListener;

import java.util.ArrayList;

public class AccountFragment extends PMFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
    /**
     * Argument key read in onCreateView; when it is false, the activity's options are disabled
     * while this screen is built.
     */
    public static final String OPTIONS="pm.OPTIONS";

    /**
     * Created once per view in onCreateView and reused for both pickers; setupLanguageWindow swaps
     * its title and grid adapter before each show.
     */
    private PopupWindow languageWindow;
    private ArrayList<String> audioLangs;
    private ArrayList<String> subLangs;
    /**
     * Null means subtitles are off; both the selector label and LanguageAdapter treat a null entry
     * this way.
     */
    private String selectedSub;
    private String selectedAudio;
    /**
     * Set by the selector clicks before the window is built, and read later when a language is
     * picked, so one window and one handler serve both lists.
     */
    private boolean isAudio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root.
        View view = inflater.inflate(R.layout.account, null);
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        ((PMMainActivity)getActivity()).showShadow();
        ((TextView) view.findViewById(R.id.title_text)).setText(StringManager.getString(ID.settings));
        ((TextView) view.findViewById(R.id.network_text)).setText(StringManager
                .getString(ID.allow_mobile));
        ((TextView) view.findViewById(R.id.change_password_text)).setText(StringManager
                .getString(ID.change_password));
        ((TextView) view.findViewById(R.id.sub_text)).setText(StringManager
                .getString(ID.subtitles));
        ((TextView) view.findViewById(R.id.audio_text)).setText(StringManager
                .getString(ID.audio_language));
        view.findViewById(R.id.change_password_text).setOnClickListener(this);
        view.findViewById(R.id.sub_selector).setOnClickListener(this);
        view.findViewById(R.id.audio_selector).setOnClickListener(this);
        float np=getActivity().getResources().getConfiguration().fontScale;

        // Divides the pixel size by the user's font scale, e.g. 18px at fontScale 1.5 becomes 12.
        // SpinnerAdapter receives a size that already cancels the scale.
        float size = getActivity().getResources().getDimension(R.dimen.download_spinner_text_size)/np;
        ArrayList<String> options = new ArrayList<String>();
        options.add(StringManager.getString(ID.off));
        options.add(StringManager.getString(ID.on));

        final Spinner net=(Spinner) view.findViewById(R.id.network_selector);
        net.setAdapter(
                new SpinnerAdapter(getActivity(),
                        R.layout.spinner_view,R.id.textView1,
                        options, size));
        boolean on=DataManager.getMobilePref(getActivity());
        // Index 0 is off and 1 is on, matching the order the options were added above.
        net.setSelection(on?1:0);
        // attach the listener only after the initial selection has been applied
        net.post(new Runnable(){
            public void run(){
                // If the listener were already set, the setSelection call above would fire
                // onItemSelected. That would rewrite the mobile preference and could show the
                // cellular popup or restart the download.
                net.setOnItemSelectedListener(AccountFragment.this);
            }           
        });

        selectedSub = DataManager.getStringPreference(getActivity(), DataManager.SUB_LANGUAGE_SETTING);
        selectedAudio = DataManager.getStringPreference(getActivity(), DataManager.AUDIO_LANGUAGE_SETTING);
        // An empty stored value is treated as no subtitle, so the label shows the off text.
        if (selectedSub.equals("")){
            selectedSub = null;
        }
        // With no saved audio language, the label and the picker highlight use "EN".
        if (selectedAudio.equals("")){
            selectedAudio = "EN";
        }

        if (selectedSub == null){
            ((TextView) view.findViewById(R.id.sub_selector)).setText(StringManager.getString(ID.off));
        } else {
            ((TextView) view.findViewById(R.id.sub_selector)).setText
            (StringManager.getTranslationForLanguage(selectedSub, getActivity()));
        }
        ((TextView) view.findViewById(R.id.audio_selector)).setText
        (StringManager.getTranslationForLanguage(selectedAudio, getActivity()));

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // This is the default popup height. The branches below replace it only on narrow screens,
        // e.g. portrait at 480px wide gives 425.
        int height = getResources().getDimensionPixelSize(R.dimen.language_selector_height);

        // smaller popup height on narrow screens
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && 
                metrics.widthPixels < 800){
            height = 275;
        } else if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && 
                metrics.widthPixels < 500){
            height = 425;
        }
        
        View langOptions = LayoutInflater.from(getActivity()).inflate(R.layout.language_selector, null);
        languageWindow = new PopupWindow(langOptions,
                getResources().getDimensionPixelSize(R.dimen.language_selector_width),
                height);

        // getArguments must be non-null here, so the fragment has to be created with an arguments
        // Bundle.
        boolean showOptions=getArguments().getBoolean(AccountFragment.OPTIONS);
        if(!showOptions)
            ((PMMainActivity)getActivity()).disableOptions();
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The lists are reloaded on every resume, so the picker reflects StringManager's current
        // lists each time the screen comes back.
        audioLangs = StringManager.getAudioLanguageList();
        subLangs = StringManager.getSubLanguageList();
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive after the fragment is detached are ignored, because every branch
        // needs the activity.
        if(getActivity()!=null)
            switch (v.getId()){
            case R.id.change_password_text:
                // Closes an open language popup so it does not stay on screen over the password
                // screen.
                if (languageWindow.isShowing()){
                    languageWindow.dismiss();
                }
                ((PMMainActivity)getActivity()).gotoChangePassword();
                break;

            case R.id.audio_selector:
                isAudio = true;
                // Tapping the same selector again while the popup is open acts as a toggle and
                // only closes it.
                if (languageWindow.isShowing()){
                    languageWindow.dismiss();
                } else {
                    ((PMMainActivity) getActivity()).dismissMenuWindow();
                    setupLanguageWindow();
                }
                break;

            case R.id.sub_selector:
                isAudio = false;
                if (languageWindow.isShowing()){
                    languageWindow.dismiss();
                } else {
                    ((PMMainActivity) getActivity()).dismissMenuWindow();
                    setupLanguageWindow();
                }
                break;
                
            // Taps on a grid cell land here, because LanguageAdapter sets this fragment as each
            // cell's click listener. The tag holds the cell's index in whichever list isAudio
            // selected when the window was built.
            case R.id.language:          
                int position = (Integer) v.getTag();
                if (isAudio) {
                    ((TextView) getView().findViewById(R.id.audio_selector)).setText(
                            StringManager.getTranslationForLanguage(audioLangs.get(position), getActivity()));
                    DataManager.updateDefaultAudioLanguage(audioLangs.get(position));
                    DataManager.setPreference(getActivity(), DataManager.AUDIO_LANGUAGE_SETTING, audioLangs.get(position));
                    selectedAudio = audioLangs.get(position);
                } else {
                    // A null entry in the subtitle list stands for off; it is shown as the off
                    // string and stored as the selection.
                    if (subLangs.get(position) == null) {
                        ((TextView) getView().findViewById(R.id.sub_selector)).setText(
                                StringManager.getString(ID.off));
                    } else {
                        ((TextView) getView().findViewById(R.id.sub_selector)).setText(
                                StringManager.getTranslationForLanguage(subLangs.get(position), getActivity()));                     
                    }                  
                    // Besides updating the label, a pick updates DataManager's default language,
                    // persists the preference and updates the field that the next LanguageAdapter
                    // uses for its highlight.
                    DataManager.updateDefaultSubLanguage(subLangs.get(position));
                    DataManager.setPreference(getActivity(), DataManager.SUB_LANGUAGE_SETTING, subLangs.get(position));
                    selectedSub = subLangs.get(position);
                }
                languageWindow.dismiss();
                break;
            }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        // Only the network Spinner is routed here; other parent ids fall through and do nothing.
        if(parent!=null)
            switch(parent.getId()){
            case R.id.network_selector:
                // Position 1 stores true, meaning mobile data is allowed.
                DataManager.setPreference(getActivity(), DataManager.MOBILE_ENABLED,
                        pos==1);
                // The notice appears only when enabling and only while the optional-dialog flag
                // for it is still on. Turning the option off, or enabling it with the notice
                // suppressed, restarts the download instead.
                if(pos==1&&OptionalDialogDisplayManager.getInstance().
                        getDisplay(OptionalDialogDisplayManager.SETTINGS_CELLULAR_NOTIFICATION)){
                    PopupInfo info=new PopupInfo();
                    info.mBodyIds.add(ID.cellular_data);
                    info.mPositiveId=ID.ok;
                    info.mNegativeId=ID.dont_show_me;
                    ((PMMainActivity)getActivity()).gotoPopup(info, false, null, 
                            new OnPopupClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Turns the notice off, so later enables skip the popup and go to the
                            // restartDownload branch.
                            OptionalDialogDisplayManager.getInstance().
                            disableDisplay(
                                    getActivity(),OptionalDialogDisplayManager.SETTINGS_CELLULAR_NOTIFICATION);
                        }
                    },null);
                }else{
                    DownloadManager.restartDownload();
                }
                break;
            }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * A new adapter is built on every show, so the highlight follows the latest selectedAudio or
     * selectedSub. The popup is anchored below the page title.
     */
    private void setupLanguageWindow(){
        View view = languageWindow.getContentView();
        GridView grid = (GridView) view.findViewById(R.id.language_grid);
        if (isAudio) {
            ((TextView) view.findViewById(R.id.title_text)).setText(StringManager.getString(ID.audio_language));
            grid.setAdapter(new LanguageAdapter(audioLangs, getActivity(), selectedAudio, this));
        } else {
            ((TextView) view.findViewById(R.id.title_text)).setText(StringManager.getString(ID.subtitle_language));
            grid.setAdapter(new LanguageAdapter(subLangs, getActivity(), selectedSub, this));
        }
        languageWindow.showAsDropDown(getView().findViewById(R.id.title_text));
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This applies the same update as the language case in onClick, using the position
        // supplied by the AdapterView.
        if (isAudio) {
            ((TextView) getView().findViewById(R.id.audio_selector)).setText(
                    StringManager.getTranslationForLanguage(audioLangs.get(position), getActivity()));
            DataManager.updateDefaultAudioLanguage(audioLangs.get(position));
            DataManager.setPreference(getActivity(), DataManager.AUDIO_LANGUAGE_SETTING, audioLangs.get(position));
            selectedAudio = audioLangs.get(position);
        } else {
            if (subLangs.get(position) == null) {
                ((TextView) getView().findViewById(R.id.sub_selector)).setText(
                        StringManager.getString(ID.off));
            } else {
                ((TextView) getView().findViewById(R.id.sub_selector)).setText(
                        StringManager.getTranslationForLanguage(subLangs.get(position), getActivity()));                     
            }                  
            DataManager.updateDefaultSubLanguage(subLangs.get(position));
            DataManager.setPreference(getActivity(), DataManager.SUB_LANGUAGE_SETTING, subLangs.get(position));
            selectedSub = subLangs.get(position);
        }
        languageWindow.dismiss();        
    }

    /**
     * Returns true when the back press was spent closing the language popup, and false otherwise.
     */
    public boolean onBackPressed() {
        boolean backPressed = false;        
        if (languageWindow.isShowing()){
            languageWindow.dismiss();
            backPressed = true;
        }
        return backPressed;
    }

    /**
     * Grid adapter for the language popup. Each cell's click goes to the listener passed in, with
     * the cell's position stored as its tag.
     */
    static public class LanguageAdapter extends BaseAdapter {
        private ArrayList<String> mLangs;
        private Context mContext;
        private String mSelectedLanguage;
        private View.OnClickListener mListener;

        public LanguageAdapter(ArrayList<String> langs, Context con, String selectedLang, View.OnClickListener listener) {
            mLangs = langs;
            mContext = con;
            mSelectedLanguage = selectedLang;
            mListener = listener;
        }

        @Override
        public int getCount() {
            // A null list gives an empty grid instead of failing.
            return mLangs == null ? 0 : mLangs.size();
        }

        @Override
        public Object getItem(int position) {
            return mLangs == null ? null : mLangs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.language_item, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.language);
            // The tag carries the position, which the listener reads back to index the same list.
            textView.setTag(position);
            textView.setOnClickListener(mListener);

            try {
                textView.setTextColor(
                        ColorStateList.createFromXml(mContext.getResources(), 
                                mContext.getResources().getXml(R.drawable.language_text_selector)));
            }catch(Exception e){}
            textView.setBackgroundDrawable(
                    mContext.getResources().getDrawable(R.drawable.language_bg_selector));

            // A null entry is the off choice. It is highlighted when the current selection is also
            // null; any other entry is highlighted when its code equals the selection.
            String currentLang = mLangs.get(position);
            if (currentLang == null) {
                textView.setText(StringManager.getString(ID.off));
                if (mSelectedLanguage == null) {
                    textView.setTextColor(mContext.getResources().getColor(R.color.title_text));
                    textView.setBackgroundColor(mContext.getResources().getColor(R.color.menu_touch_bg));
                }
            } else {
                textView.setText(StringManager.getTranslationForLanguage(currentLang, mContext));
                if (mSelectedLanguage != null && currentLang.equals(mSelectedLanguage)) {
                    textView.setTextColor(mContext.getResources().getColor(R.color.title_text));
                    textView.setBackgroundColor(mContext.getResources().getColor(R.color.menu_touch_bg));
                }
            }
            textView.setSelected(true);
            return convertView;
        }            
    }

}
