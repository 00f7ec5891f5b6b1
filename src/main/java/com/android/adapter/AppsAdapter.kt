package com.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.android.model.AppModel
import com.valtavo.vpnlib.R

class AppsAdapter(
    private val context: Context,
    list: List<AppModel>,
    @LayoutRes private val layoutId: Int
) : RecyclerView.Adapter<AppsAdapter.ViewHolder>() {

    // A copy: the caller's list (the full app list) must survive filtering.
    private var data = ArrayList(list)

    fun setListData(list: List<AppModel>) {
        data = ArrayList(list)
        notifyDataSetChanged()
    }

    fun getData(): List<AppModel> = data

    /** Selects the apps named in packageNames and unselects the others. */
    fun selectApp(packageNames: List<String>) {
        data.forEach { it.isSelected = it.packageName in packageNames }
        notifyDataSetChanged()
    }

    fun selectAll(selected: Boolean) {
        data.forEach { it.isSelected = selected }
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = data[position]
        holder.ivIcon.setImageDrawable(app.icon)
        holder.tvName.text = app.labelName
        holder.cbSelected.isChecked = app.isSelected
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val cbSelected: CheckBox = itemView.findViewById(R.id.cbSelected)

        init {
            // The row toggles its app; the check box only shows the state.
            itemView.setOnClickListener {
                // NO_POSITION while a list change waits for its layout pass.
                val app = data.getOrNull(bindingAdapterPosition) ?: return@setOnClickListener
                app.isSelected = !app.isSelected
                cbSelected.isChecked = app.isSelected
            }
        }
    }
}
