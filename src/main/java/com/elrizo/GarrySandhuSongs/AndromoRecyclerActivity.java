/*
 * Builds a two-column grid with one text cell for each name that getActivityClassNames returns.
 * Tapping a cell starts the activity whose class is the app's package name joined to that name.
 * Subclasses can override getActivityClassNames to list other screens; the default reads a string
 * array resource.
 */
package com.elrizo.GarrySandhuSongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base for screens that show their entries in a grid. Each cell is labelled with its entry, and a
 * tap on it starts that screen.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Read once and captured by the adapter, so the cell count, each label and each tap target
        // all come from the same array and stay in step. It is final so the anonymous classes can
        // use it.
        final String[] names = getActivityClassNames();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Passing parent with attachToRoot false lets the cell's layout params apply,
                // while RecyclerView adds the view itself.
                View view = getLayoutInflater().inflate(R.layout.dashboard_item, parent, false);
                // The empty subclass is needed because RecyclerView.ViewHolder is abstract;
                // nothing is cached because the item view is itself the TextView.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(names[position]);
                // The position is read at click time through getAdapterPosition instead of being
                // captured, so a rebound cell opens the screen it shows now. For example,
                // "HomeActivity" starts the class named package name + ".HomeActivity".
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent().setClassName(AndromoRecyclerActivity.this,
                                getPackageName() + "." + names[holder.getAdapterPosition()]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return names.length;
            }
        });
    }

    /**
     * The screens of the grid, by class name relative to the package, e.g. "HomeActivity".
     */
    protected String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.dashboard_activities);
    }
}
