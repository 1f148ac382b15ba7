/*
 * Displays a list of chosen filters, each as a button with its name and a visible remove control.
 * Taps on that control are reported to an OnFilterRemoveListener together with this adapter and
 * the tapped chip. The adapter keeps the caller's list object, so the listener can call removeItem
 * to drop the chip from that shared list and redraw.
 */
package app.family.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.FilterChip;

import java.util.List;

import org.daldanex.ncd.anm.R;

public class FilterSelectedAdapter extends RecyclerView.Adapter<FilterSelectedAdapter.FilterViewHolder> {
    private List<FilterChip> items;
    private LayoutInflater inflater;
    private OnFilterRemoveListener removeListener;

    public FilterSelectedAdapter(Context context, List<FilterChip> items, OnFilterRemoveListener removeListener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.removeListener = removeListener;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.filter_selected_item, parent, false);
        FilterViewHolder holder = new FilterViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, final int position) {
        FilterChip item = items.get(position);
        holder.filterNameButton.setText(item.getName());
        holder.removeButtonView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * List.remove drops the first chip equal to the argument; a chip not in the list leaves it
     * unchanged, but every row is still rebound.
     */
    public void removeItem(FilterChip item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    private FilterChip getItem(int position) {
        return items.get(position);
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Button filterNameButton;
        TextView removeButtonView;

        FilterViewHolder(View itemView) {
            super(itemView);
            filterNameButton = (Button) itemView.findViewById(R.id.filter_name_button);
            removeButtonView = (TextView) itemView.findViewById(R.id.remove_button_view);
            removeButtonView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while the row is detached or its data is changing, so the tap is
            // ignored instead of reading a bad index.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            removeListener.onFilterRemoved(self(), getItem(position));
        }
    }

    /**
     * Gives the inner holder its enclosing adapter to pass to the listener.
     */
    private FilterSelectedAdapter self() {
        return this;
    }

    public interface OnFilterRemoveListener {
        void onFilterRemoved(FilterSelectedAdapter adapter, FilterChip filterChip);
    }

}
