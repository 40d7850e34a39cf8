/*
 * Stand-in for haibison.android.fad7.ActivityWithFragments, a library that no registry serves.
 */
package haibison.android.fad7;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * Shows one fragment, set up by extras that {@link #assignIntentBuilder()} writes into this
 * activity's own intent before {@code super.onCreate}.
 */
public class ActivityWithFragments extends AppCompatActivity {
    private static final String EXTRA_USE_TOOLBAR_AS_ACTION_BAR = "fad7.use_toolbar_as_action_bar";
    private static final String EXTRA_PADDING = "fad7.padding";
    private static final String EXTRA_FRAGMENT = "fad7.fragment";

    /**
     * Fixed, so that the fragment manager finds its container again after a recreation.
     */
    private static final int ID_CONTAINER = android.R.id.widget_frame;

    public enum Padding {
        HORIZONTAL
    }

    public class IntentBuilder {
        public IntentBuilder setUseToolbarAsActionBar() {
            getIntent().putExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, true);
            return this;
        }

        public IntentBuilder setPadding(Padding padding) {
            getIntent().putExtra(EXTRA_PADDING, padding);
            return this;
        }

        public IntentBuilder setFragment(Class<? extends Fragment> fragmentClass) {
            getIntent().putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
            return this;
        }
    }

    protected IntentBuilder assignIntentBuilder() {
        return new IntentBuilder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = null;
        if (getIntent().getBooleanExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, false)) root.addView(toolbar = new Toolbar(this));

        final FrameLayout container = new FrameLayout(this);
        container.setId(ID_CONTAINER);
        if (getIntent().getSerializableExtra(EXTRA_PADDING) == Padding.HORIZONTAL) {
            final int padding = (int) (16 * getResources().getDisplayMetrics().density);
            container.setPadding(padding, 0, padding, 0);
        }
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        if (toolbar != null) setSupportActionBar(toolbar);

        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(ID_CONTAINER, Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT)))
                    .commit();
    }
}
