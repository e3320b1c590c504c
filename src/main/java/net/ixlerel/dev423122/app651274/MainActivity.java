/*
 * Builds the start screen's list from two parallel arrays. Each ITEMS entry, prefixed with the
 * package name, becomes a class name, and the TITLES entry at the same index becomes the text
 * shown for it. A tap opens the screen of that class, except the store entry, which runs its own
 * intent instead of starting an activity.
 */
package net.ixlerel.dev423122.app651274;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The start screen: lists the app's screens and the store link, and opens the one tapped. */
public class MainActivity extends AppCompatActivity {
    /**
     * Package-qualified class name; open() compares it with the built names to pick out the store
     * entry.
     */
    private static final String STORE_LINK = Googleplay_1585658687_6e58be5944.class.getName();
    private static final String[] ITEMS = {
            "Audioplayer_1585643525_9fba73a653", "Audioplayer_1585653954_1b69cbac22",
            "Audioplayer_1585654187_7a2a495d99", "Audioplayer_1585658161_fb58266a46",
            "Htmlarchive_1585800445_ea8f9e895b", "Htmlarchive_1585808148_0cc6c810be",
            "Googleplay_1585658687_6e58be5944"};
    /**
     * Must match ITEMS index for index, because onCreate reads both with the same index up to
     * ITEMS.length.
     */
    private static final int[] TITLES = {
            R.string.Audioplayer_1585643525_9fba73a653_activity_title, R.string.Audioplayer_1585653954_1b69cbac22_activity_title,
            R.string.Audioplayer_1585654187_7a2a495d99_activity_title, R.string.Audioplayer_1585658161_fb58266a46_activity_title,
            R.string.Htmlarchive_1585800445_ea8f9e895b_activity_title, R.string.Htmlarchive_1585808148_0cc6c810be_activity_title,
            R.string.Googleplay_1585658687_6e58be5944_activity_title};

    /** Class names of the listed items, in list order. */
    final List<String> classNames = new ArrayList<String>();
    /**
     * Shown titles, kept in the same order as classNames so one adapter position indexes both.
     */
    final List<String> titles = new ArrayList<String>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        for (int i = 0; i < ITEMS.length; i++) {
            // For example, "Audioplayer_1585643525_9fba73a653" becomes the package name, a dot,
            // then that name.
            classNames.add(getPackageName() + "." + ITEMS[i]);
            titles.add(getString(TITLES[i]));
        }

        final RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                ((TextView) holder.itemView).setText(titles.get(position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The position is read at click time rather than captured when binding, so
                        // a rebound holder opens its current item.
                        open(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                // Sized from titles, which onCreate filled in step with classNames.
                return titles.size();
            }
        });
    }

    void open(final int position) {
        final String className = classNames.get(position);
        // The store entry is not started by class name; its own runIntent handles the launch.
        if (className.equals(STORE_LINK)) {
            new Googleplay_1585658687_6e58be5944().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
