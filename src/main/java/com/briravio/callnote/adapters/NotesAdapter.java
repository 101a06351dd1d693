/*
 * Shows saved notes in a RecyclerView, one row per string map, with name, number and note text
 * looked up by Constants keys. The list is shared by reference with the caller. remove drops an
 * entry and tells the view which position went, so only that row animates out.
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
 * Adapter of the saved notes list: one row per note with its name, number and note.
 */
public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.MyViewHolder> {

    private ArrayList<HashMap<String, String>> notesList;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, number, description;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.tvNotesName);
            number = (TextView) view.findViewById(R.id.tvNotesNumber);
            description = (TextView) view.findViewById(R.id.tvNotesDescription);
        }
    }

    public NotesAdapter(ArrayList<HashMap<String, String>> notesList, Context context) {
        this.notesList = notesList;
        this.mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.notes_list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // A missing key yields null, which the TextView shows as empty.
        HashMap<String, String> notes = notesList.get(position);
        holder.name.setText(notes.get(Constants.NAME));
        holder.number.setText(notes.get(Constants.PHONENUMBER));
        holder.description.setText(notes.get(Constants.DESCRIPTION));
    }

    @Override
    public int getItemCount() {
        return notesList.size();
    }

    /**
     * Position must be within 0 to size-1, or ArrayList throws IndexOutOfBoundsException. The
     * entry is removed from the list before notifying, so the count is already lower when the view
     * asks. For example, removing position 2 of 5 leaves 4 items, and old rows 3 and 4 become 2
     * and 3. Only the in-memory list changes here.
     */
    public void remove(int position) {
        notesList.remove(position);
        notifyItemRemoved(position);
    }
}
