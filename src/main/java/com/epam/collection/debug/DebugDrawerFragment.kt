/*
 * Debug screen with two buttons: one copies the stored push device token through PushRegistrar,
 * and the other replaces root_view with DebugFragment and adds the change to the back stack. The
 * helpers are created in onAttach, which runs before any view callback that uses them. The view
 * binding exists only between onCreateView and onDestroyView.
 */
package com.epam.collection.debug

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import databinding.FragmentDebugBinding
import debugscreen.DebugFragment
import services.PushRegistrar
import ru.multibonus.program.R
import app.storage.PushPreferences

class DebugDrawerFragment : Fragment(R.layout.fragment_debug) {

    private var _binding: FragmentDebugBinding? = null

    /**
     * Throws if read outside the view's lifetime, for example if showUrl is called after
     * onDestroyView.
     */
    private val binding get() = _binding!!

    private lateinit var intentHelper: PushRegistrar
    private lateinit var userDataRepository: PushPreferences

    override fun onAttach(context: Context) {
        super.onAttach(context)
        intentHelper = PushRegistrar(context)
        userDataRepository = PushPreferences.getInstance(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDebugBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }

    private fun copyDeviceToken(view: View) {
        val deviceToken: String = userDataRepository.deviceToken
        intentHelper.copyToken(deviceToken)
    }

    private fun onOpenFragmentClick(view: View) {
        openDebugFragment()
    }

    /**
     * Needs a live view. trimIndent strips the shared indentation, leaving two lines: the label
     * and then the url.
     */
    fun showUrl(url: String) {
        binding.tvAllMessage.text = """
            Отображается:
            $url
        """.trimIndent()
    }

    private fun openDebugFragment() {
        // When the fragment is detached, activity is null and the transaction is skipped.
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.root_view, DebugFragment())
            ?.addToBackStack(null)
            ?.commit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The method references fit View.OnClickListener; the clicked view they receive is not
        // used.
        binding.copyTokenButton.setOnClickListener(::copyDeviceToken)
        binding.openFragmentButton.setOnClickListener(::onOpenFragmentClick)
    }
}
