package com.soldeno.lagudidikempot;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its item's title and description, and the playlist's
 * current track is marked. A tap goes to the OnItemClickListener; a long press opens the row's
 * context menu, which the OnItemContextMenuListener fills, and the item picked there reaches the
 * activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private Playlist playlist;

	public AudioListAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * @return the playlist's AudioItem at position, null when there is none
	 */
	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		String title = item != null && item.title != null ? item.title : "";
		String description = item != null && item.description != null ? item.description : "";
		boolean current = item != null && playlist.isCurrentIndex(position);

		holder.titleView.setText(title);
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.descriptionView.setText(description);
		holder.descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
		holder.itemView.setActivated(current);
	}

	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;
		final TextView descriptionView;

		ViewHolder(View itemView)
		{
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.audio_list_item_title);
			descriptionView = (TextView) itemView.findViewById(R.id.audio_list_item_description);
			itemView.setOnClickListener(this);
			// Also makes the row long-clickable: a long press shows the context menu through the
			// activity's window, which then passes the picked item to onContextItemSelected.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
