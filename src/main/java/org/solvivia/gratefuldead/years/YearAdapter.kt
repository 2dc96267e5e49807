/*
 * Shows a list of Year objects in a RecyclerView and passes a tapped row's year to the listener.
 * onCreateViewHolder inflates each row once, and onBindViewHolder fills it with the year number
 * and recording count for its position.
 */
package org.solvivia.gratefuldead.years

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Year
import org.solvivia.gratefuldead.R

class YearAdapter(
    private val years: List<Year>,
    private val clickListener: YearSelectListener
) : RecyclerView.Adapter<YearAdapter.YearViewHolder>() {

    override fun getItemCount(): Int = years.size

    override fun onBindViewHolder(holder: YearViewHolder, position: Int) {
        val year = years[position]
        holder.apply {
            titleView.text = year.yearValue.toString()
            subtitleView.text = "${year.albumCount} Recordings"
            // The click handler is replaced on every bind, so a recycled row reports the year it
            // shows now.
            container.setOnClickListener {
                clickListener.onYearSelected(year)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): YearViewHolder {
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_year, parent, false) as ViewGroup
        return YearViewHolder(layout)
    }

    class YearViewHolder(val container: ViewGroup) : RecyclerView.ViewHolder(container) {
        /**
         * Looked up once per holder and reused on each bind.
         */
        val titleView: TextView = container.findViewById(R.id.title)
        val subtitleView: TextView = container.findViewById(R.id.subtitle)
    }
}
