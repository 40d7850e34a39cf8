/*
 * Stand-in for haibison.android.fad7.MessengerProvider, a library that no registry serves.
 */
package haibison.android.fad7;

import android.os.Messenger;

/**
 * Implemented by the fragment that makes a dialog: the dialog sends its messages there.
 */
public interface MessengerProvider<T> {
    Messenger getMessenger(T t);
}
