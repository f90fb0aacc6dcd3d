/*
 * Shows the device's images as a grid of square thumbnails in a bottom sheet and reports the one
 * tapped. The Builder writes the listener, peek height and marked URI straight into one picker,
 * and show() adds that picker under a fixed tag. onCreateView reads image paths from the
 * MediaStore, builds the grid and wires the tap. onStart then applies the peek height once the
 * view sits inside the sheet, and a tap passes the image's file URI to the listener before
 * dismissing the sheet.
 */
package team.start.com.fakecallios12.lib.image

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView

import com.bumptech.glide.Glide

import java.io.File

import team.start.com.fakecallios12.R

/**
 * A bottom sheet listing the device's images, newest first. A tap hands the image's file URI to the
 * listener and closes the sheet.
 */
class TedBottomPicker : BottomSheetDialogFragment() {

    interface OnImageSelectedListener {
        fun onImageSelected(uri: Uri)
    }

    /**
     * Must be set before any tap, since the click handler dereferences it with !! and throws when
     * it is null.
     */
    private var listener: OnImageSelectedListener? = null
    private var peekHeight = 0
    private var selectedUri: Uri? = null

    class Builder(context: Context) {
        /**
         * create() returns this same instance, so a setter called after create() still changes the
         * returned picker.
         */
        private val picker = TedBottomPicker()

        fun setOnImageSelectedListener(listener: OnImageSelectedListener): Builder {
            picker.listener = listener
            return this
        }

        fun setPeekHeight(peekHeight: Int): Builder {
            picker.peekHeight = peekHeight
            return this
        }

        fun setSelectedUri(selectedUri: Uri?): Builder {
            picker.selectedUri = selectedUri
            return this
        }

        fun create(): TedBottomPicker {
            return picker
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val images = ArrayList<Uri>()
        // The projection holds only DATA, so column 0 is the file path, and DATE_ADDED DESC puts
        // the newest image at position 0; a null cursor leaves the grid empty.
        val cursor = context!!.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.ImageColumns.DATA),
            null,
            null,
            MediaStore.Images.ImageColumns.DATE_ADDED + " DESC"
        )
        if (cursor != null) {
            while (cursor.moveToNext()) images.add(Uri.fromFile(File(cursor.getString(0))))
            cursor.close()
        }

        val gridView = inflater.inflate(R.layout.ted_bottom_picker, container, false) as GridView
        // Cells are a third of the screen width in pixels, so a width of 1080 gives 360 by 360.
        val size = resources.displayMetrics.widthPixels / 3
        gridView.adapter = object : ArrayAdapter<Uri>(context!!, 0, images) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled view gets its size, padding and background again, so a frame from an
                // earlier position does not carry over.
                val imageView = convertView as ImageView? ?: ImageView(context)
                imageView.layoutParams = AbsListView.LayoutParams(size, size)
                // The padding leaves a border where the background colour shows around the image.
                imageView.setPadding(8, 8, 8, 8)
                // The image given to setSelectedUri gets a coloured frame.
                imageView.setBackgroundColor(if (images[position] == selectedUri) Color.BLUE else Color.TRANSPARENT)
                Glide.with(this@TedBottomPicker).load(images[position]).into(imageView)
                return imageView
            }
        }
        gridView.setOnItemClickListener { _, _, position, _ ->
            listener!!.onImageSelected(images[position])
            dismiss()
        }
        return gridView
    }

    override fun onStart() {
        super.onStart()
        // This runs here, not in onCreateView, because the view has a parent only after the dialog
        // takes it as content; that parent is the sheet that carries the BottomSheetBehavior.
        BottomSheetBehavior.from(view!!.parent as View).peekHeight = peekHeight
    }

    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, "TedBottomPicker")
    }
}
