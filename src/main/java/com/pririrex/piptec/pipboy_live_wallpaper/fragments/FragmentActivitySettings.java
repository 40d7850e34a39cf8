/*
 * Shows a single-choice list of languages: row 0 is the system default, followed by one row per
 * tag in the app's language array, each named in its own language. Tapping a row stores the
 * matching tag, or null for row 0, through LanguageUtils, then recreates the activity.
 */
package com.pririrex.piptec.pipboy_live_wallpaper.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pririrex.dashboard.R;
import com.pririrex.libs.commons.utils.LanguageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user choose the app's language: the system's, or one of the app's languages.
 */
public class FragmentActivitySettings extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.nw__pipboy_live_wallpaper__fragment_activity_settings, container, false);

        final String[] languageTags = getResources().getStringArray(R.array.nw__pipboy_live_wallpaper__language_tags);
        final List<String> names = new ArrayList<>();
        names.add(getString(R.string.nw__pipboy_live_wallpaper__text__system_default));
        for (String tag : languageTags) {
            final Locale locale = Locale.forLanguageTag(tag);
            // Each locale is named in its own language, for example fr as français, so users can
            // find their language whatever language is current.
            names.add(locale.getDisplayName(locale));
        }

        final ListView listView = view.findViewById(R.id.nw__pipboy_live_wallpaper__list_languages);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice, names));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Position 0 is the system's language, marked when no language is stored.
        listView.setItemChecked(Arrays.asList(languageTags).indexOf(LanguageUtils.getLanguage(inflater.getContext())) + 1, true);
        // Positions are one past the tag index because of the system row, matching the + 1 used
        // when marking the checked row. With tags en and de, position 2 stores de, and a stored
        // tag not in the array gives indexOf -1, so row 0 is marked.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            LanguageUtils.setLanguage(requireContext(), position == 0 ? null : languageTags[position - 1]);
            // The activity wraps its new context in the stored language.
            requireActivity().recreate();
        });
        return view;
    }
}
