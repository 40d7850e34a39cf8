/*
 * A Fad7 dialog with one text field. newInstance stores the starting text as value 0 and makes the
 * caller the target fragment, and onCreateContentView fills the field from value 0. Every outgoing
 * message first copies the typed text back into value 0, so the receiver always reads the current
 * text there.
 */
package com.pririrex.libs.commons.fragments;

import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import haibison.android.fad7.Fad7;

/**
 * Asks for a text. Value 0 holds the text, given at first and typed when a button is pressed.
 */
public class FragmentTextInput extends Fad7 {
    private static final String ARG_HINT = FragmentTextInput.class.getName() + ".HINT";

    private EditText mEditText;

    public static FragmentTextInput newInstance(Fragment messengerProvider, CharSequence text) {
        final FragmentTextInput fragment = new FragmentTextInput();
        fragment.setTargetFragment(messengerProvider, 0);
        fragment.putCharSequenceValue(0, text);
        return fragment;
    }

    public FragmentTextInput setHint(int resHint) {
        // The hint is stored in the arguments that onCreateContentView reads, so it must be set
        // before the view is created.
        getArguments().putInt(ARG_HINT, resHint);
        return this;
    }

    @Override
    protected View onCreateContentView() {
        mEditText = new EditText(requireContext());
        mEditText.setHint(getArguments().getInt(ARG_HINT));
        mEditText.setText(getCharSequenceValue(0));
        return mEditText;
    }

    @Override
    protected void sendMessage(Message message) {
        // Copying the text before the base class sends the message means the receiver sees what
        // was typed, not the starting text.
        putCharSequenceValue(0, mEditText.getText().toString());
        super.sendMessage(message);
    }
}
