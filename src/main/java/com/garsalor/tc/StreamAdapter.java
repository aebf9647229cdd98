/*
 * Binds a list of StreamInfo entries to RecyclerView rows, each showing a numbered label, a
 * one-line summary and a checkbox. The adapter keeps a reference to the caller's list, so checkbox
 * clicks write their state into the StreamInfo objects themselves, and add and remove change that
 * same list before notifying the view. Row clicks go to an optional listener registered through
 * SetOnItemClickListener.
 */
package com.garsalor.tc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class StreamAdapter extends RecyclerView.Adapter<StreamAdapter.ViewHolder> {

	Context context = null;
	List<StreamInfo> pList;
	boolean enabled = true; // card enabled

	public StreamAdapter(List<StreamInfo> pList, boolean enabled, Context ctx) {
		this.pList = pList;
		this.enabled = enabled;
		this.context = ctx;
	}

	@Override
	public StreamAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.streamelement, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(StreamAdapter.ViewHolder holder, int position) {
		StreamInfo stream = pList.get(position);

		// The label is the string resource followed by the one-based position, so the row at
		// position 0 ends in "1".
		holder.tName.setText(context.getString(R.string.audio_stream_no) + Integer.toString(position+1));
		// The language appears, upper-cased, only when it has been set; otherwise the summary is
		// codec, bitrate and other infos.
		if(stream.getLang()!=null) {
            holder.tSurname.setText(stream.getCodec() + ", " + stream.getBitrate() + ", " +
				stream.getLang().toUpperCase() + ", " + stream.getOther_infos());
        }else{
        	holder.tSurname.setText(stream.getCodec() + ", " + stream.getBitrate() + ", "
					+ stream.getOther_infos());
		}
		holder.checkBox.setChecked(pList.get(position).getSelectedState());
		// The tag carries this row's StreamInfo, so the shared click listener updates the object
		// the view currently shows.
		holder.checkBox.setTag(pList.get(position));
		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                StreamInfo stream = (StreamInfo) cb.getTag();
                // A click sets both the selected and the enabled flag to the new checked state.
                stream.setSelectedState(cb.isChecked());
                stream.setEnabledState(cb.isChecked());
			}
		});
		//hide checkboxes of disabled cards
		if(!enabled)
			holder.checkBox.setVisibility(View.INVISIBLE);
	}

	@Override
	public int getItemCount() {
		return pList.size();
	}

	/**
	 * Position must lie in 0..size; the list is changed before notifying so the view reads the new
	 * item. The same list instance is returned.
	 */
	public List<StreamInfo> add(StreamInfo stream, int position) {
		pList.add(position, stream);
		notifyItemInserted(position);
		return pList;
	}

	/**
	 * Position must be an existing index.
	 */
	public List<StreamInfo> remove(int position) {
		pList.remove(position);
		notifyItemRemoved(position);
		return pList;
	}

	public List<StreamInfo> getList() {
		return pList;
	}


	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public TextView tName, tSurname;
        public CheckBox checkBox;
		public ViewHolder(View itemView) {
			super(itemView);
			tName = (TextView) itemView.findViewById(R.id.tName);
			tSurname = (TextView) itemView.findViewById(R.id.tSurname);
			checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Clicks that arrive before a listener is registered are ignored.
			if (mItemClickListener != null) {
				mItemClickListener.onItemClick(v, getAdapterPosition());
			}
		}
	}

	OnItemClickListener mItemClickListener;

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
		this.mItemClickListener = mItemClickListener;
	}
}
