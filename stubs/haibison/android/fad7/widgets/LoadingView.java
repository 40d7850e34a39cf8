/*
 * Stand-in for haibison.android.fad7.widgets.LoadingView, a library that no registry serves.
 */
package haibison.android.fad7.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows either a progress bar or a text in place of content that is loading.
 */
public class LoadingView extends FrameLayout {
    private final ProgressBar mProgressBar;
    private final TextView mTextView;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context);
        mTextView = new TextView(context);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mTextView.setVisibility(GONE);
    }

    public void showProgressBar() {
        setVisibility(VISIBLE);
        mTextView.setVisibility(GONE);
        mProgressBar.setVisibility(VISIBLE);
    }

    public void showTextView(int resText) {
        setVisibility(VISIBLE);
        mProgressBar.setVisibility(GONE);
        mTextView.setText(resText);
        mTextView.setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
