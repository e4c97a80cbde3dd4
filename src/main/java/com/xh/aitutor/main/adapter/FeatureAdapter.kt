/*
 * Shows a fixed list of FeatureItem titles as rounded buttons, with at most one button highlighted
 * at a time. The single selectedPosition index is shared by the click handler and
 * setSelectedPosition. Each of them asks the adapter to redraw the old and the new row through
 * notifyItemChanged, and onBindViewHolder then restyles those rows by comparing their index with
 * selectedPosition. A click also passes the item and its index to onItemClick.
 */
package com.xh.aitutor.main.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.xh.aitutor.R
import com.xh.aitutor.main.model.FeatureItem

class FeatureAdapter(
    private val context: Context,
    private val items: List<FeatureItem>,
    private val onItemClick: (FeatureItem, Int) -> Unit
) : RecyclerView.Adapter<FeatureAdapter.FeatureViewHolder>() {

    // 选中的位置（-1 表示无选中）
    private var selectedPosition = -1

    // 按钮样式配置
    private val normalBackgroundColor = android.R.color.white
    private val normalTextColor = android.R.color.black
    /**
     * Colour resource IDs, not colour values; bind resolves them through ContextCompat.getColor
     * each time a row is drawn.
     */
    private val normalBorderColor = R.color.color_c6c6c6

    private val selectedBackgroundColor = R.color.color_3684F7
    private val selectedTextColor = android.R.color.white
    private val selectedBorderColor = R.color.color_3684F7

    // 功能ViewHolder
    inner class FeatureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val btnFeature: AppCompatButton = itemView.findViewById(R.id.btn_feature)

        /**
         * isSelected decides which of the two colour sets is used, so a recycled holder always
         * gets its full style reset here.
         */
        fun bind(item: FeatureItem, position: Int, isSelected: Boolean) {
            btnFeature.text = item.title

            // 设置样式
            val bgColor = if (isSelected) selectedBackgroundColor else normalBackgroundColor
            val textColor = if (isSelected) selectedTextColor else normalTextColor
            val borderColor = if (isSelected) selectedBorderColor else normalBorderColor

            // 创建圆角背景
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(ContextCompat.getColor(context, bgColor))
                // GradientDrawable takes the radius and the stroke width below in raw pixels, so
                // this gives 32 px corners and a 2 px border whatever the screen density.
                cornerRadius = 16f * 2
                setStroke(2, ContextCompat.getColor(context, borderColor))
            }

            btnFeature.background = drawable
            btnFeature.setTextColor(ContextCompat.getColor(context, textColor))

            // 设置点击事件
            btnFeature.setOnClickListener {
                // The previous index is saved before it is overwritten, so the old row can be
                // redrawn in the normal style.
                val previousSelected = selectedPosition
                selectedPosition = position
                // 通知刷新
                if (previousSelected != -1) {
                    notifyItemChanged(previousSelected)
                }
                // Clicking the button that is already selected asks twice for a redraw of the same
                // row.
                notifyItemChanged(selectedPosition)
                // 回调点击事件
                onItemClick(item, position)
            }
        }
    }

    // 创建ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_feature_button, parent, false)
        return FeatureViewHolder(view)
    }

    // 绑定数据
    override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
        // The selection flag is taken from the current index on every bind, so highlighting
        // follows the index and not the holder.
        holder.bind(items[position], position, position == selectedPosition)
    }

    override fun getItemCount() = items.size

    // 对外暴露的方法：设置选中项
    fun setSelectedPosition(position: Int) {
        // Indexes outside 0 until items.size are ignored, so this method cannot clear the
        // selection back to -1.
        if (position in 0 until items.size) {
            val previousSelected = selectedPosition
            selectedPosition = position
            if (previousSelected != -1) {
                notifyItemChanged(previousSelected)
            }
            notifyItemChanged(selectedPosition)
        }
    }
}
