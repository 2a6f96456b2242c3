/*
 * Binds a caller-owned mutable list of DeviceListInfo to list rows. getView fills each list_device
 * row with a scan label, the data text and an open or closed door icon. The adapter keeps no copy,
 * so callers change the list and then call updateData to redraw.
 */
package ins.app.dotproject.screens

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import ins.app.dotproject.R

class DeviceAdapter(private val context: Context, private val devices: MutableList<DeviceListInfo>) :
    BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when given; inflating with attachToRoot false leaves attaching the
        // row to the list.
        val view: View =
            convertView ?: LayoutInflater.from(context).inflate(R.layout.list_device, parent, false)
        val itemName = view.findViewById<TextView>(R.id.textViewName)
        val itemData = view.findViewById<TextView>(R.id.textViewItem)
        val doorIcon = view.findViewById<ImageView>(R.id.door_icon)


        itemName.text = context.getString(R.string.sn_tag_scanned, devices[position].name)
        itemData.text = devices[position].data
        // Both branches set the icon, so a recycled row never keeps the previous item's image.
        if (devices[position].open) {
            doorIcon.setImageResource(R.drawable.door_opened)
        }else{
            doorIcon.setImageResource(R.drawable.door_closed)}

        return view

    }

    override fun getItem(position: Int): DeviceListInfo {
        return devices[position]
    }

    override fun getItemId(position: Int): Long {
        // The position is the id, so ids shift when items are inserted or removed.
        return position.toLong()
    }

    override fun getCount(): Int {
        return devices.size
    }

    fun updateData() {
        notifyDataSetChanged()
    }


}
