/*
 * Shows the help screen for a lost code. The title and five help lines, joined by newlines, go
 * into one text view. If that text contains a %s, the placeholder becomes a tappable "Google Play"
 * link that opens the store page named in the URI. The fragment's arguments must carry the
 * pm.OPTIONS flag; when it is false or absent, the activity's options are disabled.
 */
package com.ralvora.privilege3.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.StringManager;

public class LostCodeFragment extends PMFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.lost_code, null);
        ((PMMainActivity) getActivity()).showShadow();
        ((View)getActivity().findViewById(R.id.header_layout)).setVisibility( View.VISIBLE );

        // strings
        ((TextView)view.findViewById(R.id.title_text)).setText( StringManager.getString( StringManager.ID.cannot_find_code ) );

        TextView googleTextView = (TextView)view.findViewById(R.id.lost_code_text);
        String cannotFindString = StringManager.getString( StringManager.ID.cannot_find_1 );
        cannotFindString += "\n" + StringManager.getString( StringManager.ID.cannot_find_2 );
        cannotFindString += "\n" + StringManager.getString( StringManager.ID.cannot_find_3 );
        cannotFindString += "\n" + StringManager.getString( StringManager.ID.cannot_find_4 );
        cannotFindString += "\n" + StringManager.getString( StringManager.ID.cannot_find_5 );


        // replacement text
        int googlePlayTextIndex = cannotFindString.indexOf("%s");

        // Without a placeholder, the joined text is shown as it is, without formatting.
        if( googlePlayTextIndex != -1 ) {
            final String googlePlayText = "Google Play";
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Uri uri = Uri.parse("market://details?id=com.sonyericsson.xhs");
                    LostCodeFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }

            };

            String string = String.format(cannotFindString, googlePlayText, "3");

            SpannableString styledText = new SpannableString(string);

            // The span reuses the index of %s found before formatting, which stays correct only
            // while nothing earlier in the text is a format specifier. For example, "Get it on %s"
            // gives index 10, and the span covers "Google Play" from 10 to 21.
            styledText.setSpan(cs, googlePlayTextIndex, googlePlayTextIndex + googlePlayText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            googleTextView.setText(styledText);
            googleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            googleTextView.setText(cannotFindString);
        }


        // top bar
        Bundle b = getArguments();
        // getArguments() must be non-null here; a missing key reads as false and disables the
        // options.
        boolean options = b.getBoolean("pm.OPTIONS");
        if( !options ) {
            ((PMMainActivity) getActivity()).disableOptions();
        }

        return view;
    }
}
