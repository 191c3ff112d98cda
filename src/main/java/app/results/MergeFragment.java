/*
 * Shows the FileItems from AppState as a reorderable list in a RecyclerView, with a hint view when
 * the list is empty and an overlay that callers can show to block touches. onViewCreated binds the
 * views, sets a vertical layout manager, creates a FileAdapter and attaches an ItemTouchHelper;
 * onStart then refreshes through updateList. The adapter keeps its own list reference for item
 * counts, drags and dismissals, while onBindViewHolder reads names and sizes from AppState by
 * position. Dismissing a row removes it from the adapter's list and rechecks the empty state.
 */
package app.results;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.pdfmerge.R;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.FileItem;
import com.cyvetix.pdfmerge.model.ItemTouchCallback;
import com.cyvetix.pdfmerge.model.ProgressListener;
import com.cyvetix.pdfmerge.model.SwipeActions;

import java.util.ArrayList;

public class MergeFragment extends Fragment {



    private View rootView;
    private RecyclerView fileList;
    private FileAdapter adapter;
   private LinearLayout emptyView;

    private ItemTouchHelper itemTouchHelper;

    /**
     * Null until onViewCreated, which is why showTouchBlocker and hideTouchBlocker check it first.
     */
    private FrameLayout touchBlocker;

    public void showTouchBlocker() {
        if (touchBlocker != null) {
            touchBlocker.setVisibility(View.VISIBLE);
        }
    }

    public void hideTouchBlocker() {
        if (touchBlocker != null) {
            touchBlocker.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike updateList it has no null checks, so it may only be called after onViewCreated has
     * bound the views.
     */
    public void updateEmptyState() {

        if (AppState.getInstance(getContext()).getFileItems().size() > 0) {
            emptyView.setVisibility(View.GONE);
            fileList.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            fileList.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the adapter if there is none; otherwise it swaps in AppState's list and rebinds
     * every row. The null guards let it run before the views exist.
     */
    public void updateList() {
        if (adapter == null) {
            // Reached only before onViewCreated has made an adapter; fileList is then still null,
            // so the adapter is not attached yet, and onViewCreated replaces it.
            adapter = new FileAdapter(AppState.getInstance(getContext()).getFileItems());
            if (fileList != null) {
                fileList.setAdapter(adapter);
            }
        } else {
            adapter.updateItems(AppState.getInstance(getContext()).getFileItems());
            adapter.notifyDataSetChanged();
        }


        // Example: with 0 items the hint is shown and the list is hidden; with 1 or more it is the
        // other way round.
        if (AppState.getInstance(getContext()).getFileItems().size() > 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (fileList != null) {
                fileList.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (fileList != null) {
                fileList.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_merge_files, container, false);


        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Refreshes on every start, so changes made to AppState while the fragment was stopped are
        // shown.
        updateList();

    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        touchBlocker = view.findViewById(R.id.merge_fragment_prevent_list_touch);
        emptyView = view.findViewById(R.id.tap_plus_info);
        fileList = view.findViewById(R.id.merge_fragment_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        fileList.setLayoutManager(linearLayoutManager);
        // A new adapter is made each time the view is created, replacing any adapter set earlier
        // by updateList.
        adapter = new FileAdapter(AppState.getInstance(getContext()).getFileItems());
        fileList.setAdapter(adapter);


        // Enables drag-to-reorder and swipe-to-remove on the list
        ItemTouchCallback itemTouchCallback = new ItemTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(fileList);


        // The adapter already exists here, so this takes the updateItems path and sets the initial
        // visibility of the hint and the list.
        updateList();


    }

    /**
     * Row views; a swipe left sets the row background to white and a swipe right sets it to
     * background_2.
     */
    private class FileViewHolder extends RecyclerView.ViewHolder implements SwipeActions {

        private TextView fileName;
        private TextView fileStatus;
        private RelativeLayout rootLayout;


        public FileViewHolder(View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.filename_textview);
            fileStatus = itemView.findViewById(R.id.file_status_textview);
            rootLayout = itemView.findViewById(R.id.root_recycler_view);
        }

        @Override
        public void onSwipeLeft() {
            // getResources() is the fragment's own, so this needs the fragment to be attached.
            rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        }

        @Override
        public void onSwipeRight() {
            rootLayout.setBackgroundColor(getResources().getColor(R.color.background_2));
        }
    }


    private class FileAdapter extends RecyclerView.Adapter<FileViewHolder> implements ProgressListener {

        /**
         * Counts, moves and removals use this reference, while binding reads AppState directly.
         */
        private ArrayList<FileItem> files;


        public FileAdapter(ArrayList<FileItem> files) {
            this.files = files;


        }

        public void updateItems(ArrayList<FileItem> files) {
            this.files = files;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            if (files != null) {
                return files.size();
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
            // Reads AppState's list at this position, not files, so a row shows correctly only
            // while AppState's list has the same order as files.
            holder.fileName.setText(AppState.getInstance(getContext()).getFileItems().get(position).getName());

            if (AppState.getInstance(getContext()).getFileItems().get(position).getSizeText() != null) {
                // The status line is hidden when the size text is null or exactly "Unknown".
                if (!AppState.getInstance(getContext()).getFileItems().get(position).getSizeText().equals("Unknown")) {
                    holder.fileStatus.setVisibility(View.VISIBLE);
                    holder.fileStatus.setText(AppState.getInstance(getContext()).getFileItems().get(position).getSizeText());
                } else {
                    holder.fileStatus.setVisibility(View.GONE);
                }
            } else {
                holder.fileStatus.setVisibility(View.GONE);
            }


        }

        @NonNull
        @Override
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.merge_list_item, parent, false);
            return new FileViewHolder(view);
        }

        @Override
        public void onItemMove(int startingPosition, int endingPosition) {
            // Example: moving from 0 to 2 in [A,B,C] removes A to give [B,C], then inserts it at 2
            // to give [B,C,A].
            FileItem file = files.get(startingPosition);
            files.remove(startingPosition);
            files.add(endingPosition, file);
            notifyItemMoved(startingPosition, endingPosition);

        }

        @Override
        public void onItemDismiss(int position) {
            files.remove(position);
            notifyItemRemoved(position);

            // updateEmptyState checks AppState's list, not files, so the hint appears only when
            // AppState's list is empty.
            updateEmptyState();

        }
    }
}
