/*
 * Shows media files in a swipeable pager with back, share and delete-confirmation buttons. Loading
 * runs once in onCreate on the fragment's lifecycle, independent of any view. It stores the result
 * in mediaList and signals through mediaLoaded, which gates the share and delete buttons. Share
 * and delete act on the item at the pager's current position. Delete removes that item from
 * mediaList, refreshes the adapter and leaves the screen once the list is empty.
 */
package com.drarivan.motiondetector.ui.gallery

import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.databinding.PagerBinding
import com.drarivan.motiondetector.R
import utils.MediaItem
import utils.MediaLoader
import utils.applyCutoutInsets
import utils.showDialog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

class GalleryFragment : Fragment() {
    /**
     * Completes once with whether any media was found; false leaves both buttons disabled.
     */
    private val mediaLoaded = CompletableDeferred<Boolean>()
    private var binding: PagerBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val requireBinding: PagerBinding
        get() = binding!!
    /**
     * The adapter is given this same list object, so removals made here are what the adapter sees
     * on its next refresh.
     */
    private var mediaList: MutableList<MediaItem> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When loadMedia returns after the view is gone, only mediaList is kept; the next view's
        // adapter is built with it.
        lifecycleScope.launch {
            val loader = MediaLoader(requireContext())
            mediaList = loader.loadMedia()
            val adapter = binding?.viewPager?.adapter as MediaPagerAdapter?
            adapter?.setMediaList(mediaList)
            // Completed only after mediaList is assigned, so anything resumed by await reads the
            // loaded list.
            mediaLoaded.complete(mediaList.isNotEmpty())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = PagerBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onDestroyView() {
        // Cleared so the fragment does not hold a destroyed view; a load finishing now finds no
        // adapter.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Once completed, await returns at once, so a re-created view gets the same enabled
            // state. The wait ends with its view, so it never reaches a view that is gone.
            requireBinding.nextButton.isEnabled = mediaLoaded.await()
            requireBinding.menuButton.isEnabled = mediaLoaded.await()
        }
        requireBinding.viewPager.apply {
            // Keeps two pages on each side of the current one alive.
            offscreenPageLimit = 2
            // Empty if loading has not finished yet; the load coroutine then hands the list over
            // through setMediaList.
            adapter = MediaPagerAdapter(childFragmentManager, mediaList)
        }
        // Display cutout insets are only available from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            requireBinding.cutoutSafeArea.applyCutoutInsets()
        }
        requireBinding.backButton.setOnClickListener {
            Navigation.findNavController(view).navigateUp()
        }
        requireBinding.menuButton.setOnClickListener {
            // With an empty list, position 0 has no item, so the click does nothing.
            mediaList.getOrNull(requireBinding.viewPager.currentItem)?.let {item ->
                val shareIntent = Intent().apply {
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.file.extension)
                    action = Intent.ACTION_SEND
                    // Lets the receiving app read item.uri without holding its own permission.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    putExtra(Intent.EXTRA_STREAM, item.uri)
                }
                startActivity(Intent.createChooser(shareIntent, getString(R.string.txtShare)))
            }
        }
        requireBinding.nextButton.setOnClickListener {
            mediaList.getOrNull(requireBinding.viewPager.currentItem)?.let {item ->
                val file = item.file
                val dialog = AlertDialog.Builder(view.context, android.R.style.Theme_Material_Dialog)
                    .setTitle(getString(R.string.txtConfirm))
                    .setMessage(getString(R.string.txtDeleteMessage))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        // A file that could not be deleted stays in the list.
                        if (!file.delete()) return@setPositiveButton
                        MediaScannerConnection.scanFile(view.context, arrayOf(file.absolutePath), null, null)
                        // For example, with three items and page 1 showing, the middle item goes
                        // and the list shrinks to two before the refresh.
                        mediaList.removeAt(requireBinding.viewPager.currentItem)
                        // Ids no longer present fail containsItem, so their page fragments are
                        // dropped.
                        requireBinding.viewPager.adapter?.notifyDataSetChanged()
                        // Nothing is left to show, so the pager screen is closed.
                        if (mediaList.isEmpty()) {
                            Navigation.findNavController(view).navigateUp()
                        }
                    }.setNegativeButton(android.R.string.cancel, null)
                    .create()
                dialog.showDialog()
            }
        }
    }

    /**
     * Stable ids come from MediaItem.id and must be unique within the list for getItemId and
     * containsItem to agree.
     */
    inner class MediaPagerAdapter(fm: FragmentManager, mediaList: List<MediaItem>) :
        FragmentStateAdapter(fm, lifecycle) {

        private var mediaList: List<MediaItem> = mediaList

        override fun containsItem(itemId: Long): Boolean {
            // FragmentStateAdapter asks this after data changes to decide which existing page
            // fragments to keep.
            return mediaList.firstOrNull { it.id == itemId } != null
        }

        override fun createFragment(position: Int) = MediaPreviewFragment.FACTORY.newInstance(
            mediaList[position]
        )

        fun setMediaList(mediaList: List<MediaItem>) {
            this.mediaList = mediaList
            // A full refresh, since the new list may share no items with the old one.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return mediaList.size
        }

        override fun getItemId(position: Int): Long {
            // Must match an id that containsItem finds in the same list.
            return mediaList[position].id
        }
    }
}
