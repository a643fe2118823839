/*
 * Shows a playlist as rows of a RecyclerView. Each row shows the item's title and the label of the
 * status its PlaylistSource gives for the item's uri. The playlist and source can be swapped at
 * any time, and every row is then bound again. Rows report clicks and context-menu requests to the
 * two listeners by adapter position, which the listeners map back to playlist items.
 */
package com.solvovel.weymouthNT;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The podcast screens' episode list: one row per playlist item with its title and the cache/play status its
 * PlaylistSource reports. A click on a row goes to the ItemClickListener; a long press opens the row's context
 * menu, which the ItemContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void openEpisode(int position);
    }

    public interface ItemContextMenuListener
    {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    private PlaylistSource source;

    /**
     * The playlist and source may be null: a null playlist gives no rows, and a null source leaves
     * the status text empty.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, PlaylistSource source, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.source = source;
        this.rowLayout = rowLayout;
    }

    /**
     * The AudioItem at the position, or null.
     */
    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    /**
     * The source of the rows' status; null shows no status.
     */
    public void setCacheSource(PlaylistSource source)
    {
        this.source = source;
        // Every row's status label can change with the source, so all rows are rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The parent supplies the layout params, but the RecyclerView adds the row itself, so
        // attachToRoot is false.
        View view = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Without a playlist, getItemCount is 0 and no row is bound, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.statusView.setText(source != null ? source.getStatus(item.uri).getLabel(context) : "");
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View view)
        {
            super(view);
            // Every rowLayout must contain row_title and row_status views.
            titleView = (TextView)view.findViewById(R.id.row_title);
            statusView = (TextView)view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is taken at click time, so it stays right after rows above it move.
            clickListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
