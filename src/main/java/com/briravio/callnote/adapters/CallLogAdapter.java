/*
 * Shows a list of call records in a RecyclerView. Each row is inflated from a layout, and its four
 * text views are filled from one string map using keys held in Constants. The list is held by
 * reference, so the row count and contents follow whatever the caller puts in it. After changing
 * the list, the caller has to notify the adapter for the view to redraw.
 */
package com.briravio.callnote.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briravio.callnote.R;
import com.briravio.callnote.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter of the device's call log: one row per call with its number, type, duration and date.
 */
public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.MyViewHolder> {

    private ArrayList<HashMap<String, String>> callList;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder, so rebinding a recycled row only sets text and does not
         * search the view tree again.
         */
        public TextView number, type, duration, dateTime;

        public MyViewHolder(View view) {
            super(view);
            number = (TextView) view.findViewById(R.id.tvCallNumber);
            type = (TextView) view.findViewById(R.id.tvCallType);
            duration = (TextView) view.findViewById(R.id.tvCallDuration);
            dateTime = (TextView) view.findViewById(R.id.tvCallDateTime);
        }
    }

    public CallLogAdapter(ArrayList<HashMap<String, String>> callList, Context context) {
        this.callList = callList;
        this.mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves adding the row to RecyclerView; the parent is
        // given only so the row's layout params are made from it.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.call_log_list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // A map missing one of the keys gives null, which TextView shows as empty text.
        HashMap<String, String> call = callList.get(position);
        holder.number.setText(call.get(Constants.CALL_NUMBER));
        holder.type.setText(call.get(Constants.CALL_TYPE));
        holder.duration.setText(call.get(Constants.CALL_DURATION));
        holder.dateTime.setText(call.get(Constants.CALL_DATE_TIME));
    }

    @Override
    public int getItemCount() {
        // The count is read live from the shared list, so it must match what the view was last
        // notified of.
        return callList.size();
    }
}
