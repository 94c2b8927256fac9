/*
 * Inflates the debug screen layout, fills the edit field with the stored endpoint, and writes the
 * field's text back when save is pressed.
 */
package debugscreen

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.storage.EndpointStore
import ru.multibonus.program.R

/**
 * The debug screen: shows the server endpoint and stores an edited one, which the bridge's
 * getServerHost and the URL routing use from then on.
 */
class DebugFragment : Fragment(R.layout.fragment_debug_screen) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A store is created for each view, from the fragment's context, which requireContext
        // throws without once the fragment is detached.
        val endpointStore = EndpointStore.FACTORY.create(requireContext())
        val endpointEdit = view.findViewById<EditText>(R.id.endpointEdit)
        endpointEdit.setText(endpointStore.endpoint)
        view.findViewById<View>(R.id.saveEndpointButton).setOnClickListener {
            // No check is made here, so whatever is typed, including an empty string, goes to the
            // store.
            endpointStore.endpoint = endpointEdit.text.toString()
        }
    }
}
