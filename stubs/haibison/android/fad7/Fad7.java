/*
 * Stand-in for haibison.android.fad7.Fad7, a library that no registry serves.
 */
package haibison.android.fad7;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog whose buttons send their messages, with {@code obj} set to this dialog, to the
 * {@link MessengerProvider} fragment that made it. Its settings live in its arguments.
 */
public class Fad7 extends DialogFragment {
    private static final String ARG_MESSAGE = "fad7.message";
    private static final String ARG_POSITIVE_TEXT = "fad7.positive_text";
    private static final String ARG_POSITIVE_MESSAGE = "fad7.positive_message";
    private static final String ARG_NEGATIVE_TEXT = "fad7.negative_text";
    private static final String ARG_TASK_ID = "fad7.task_id";
    private static final String ARG_VALUE = "fad7.value.";

    public Fad7() {
        setArguments(new Bundle());
    }

    /**
     * @param messengerProvider a fragment that implements {@link MessengerProvider}.
     */
    public Fad7(Fragment messengerProvider) {
        this();
        setTargetFragment(messengerProvider, 0);
    }

    public Fad7 setMessage(int resMessage) {
        getArguments().putInt(ARG_MESSAGE, resMessage);
        return this;
    }

    public Fad7 setPositiveButton(int resText, Message message) {
        getArguments().putInt(ARG_POSITIVE_TEXT, resText);
        getArguments().putParcelable(ARG_POSITIVE_MESSAGE, message);
        return this;
    }

    public Fad7 setNegativeButton(int resText) {
        getArguments().putInt(ARG_NEGATIVE_TEXT, resText);
        return this;
    }

    protected void setTaskId(int taskId) {
        getArguments().putInt(ARG_TASK_ID, taskId);
    }

    public int getTaskId() {
        return getArguments().getInt(ARG_TASK_ID);
    }

    protected void putCharSequenceValue(int id, CharSequence value) {
        getArguments().putCharSequence(ARG_VALUE + id, value);
    }

    public CharSequence getCharSequenceValue(int id) {
        return getArguments().getCharSequence(ARG_VALUE + id);
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, getClass().getName());
    }

    /**
     * Subclasses return the view shown in the dialog, if any.
     */
    protected View onCreateContentView() {
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setView(onCreateContentView());
        if (args.containsKey(ARG_MESSAGE)) builder.setMessage(args.getInt(ARG_MESSAGE));
        if (args.containsKey(ARG_POSITIVE_TEXT))
            builder.setPositiveButton(args.getInt(ARG_POSITIVE_TEXT),
                    (dialog, which) -> sendMessage(args.getParcelable(ARG_POSITIVE_MESSAGE)));
        if (args.containsKey(ARG_NEGATIVE_TEXT)) builder.setNegativeButton(args.getInt(ARG_NEGATIVE_TEXT), null);
        return builder.create();
    }

    /**
     * Sends a copy of the message, with {@code obj} set to this dialog, to the target fragment.
     */
    @SuppressWarnings("unchecked")
    protected void sendMessage(Message message) {
        final Message msg = Message.obtain(message);
        msg.obj = this;
        try {
            ((MessengerProvider<Fad7>) getTargetFragment()).getMessenger(this).send(msg);
        } catch (RemoteException e) {
            Log.e(Fad7.class.getName(), e.getMessage(), e);
        }
    }
}
