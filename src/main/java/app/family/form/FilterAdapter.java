/*
 * A RecyclerView adapter that shows FilterOption entries as toggle buttons and keeps at most one
 * of them selected. A tap rebuilds the caller's list in place: the tapped option flips and all
 * others are cleared. For the types village, gender and user, the listener receives the tapped
 * index when it becomes selected, or -1 when it is cleared.
 */
package app.family.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import model.FilterOption;

import org.daldanex.ncd.anm.R;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    /**
     * This is the same list object the caller passed in; onClick clears and refills it, so the
     * caller sees the new selection state.
     */
    private ArrayList<FilterOption> items;
    private FilterListener listener;
    private LayoutInflater inflater;
    private String filterType;

    /**
     * position is the index of the newly selected option, or -1 when the tapped option was
     * deselected.
     */
    public interface FilterListener {
        void onFilterChanged(String type, int position);
    }

    public FilterAdapter(Context context, ArrayList<FilterOption> options, String type, FilterListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = options;
        this.filterType = type;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.filter_item, parent, false);
        FilterViewHolder viewHolder = new FilterViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        // The same label is used for the on, off and plain text, so toggling never changes the
        // caption.
        String filterOption = items.get(position).getName();
        holder.filterToggle.setText(filterOption);
        holder.filterToggle.setTextOn(filterOption);
        holder.filterToggle.setTextOff(filterOption);
        // The checked state always comes from the model, overriding the flip the ToggleButton does
        // on its own when tapped.
        holder.filterToggle.setChecked(items.get(position).isSelected());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class FilterViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener{
         ToggleButton filterToggle;

        FilterViewHolder(View sectionView) {
            super(sectionView);
            this.filterToggle = (ToggleButton) sectionView.findViewById(R.id.filter_name);
            this.filterToggle.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A snapshot is taken because items is cleared and rebuilt in the loop below.
            ArrayList<FilterOption> temp = new ArrayList<FilterOption>(FilterAdapter.this.items);
            items.clear();
            for(int i = 0; i< temp.size(); i++){
                // If the holder has no adapter position (-1), no index matches, so every option is
                // cleared and the listener is not called.
                if(getAdapterPosition() == i){
                    FilterOption option = new FilterOption();
                    option.setName(temp.get(i).getName());
                    option.setSelected(!temp.get(i).isSelected());
                    // Example: tapping unselected village option 2 selects it and calls
                    // onFilterChanged("village", 2); tapping it again clears it and sends -1.
                    if(filterType.equalsIgnoreCase("village") && !temp.get(i).isSelected()){
                        listener.onFilterChanged(filterType, i);
                    }else if(filterType.equalsIgnoreCase("village")){
                        listener.onFilterChanged(filterType, -1);
                    }
                    if(filterType.equalsIgnoreCase("gender") && !temp.get(i).isSelected()){
                        listener.onFilterChanged(filterType, i);
                    }else if(filterType.equalsIgnoreCase("gender")){
                        listener.onFilterChanged(filterType, -1);
                    }
                    if(filterType.equalsIgnoreCase("user") && !temp.get(i).isSelected()){
                        listener.onFilterChanged(filterType, i);
                    }else if(filterType.equalsIgnoreCase("user")){
                        listener.onFilterChanged(filterType, -1);
                    }
                    items.add(option);
                }else{
                    // Every other option becomes unselected, which enforces single selection; only
                    // the name and selected flag are carried into the new objects.
                    FilterOption option = new FilterOption();
                    option.setName(temp.get(i).getName());
                    option.setSelected(false);
                    items.add(option);
                }
            }
            // A full refresh rebinds every toggle from the rebuilt list.
            notifyDataSetChanged();
        }
    }
}
