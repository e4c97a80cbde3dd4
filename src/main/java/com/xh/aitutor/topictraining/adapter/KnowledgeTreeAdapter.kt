/*
 * Shows a two-level catalog tree as a flat RecyclerView list in which top-level rows expand to
 * reveal their children. `treeData` holds the top-level catalogs as given, and `displayList` is
 * rebuilt from it by taking each top-level item followed by its children when that item is
 * expanded; every bind and position lookup reads `displayList`. Selection is kept as a `Catalog`
 * reference and compared by `catalogId`, so it survives rebuilds. A row click only updates
 * selection and calls the callback, so the caller must call `toggleExpand` itself to open or close
 * a top-level row.
 */
package com.xh.aitutor.topictraining.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.xh.aitutor.R
import com.xh.aitutor.topictraining.model.Catalog
import com.xh.xhcore.common.util.DensityUtil

/**
 * 知识树适配器
 * 用于显示层级化的知识点列表，支持展开/折叠操作
 */
class KnowledgeTreeAdapter(
    private val context: Context,
    private val onItemClickListener: ((Catalog, Int) -> Unit)? = null // 点击回调，携带position
) : RecyclerView.Adapter<KnowledgeTreeAdapter.ViewHolder>() {

    /**
     * Flattened rows currently on screen; must be rebuilt after any change to `treeData` or to an
     * `isExpanded` flag, or positions will not match the tree.
     */
    private val displayList = mutableListOf<Catalog>()
    /**
     * Public and mutable, but editing it directly does not rebuild `displayList`; `updateData`
     * does both.
     */
    val treeData = mutableListOf<Catalog>()
    /**
     * Only childless rows become selected, so this normally refers to a leaf, or to a top-level
     * row with no children.
     */
    private var selectedItem: Catalog? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val viewIndent: View = view.findViewById(R.id.view_indent)
        val llKnowledgeItem: View = view.findViewById(R.id.ll_knowledge_item)
        val ivExpand: ImageView = view.findViewById(R.id.iv_expand)
        val tvKnowledgeName: TextView = view.findViewById(R.id.tv_knowledge_name)
        val tvMastery: TextView = view.findViewById(R.id.tv_mastery)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_knowledge_tree, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val catalog = displayList[position]

        // 动态调整内边距
        val paddingLeft = DensityUtil.dp2px(12f)
        val paddingRight = DensityUtil.dp2px(12f)
        val paddingVertical = DensityUtil.dp2px(8f)
        // 一级目录上方间距为18dp，但第一个不加
        val extraTop = if (catalog.level == 0 && position != 0) DensityUtil.dp2px(18f) else paddingVertical
        holder.llKnowledgeItem.setPadding(paddingLeft, extraTop, paddingRight, DensityUtil.dp2px(8f))

        // 设置缩进
        if (catalog.level > 0) {
            holder.viewIndent.visibility = View.VISIBLE
        } else {
            holder.viewIndent.visibility = View.GONE
        }

        // 处理展开图标
        if (catalog.level == 0) {
            if (catalog.children.isNotEmpty()) {
                holder.ivExpand.visibility = View.VISIBLE
                holder.ivExpand.setImageResource(
                    if (catalog.isExpanded) R.drawable.ic_arrow_down else R.drawable.ic_arrow_right
                )
            } else {
                // INVISIBLE still takes up space, so childless top-level names stay aligned with
                // names that have an arrow; child rows use GONE and lose that space.
                holder.ivExpand.visibility = View.INVISIBLE
            }
        } else {
            holder.ivExpand.visibility = View.GONE
        }

        // 设置知识点名称
        holder.tvKnowledgeName.text = catalog.catalogName

        // 一级目录字体更大
        if (catalog.level == 0) {
            holder.tvKnowledgeName.textSize = 18f // 一级目录字体更大
            holder.tvKnowledgeName.setTypeface(null, Typeface.BOLD) // 加粗
        } else {
            holder.tvKnowledgeName.textSize = 17f
            holder.tvKnowledgeName.setTypeface(null, Typeface.NORMAL)
        }

        // 设置掌握程度
        if (catalog.level == 0) {
            // 一级目录显示掌握率
            holder.tvMastery.visibility = View.VISIBLE
            holder.tvMastery.text = "${catalog.mastery}%"
            holder.tvMastery.setTextColor(ContextCompat.getColor(context, R.color.color_999999))
            holder.tvMastery.setBackgroundResource(R.drawable.bg_mastery_tag)
        } else {
            // 子级目录显示状态标签
            holder.tvMastery.visibility = View.VISIBLE

            when {
                // Child status buckets: 100 or more shows completed, 50 to 99 shows in progress
                // (75 gives in progress), and anything below 50, including negatives, shows
                // pending.
                catalog.mastery >= 100 -> {
                    // 已完成
                    holder.tvMastery.text = "已完成"
                    holder.tvMastery.setTextColor(ContextCompat.getColor(context, R.color.mastery_complete))
                    holder.tvMastery.setBackgroundResource(R.drawable.bg_mastery_tag_complete)
                }
                catalog.mastery >= 50 -> {
                    // 进行中
                    holder.tvMastery.text = "进行中"
                    holder.tvMastery.setTextColor(ContextCompat.getColor(context, R.color.mastery_progress))
                    holder.tvMastery.setBackgroundResource(R.drawable.bg_mastery_tag_progress)
                }
                else -> {
                    // 待学
                    holder.tvMastery.text = "待学"
                    holder.tvMastery.setTextColor(ContextCompat.getColor(context, R.color.mastery_pending))
                    holder.tvMastery.setBackgroundResource(R.drawable.bg_mastery_tag_pending)
                }
            }
        }

        // 处理点击事件
        holder.llKnowledgeItem.setOnClickListener {
            // 使用当前的adapterPosition获取最新位置
            val currentPosition = holder.adapterPosition
            // NO_POSITION is returned while the holder is detached or its data is being rebound,
            // so such a click is ignored.
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener

            // 先记录之前选中的位置
            val prevSelectedPosition = findDisplayPositionByCatalogId(selectedItem?.catalogId)

            // Rows with children never take the selection; clicking one keeps the earlier
            // selection and only redraws the rows.
            if (catalog.children.isEmpty()) {
                selectedItem = catalog
            }

            // 刷新旧的选中项（如果存在且不是当前项）
            if (prevSelectedPosition != -1 && prevSelectedPosition != currentPosition) {
                notifyItemChanged(prevSelectedPosition)
            }

            // 刷新当前项
            notifyItemChanged(currentPosition)

            // 回调点击事件
            onItemClickListener?.invoke(catalog, currentPosition)
        }

        // 设置选中状态
        holder.llKnowledgeItem.isSelected = TextUtils.equals(catalog.catalogId, selectedItem?.catalogId)

        // 如果是选中项且是子级，字体为主题色
        if (TextUtils.equals(catalog.catalogId, selectedItem?.catalogId) && catalog.level > 0) {
            holder.tvKnowledgeName.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            holder.tvKnowledgeName.setTextColor(
                ContextCompat.getColor(
                    context,
                    android.R.color.black
                )
            )
        }

        // 一级目录加粗
        if (catalog.level == 0) {
            holder.tvKnowledgeName.setTypeface(null, Typeface.BOLD)
        } else {
            holder.tvKnowledgeName.setTypeface(null, Typeface.NORMAL)
        }
    }

    override fun getItemCount(): Int {
        return displayList.size
    }

    /**
     * 根据catalogId查找显示列表中的位置
     */
    private fun findDisplayPositionByCatalogId(catalogId: String?): Int {
        // A null or blank id means nothing is selected, so -1 is returned and no old row gets
        // refreshed.
        if (catalogId.isNullOrBlank()) return -1
        for (i in displayList.indices) {
            if (TextUtils.equals(displayList[i].catalogId, catalogId)) {
                return i
            }
        }
        return -1
    }

    /**
     * 更新知识树数据
     */
    fun updateData(newData: List<Catalog>) {
        // Only the list is copied; the `Catalog` objects are shared, so toggling `isExpanded`
        // changes the caller's objects too.
        treeData.clear()
        treeData.addAll(newData)
        rebuildDisplayList()
        notifyDataSetChanged()
    }

    /**
     * 切换展开状态
     */
    fun toggleExpand(position: Int) {
        // `position` must be a valid `displayList` index, or this throws; child rows and childless
        // top-level rows are ignored.
        val item = displayList[position]
        if (item.level == 0 && item.children.isNotEmpty()) {
            item.isExpanded = !item.isExpanded

            // 重建显示列表
            rebuildDisplayList()

            // 通知数据变化
            notifyDataSetChanged()
        }
    }

    /**
     * 重建显示列表
     */
    private fun rebuildDisplayList() {
        // Only one level of children is added, so any deeper children of a child never appear.
        displayList.clear()
        for (item in treeData) {
            displayList.add(item)
            if (item.isExpanded) {
                displayList.addAll(item.children)
            }
        }
    }

    /**
     * 获取下一个叶子节点
     */
    fun getNextLeafAfter(catalogId: String): Catalog? {
        val allLeaves = ArrayList<Catalog>()
        
        // 收集所有叶子节点
        for (firstLevelItem in treeData) {
            // Leaves are the children of every top-level item in tree order, whether or not it is
            // expanded; childless top-level items are not included.
            allLeaves.addAll(firstLevelItem.children)
        }

        // 找到当前节点在叶子节点列表中的索引
        val currentIndex = allLeaves.indexOfFirst { it.catalogId == catalogId }
        // Returns null when the id is not found or is the last leaf. With children [a,b] and [c],
        // the leaf after b is c, which crosses into the next group.
        if (currentIndex >= 0 && currentIndex < allLeaves.size - 1) {
            return allLeaves[currentIndex + 1]
        }

        return null
    }

    /**
     * 展开并定位到指定节点（二级目录的Catalog）
     * 返回在displayList中的位置，-1表示未找到
     */
    fun expandAndSelect(catalog: Catalog): Int {
        // 展开所有包含该子项的父节点
        for (parent in treeData) {
            // Expands every parent that lists this id and never collapses the others, so groups
            // that were open stay open.
            if (parent.children.any { it.catalogId == catalog.catalogId }) {
                parent.isExpanded = true
            }
        }
        // 重建displayList
        displayList.clear()
        // Same flattening as `rebuildDisplayList`.
        for (parent in treeData) {
            displayList.add(parent)
            if (parent.isExpanded) {
                displayList.addAll(parent.children)
            }
        }
        // 设置selectedItem
        selectedItem = catalog
        // Selection is set before the full refresh so that the highlighted row draws with it; the
        // returned index is -1 if no expanded parent holds the catalog.
        notifyDataSetChanged()
        // 找到其在displayList中的位置
        return displayList.indexOfFirst { it.catalogId == catalog.catalogId }
    }
}
