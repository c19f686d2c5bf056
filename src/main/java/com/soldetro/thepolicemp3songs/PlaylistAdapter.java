/*
 * Shows a Playlist as a RecyclerView of single-line rows built from the platform's activated list
 * item layout. onBindViewHolder puts each track's title in its row and sets the activated state
 * only on the row at the playlist's current index. Each TrackHolder registers itself for taps and
 * context menus on its row view, then passes the row's adapter position to one of the two
 * listeners given at construction.
 */
package com.soldetro.thepolicemp3songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows each playlist track's title in a row; the current track's row is marked. A tap plays the
 * track and a long press opens its context menu, both through the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	interface PlaylistItemClickListener {
		void onPlaylistItemClick(int position);
	}

	interface PlaylistContextMenuListener {
		void onCreatePlaylistItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final PlaylistItemClickListener clickListener;
	private final PlaylistContextMenuListener menuListener;
	/**
	 * While this is null the adapter reports zero rows, so no row gets bound and onBindViewHolder
	 * can use the playlist without a check.
	 */
	Playlist playlist;

	PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistContextMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh, because the new playlist may differ in both its row count and its marked
		// row.
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return (this.playlist == null) ? 0 : this.playlist.size();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(this.inflater.inflate(android.R.layout.simple_list_item_activated_1, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		holder.title.setText(this.playlist.getItem(position).title);
		// The activated state is the highlight of the platform layout, and it is set only here, so
		// a new current index shows only after the rows are bound again.
		holder.itemView.setActivated(position == this.playlist.getCurrentIndex());
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		TrackHolder(View view) {
			super(view);
			this.title = view.findViewById(android.R.id.text1);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read when the tap happens rather than kept from binding, so it
			// follows the row's place in the adapter at that moment.
			PlaylistAdapter.this.clickListener.onPlaylistItemClick(this.getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			PlaylistAdapter.this.menuListener.onCreatePlaylistItemContextMenu(menu, this.getAdapterPosition());
		}
	}
}
