/*
 * Shows each Playlist entry as a RecyclerView row inflated from the layout resource the caller
 * supplies. The adapter reads rows from whichever Playlist it currently holds, and setPlaylist
 * swaps that list and redraws every row. Binding fills the texts, looks up the track's state in
 * the download cache shared with AudioService, and marks the current entry as activated. Each
 * ViewHolder turns a tap or a context-menu request into the row's current adapter position for the
 * two listeners.
 */
package com.mivorio.dev890831.app1053869;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and the track's status in the shared download cache.
 * The current track's row is activated. A tap and the row's context menu go to the listeners
 * with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onPlaylistItemClick(int position);
	}

	public interface ItemMenuListener {
		void onCreatePlaylistItemMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null, in which case the list shows no rows and getItem gives null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Passing null empties the list; notifyDataSetChanged rebinds all rows because the old and new
	 * lists are not compared.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		String status = cacheStatusText(item.uri);
		holder.status.setText(status);
		// A track with no cache entry gets GONE rather than blank text, so the row collapses to
		// title and description.
		holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	/**
	 * Looks the cache up again on every bind, so a row shows the cache's state at bind time. The
	 * result is empty when the cache is missing, the URI is not in it, or its status is null or
	 * NONE; otherwise it is the status constant's name.
	 */
	private static String cacheStatusText(String uri) {
		AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
		if (cache == null || !cache.contains(uri)) {
			return "";
		}
		CacheItem.Status status = cache.get(uri).status;
		return status == null || status == CacheItem.Status.NONE ? "" : status.name();
	}

	/**
	 * Non-static, so the click handlers reach the adapter's listeners.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView status;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.playlist_row_title);
			description = (TextView) row.findViewById(R.id.playlist_row_description);
			status = (TextView) row.findViewById(R.id.playlist_row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// NO_POSITION comes back while the row is being removed or a data change is still
			// pending; such taps are dropped, as are taps when no listener was given.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && clickListener != null) {
				clickListener.onPlaylistItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && menuListener != null) {
				menuListener.onCreatePlaylistItemMenu(menu, position);
			}
		}
	}
}
