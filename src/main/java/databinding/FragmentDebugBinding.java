/*
 * Inflates the debug layout and looks up its three views once, so callers reach them as fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.multibonus.program.R;

/**
 * The view binding of fragment_debug, written by hand.
 */
public final class FragmentDebugBinding {
    private final View rootView;

    public final TextView tvAllMessage;
    public final Button copyTokenButton;
    public final Button openFragmentButton;

    private FragmentDebugBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id the layout lacks, and the field then stays null.
        this.tvAllMessage = rootView.findViewById(R.id.tvAllMessage);
        this.copyTokenButton = rootView.findViewById(R.id.copyTokenButton);
        this.openFragmentButton = rootView.findViewById(R.id.openFragmentButton);
    }

    public static FragmentDebugBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false always returns the layout's own root, which is added
        // by hand when asked, so rootView is never the parent.
        View root = inflater.inflate(R.layout.fragment_debug, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true.
            parent.addView(root);
        }
        return new FragmentDebugBinding(root);
    }

    public View getRoot() {
        return rootView;
    }
}
