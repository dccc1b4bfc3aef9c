/*
 * Shows each article line as a text row in a RecyclerView, restyling every recycled row when it is
 * bound. The row's text size comes from the static MainActivity.textSize. Rows at odd zero-based
 * positions are tinted from a colour array, and the rest are white. That array is loaded once into
 * a static field shared by every adapter instance.
 */
package com.cyvirel.sutrastory;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private final Activity activity;
    private ArrayList<String> items;
    private int fontSizeMode = 0;
    /**
     * Filled from the resources of the first activity that builds an adapter and kept for the
     * process; later adapters reuse it.
     */
    private static String[] colors=null;

    public static class ArticleViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public final TextView textView;
        public final LinearLayout container;

        public ArticleViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.simple_text);
            container = view.findViewById(R.id.ll);
        }
    }

    public ArticleAdapter(Activity activity, ArrayList<String> items, int mode) {
        this.activity=activity;
        this.items=items;
        fontSizeMode = mode;
        if(colors==null) colors=activity.getResources().getStringArray(R.array.colors_listitem);
    }


    public String getItem(int index){
        if(items==null){
            return null;
        }
        // A null entry is only logged; it is still returned and bound, which shows as empty text.
        if(items.get(index)==null){
            Log.e("SutraStory","alist.get("+index+")==null");
        }
        return items.get(index);
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(this.activity).inflate(R.layout.recycleview_simple_item, parent, false);
        return new ArticleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if(items == null) return 0;
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        //bind data to the view
        String paragraph = getItem(position);
        ArticleViewHolder vh = (ArticleViewHolder) holder;
        vh.textView.setText(paragraph);
        // Size is applied only once a size has been loaded (the static starts at -1) and the mode
        // is not negative; MainActivity passes mode 0.
        if (fontSizeMode >= 0 && MainActivity.textSize > 0)
            vh.textView.setTextSize(MainActivity.textSize);
        if((position+1)%2==0){

            // Every second row steps through the colours: position 1 uses colors[0], 3 uses
            // colors[1], 5 uses colors[2], wrapping by the array length.
            String colorString = colors[(position / 2) % colors.length];
            // A null or empty entry leaves the row's background unchanged; Color.parseColor throws
            // for text it cannot parse.
            if(colorString==null||colorString.isEmpty()) return;
            int bg= Color.parseColor(colorString);
            vh.container.setBackgroundColor(bg);
        } else
            vh.container.setBackgroundColor(Color.WHITE);

    }
}
