/*
 * Binds each photo URL to a square grid cell and loads it with Glide, deriving the cell size from
 * screen width so three cells fill a row. Clicks on a cell's root view reach the activity through
 * the base adapter's item-child click listener, and getFullUrls derives the full-size URL list
 * that the caller hands to the detail screen.
 */
package com.fenriren.grsync

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.fenriren.grsync.glide.GlideApp
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import org.jetbrains.anko.dip

class GalleryAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_gallery) {

    override fun convert(helper: BaseViewHolder, item: String) {
        val context = helper.itemView.context
        // Example: at 1080 px wide and density 3, margin is 3 px, itemWidth is 360 and coverSize
        // is 354; the 3 px padding on each side brings the cell back to 360.
        val margin = context.dip(1f)
        val itemWidth = context.resources.displayMetrics.widthPixels / 3
        val coverSize = itemWidth - margin * 2
        helper.getView<View>(R.id.iv_cover).layoutParams = LinearLayout.LayoutParams(coverSize, coverSize)
        helper.getView<View>(R.id.ll_root_view).setPadding(margin, margin, margin, margin)
        GlideApp.with(context)
            .load(item)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(R.drawable.bg_cover_rectangle)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(helper.getView<ImageView>(R.id.iv_cover))
        // Registers the root view so the activity's OnItemChildClickListener receives taps on this
        // cell.
        helper.addOnClickListener(R.id.ll_root_view)
    }

    fun getFullUrls(): ArrayList<String> {
        val urls = ArrayList<String>()
        data.forEach {
            // Changes only the size query parameter; order and count match data, so indexes stay
            // aligned with the grid.
            urls.add(it.replace("size=view", "size=full"))
        }
        return urls
    }

}
