/*
 * Styles each replica header tab label with a category-specific background drawable, falls back to
 * a generic category drawable when none exists, and sizes the label to its text.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.ui.hybrid.TWHeaderDynamicFragment;
import com.ixtazo.twpublishing.utils.TWUtils;

public class FTReplicaHeaderBarFragment extends TWHeaderDynamicFragment {

    private static final String TAG = "FTReplicaHeaderBarFragment";

    @Override
    protected void setupBackground(TextView label, boolean active)
    {
        if(label.getText().length() == 0)
            return;
        String text = label.getText().toString();
        label.setText(text.toUpperCase());
        // The lookup uses the original text; the upper-cased form is only for display.
        String mappedIdentifier = FTTileCategoryMapper.getIdentiferForDisplayName(text);

        // Example: "Business" with no mapping gives header_business and header_business_active.
        String identifier = "header_" + (mappedIdentifier != null ? mappedIdentifier.toLowerCase() : text.toLowerCase());

        int headerActive = getResources().getIdentifier(identifier + "_active", "drawable", getActivity().getPackageName());
        int headerInactive = getResources().getIdentifier(identifier, "drawable", getActivity().getPackageName());

        // getIdentifier returns 0 for a missing resource. Only the inactive name is checked, so
        // the fallback replaces both drawables together.
        if(headerInactive == 0)
        {
            headerActive = getResources().getIdentifier("header_categoryunknown_active","drawable",getActivity().getPackageName());
            headerInactive = getResources().getIdentifier("header_categoryunknown","drawable",getActivity().getPackageName());
        }

        // setBackground exists only from API 16 on, so older devices use the deprecated
        // setBackgroundDrawable.
        if (TWUtils.hasJellyBean()) {
            if(active)
                label.setBackground(getResources().getDrawable(headerActive));
            else
                label.setBackground(getResources().getDrawable(headerInactive));
        } else {
            if(active)
                label.setBackgroundDrawable(getResources().getDrawable(headerActive));
            else
                label.setBackgroundDrawable(getResources().getDrawable(headerInactive));
        }
        // Measured after upper-casing so the width fits the displayed text. The new width adds 20
        // pixels, only the old height is kept, and the new params have default margins and weight.
        float measuredWidth = label.getPaint().measureText(label.getText().toString());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)label.getLayoutParams();
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams((int)measuredWidth + 20,params.height);
        label.setLayoutParams(layout);
        label.setPadding(0,0,0,5);
    }
}
