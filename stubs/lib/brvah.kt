// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served): the members of BaseQuickAdapter and
// BaseViewHolder that the app calls, on the support RecyclerView.
package com.chad.library.adapter.base

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int) : RecyclerView.Adapter<K>() {

    var data: MutableList<T> = ArrayList()
    private var emptyView: View? = null
    private var onItemChildClickListener: OnItemChildClickListener? = null
    private var animationType = 0
    private var firstOnly = true
    private var lastAnimatedPosition = -1

    fun interface OnItemChildClickListener {
        fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    protected abstract fun convert(helper: K, item: T)

    fun setNewData(data: MutableList<T>?) {
        this.data = data ?: ArrayList()
        lastAnimatedPosition = -1
        notifyDataSetChanged()
    }

    /** The view shown, as the only item, while data is empty. */
    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
        notifyDataSetChanged()
    }

    fun openLoadAnimation(animationType: Int) {
        this.animationType = animationType
    }

    fun isFirstOnly(firstOnly: Boolean) {
        this.firstOnly = firstOnly
    }

    fun setOnItemChildClickListener(listener: OnItemChildClickListener) {
        onItemChildClickListener = listener
    }

    private fun showsEmptyView() = data.isEmpty() && emptyView != null

    override fun getItemCount() = if (showsEmptyView()) 1 else data.size

    override fun getItemViewType(position: Int) = if (showsEmptyView()) EMPTY_VIEW else 0

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        val view = if (viewType == EMPTY_VIEW) {
            // The empty view itself becomes the item view, taken from any parent first;
            // BaseQuickAdapter 2.x instead puts it inside a FrameLayout of its own.
            emptyView!!.also { (it.parent as? ViewGroup)?.removeView(it) }
        } else {
            LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        }
        return BaseViewHolder(view).also { it.adapter = this } as K
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        if (holder.itemViewType == EMPTY_VIEW) return
        convert(holder, data[position])
        if (animationType == ALPHAIN && (!firstOnly || position > lastAnimatedPosition)) {
            holder.itemView.alpha = 0f
            holder.itemView.animate().alpha(1f).setDuration(300).start()
            lastAnimatedPosition = position
        }
    }

    internal fun onChildClick(view: View, position: Int) {
        onItemChildClickListener?.onItemChildClick(this, view, position)
    }

    companion object {
        const val ALPHAIN = 0x00000001
        private const val EMPTY_VIEW = 0x00000555
    }
}

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    internal var adapter: BaseQuickAdapter<*, *>? = null

    fun <V : View> getView(viewId: Int): V = itemView.findViewById(viewId)

    /** Routes a click on that view to the adapter's child click listener, with this item's position. */
    fun addOnClickListener(viewId: Int): BaseViewHolder {
        getView<View>(viewId).setOnClickListener { adapter?.onChildClick(it, adapterPosition) }
        return this
    }
}
