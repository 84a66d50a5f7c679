/*
 * Shows a Playlist as RecyclerView rows, inflating the given row layout and filling whichever
 * title and description views that layout contains. Each holder passes taps and context-menu
 * creation to the two listeners with its adapter position, and the screen can look the track up
 * through getItem. A null playlist gives zero rows. setPlaylist swaps the list and redraws every
 * row, and each bind marks the row activated when its position is the playlist's current index.
 */
package com.brirenex.lagutherain;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's RecyclerView, marks the current track and reports taps
 * and context-menu requests to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutResId;
	/**
	 * May be null; getItem and getItemCount then act as if the list were empty. Not final, so that
	 * setPlaylist can replace it.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new list may differ in size, order and current index.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		// findViewById gives null when the row layout has no such view, so each field is checked
		// before use.
		if (holder.title != null) {
			// Falls back to the uri when the title is null or "", so a track with title "" shows
			// its uri.
			holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		}
		if (holder.description != null) {
			holder.description.setText(item.description);
		}
		// Set on every bind, so a recycled view does not keep the highlight of the track it showed
		// before.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
			// Makes a long press open the context menu that onCreateContextMenu fills.
			itemView.setLongClickable(true);
		}

		@Override
		public void onClick(View v) {
			// The position is passed on as RecyclerView reports it, so the listener sees the row's
			// current place in the list.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
